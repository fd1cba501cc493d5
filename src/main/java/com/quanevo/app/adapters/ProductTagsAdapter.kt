/*
 * Shows product tag icons, one image cell per URL string, loaded with Glide. A relative path is
 * turned into a full URL before loading. While the image loads, the cell shows a spinning progress
 * drawable, and if loading fails it shows the white placeholder. Images are cached on disk and
 * requested at high priority.
 */
package com.quanevo.app.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quanevo.app.R

class ProductTagsAdapter(var context: Context, var icons: List<String>): RecyclerView.Adapter<ProductTagsAdapter.ProductTagsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductTagsViewHolder {
        return ProductTagsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_tag_cell,parent,false))
    }

    override fun onBindViewHolder(holder: ProductTagsViewHolder, position: Int) {
        holder.bindItem(icons[position])
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    inner class ProductTagsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivProductIcon: ImageView? = itemView.findViewById(R.id.iv_product_icon)
        fun bindItem(url: String){
            var iconUrl = url
            // Relative icon paths are resolved against the image server
            if(!iconUrl.startsWith("http")){
                iconUrl = "http://203.0.113.10:8000/"+iconUrl
            }

            val options: RequestOptions = RequestOptions().centerCrop().placeholder(R.drawable.ic_placeholder_white)
                .error(R.drawable.ic_placeholder_white).diskCacheStrategy(
                    DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            // A new drawable is created and started on every bind, so each cell animates its own
            // spinner.
            val progress = CircularProgressDrawable(context)
            progress.strokeWidth = 5f
            progress.centerRadius = 30f
            progress.start()
            // This placeholder call comes after apply(options), so it replaces the placeholder set
            // in options, while the error drawable still applies.
            Glide.with(context).load(Uri.parse(iconUrl)).apply(options).placeholder(progress).into(ivProductIcon!!)

        }
    }
}
