/*
 * Shows FAQ entries as expandable rows whose answer stays hidden until the user taps the row or
 * its arrow. bind fills in the question and answer in the stored language and restores the open or
 * closed state from openAnswers. onClick flips the answer's visibility and writes the new state
 * back into openAnswers, keyed by adapter position. Because the set stores positions, it stays
 * accurate only while faqList keeps its order and length.
 */
package com.quanevo.app.adapters

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quanevo.app.Models.FAQModel
import com.quanevo.app.R

class FaqAdapter(var mContext: Context, var faqList: List<FAQModel>) :
    RecyclerView.Adapter<FaqAdapter.ViewHolder>() {

    // positions of the questions whose answer is open, so a recycled row shows its own question's state
    private val openAnswers = HashSet<Int>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.faq_rv_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return faqList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var infoTV: TextView = itemView.findViewById(R.id.faq_item_tv)
        var tvQuestion: TextView = itemView.findViewById(R.id.tv_question)
        var arrowIV: ImageView = itemView.findViewById(R.id.arrow_iv)
        var llFaqItem:LinearLayout = itemView.findViewById(R.id.ll_faq_item)
        /**
         * The preference is read on every bind, so a language change shows the next time each row
         * is bound.
         */
        private var mPreference: SharedPreferences? = mContext.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)

        init {

            llFaqItem.setOnClickListener(this)
            infoTV.setOnClickListener(this)
            arrowIV.setOnClickListener(this)


        }

        fun bind(position: Int) {

            val answer:String?
            val question:String?


            if (mPreference!!.getString("langSelected", "en") == "en") {
                answer = faqList[position].answer
                question = faqList[position].question
            } else {
                // The translated pair is used only when both answer_h and question_h are
                // non-empty. Otherwise both fall back to the defaults, so a row never mixes
                // languages.
                if (faqList[position].answer_h.isNotEmpty() && faqList[position].question_h.isNotEmpty()) {
                    answer = faqList[position].answer_h
                    question = faqList[position].question_h

                } else {
                    answer = faqList[position].answer
                    question = faqList[position].question
                }
            }

            //============ setting the data
            infoTV.text = answer
            tvQuestion.text = question
            // Visibility and arrow icon are both set on every bind, because a recycled holder may
            // still carry the state of the row it showed before.
            infoTV.visibility = if (openAnswers.contains(position)) View.VISIBLE else View.GONE
            arrowIV.setImageDrawable(mContext.resources.getDrawable(if (openAnswers.contains(position)) R.mipmap.dropdown_arrow_white_up else R.mipmap.dropdown_arrow_white_down))
        }

        /**
         * Tapping the row or the arrow toggles the answer and swaps the arrow icon. Tapping the
         * answer text itself leaves visibility unchanged, and the last line then records whatever
         * state results.
         */
        override fun onClick(view: View) {

            if (view.id == llFaqItem.id) {
                if (infoTV.visibility == View.GONE) {
                    infoTV.visibility = View.VISIBLE
                    arrowIV.setImageDrawable(mContext.resources.getDrawable(R.mipmap.dropdown_arrow_white_up))
                } else {
                    infoTV.visibility = View.GONE
                    arrowIV.setImageDrawable(mContext.resources.getDrawable(R.mipmap.dropdown_arrow_white_down))
                }

            } else if (view.id == arrowIV.id) {
                if (infoTV.visibility == View.GONE) {
                    infoTV.visibility = View.VISIBLE
                    arrowIV.setImageDrawable(mContext.resources.getDrawable(R.mipmap.dropdown_arrow_white_up))
                } else {
                    infoTV.visibility = View.GONE
                    arrowIV.setImageDrawable(mContext.resources.getDrawable(R.mipmap.dropdown_arrow_white_down))
                }


            }
            // adapterPosition is read at click time rather than captured at bind, so the state is
            // stored under the row's current position.
            if (infoTV.visibility == View.VISIBLE) openAnswers.add(adapterPosition) else openAnswers.remove(adapterPosition)

        }


    }
}
