/*
 * Shows a list of drivers and opens the product list for the one the user taps. Each row shows the
 * driver's box name, in English or in the alternate-language field depending on a saved language
 * setting. The last row hides its divider. A tap copies the driver's details into shared static
 * fields on CommonMethods, then starts ProductListActivity, so those fields are already set when
 * that activity begins.
 */
package com.quanevo.app.adapters

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.quanevo.app.Models.FavProductDriverModel
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.activities.ProductListActivity

class FavProductsDriverAdapter(
    var mContext: Context,
    var driversList: List<FavProductDriverModel>
) : RecyclerView.Adapter<FavProductsDriverAdapter.FavProductsDriverViewHolder>() {
    var prefs: SharedPreferences? = mContext.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
    /**
     * Read once when the adapter is built, defaulting to "en" if nothing is saved, so a later
     * language change needs a new adapter. Any value other than exactly "en" shows box_name_h.
     */
    var languageToLoad: String? = prefs!!.getString("langSelected", "en")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavProductsDriverViewHolder {
        return FavProductsDriverViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_fav_products_driver, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return driversList.size
    }

    override fun onBindViewHolder(holder: FavProductsDriverViewHolder, position: Int) {
        holder.bindItem(driversList[position])
    }

    inner class FavProductsDriverViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var driverName: TextView = view.findViewById(R.id.tv_driver_name)
        var clItem: ConstraintLayout = view.findViewById(R.id.cl_item)
        var itemDivider: View = view.findViewById(R.id.item_divider)
        fun bindItem(driver: FavProductDriverModel) {
            if (languageToLoad == "en") {
                driverName.text = driver.box_name
            } else {
                driverName.text = driver.box_name_h
            }
            // Compares the holder's position with the last index, so with 3 drivers only position
            // 2 hides its divider. Both branches set visibility because a recycled holder keeps
            // the state of its previous row.
            if(position == driversList.size -1){
                itemDivider.visibility = View.GONE
            }else{
                itemDivider.visibility = View.VISIBLE
            }
            clItem.setOnClickListener {
                CommonMethods.dataNeedsRefreshedAfterDriversScreen = true
                CommonMethods.currentDriverID = driver.driver_id
                // If computing the distance throws, the stored distance falls back to 0.0 instead
                // of letting the click fail.
                try {
                    CommonMethods.currentDriverDistance = CommonMethods.getDistance(
                        CommonMethods.currentLat,
                        CommonMethods.currentLon, driver.lat, driver.lon
                    )
                }catch (ex: Exception){
                    CommonMethods.currentDriverDistance = 0.toDouble()
                }
                CommonMethods.currentDriverBoxId = driver.box_id
                CommonMethods.currentDriverBoxUniqueId = driver.box_unique_id
                CommonMethods.currentDriverName = driver.driver_name
                CommonMethods.currentDriverProductType = driver.box_name
                CommonMethods.currentDriverProductTypeH = driver.box_name_h
                Intent(mContext, ProductListActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK clears the current task so
                    // ProductListActivity becomes its root. NEW_TASK also allows starting from a
                    // non-Activity context.
                    this.flags    = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    mContext.startActivity(this)
                }
            }
        }
    }
}
