/*
 * Lists location suggestions in a RecyclerView, with an optional trailing "more info" row. Rows
 * map directly to indices of predictions. When the list is non-empty and googleSearch is false,
 * getItemCount adds one extra row, and getItemViewType gives position == predictions.size the
 * other view type. addAll replaces the contents and the flag, then redraws everything. Taps on a
 * suggestion go to onActionListener with an action string; taps on the extra row go to
 * moreInfoActionListener.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nexusgeographics.suggest.model.SuggestItem

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.utils.Constant
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible

/**
 * addAll clears and refills predictions in place, so the list object passed in here is the one
 * that changes.
 */
class ShowLocationAdapter(
        var predictions: MutableList<SuggestItem>,
        var googleSearch: Boolean,
        var onActionListener: OnActionListener<SuggestItem>,
        var moreInfoActionListener: MoreInfoActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so only the row at predictions.size gets the
        // more-info layout.
        return if (viewType == Constant.ITEM_TYPE_OTHER_VIEW) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_more_info, parent, false)
            MoreInfoViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_location, parent, false)
            PredictedAreaViewHolder(view)
        }

    }

    override fun getItemViewType(position: Int): Int {
        // The row after the last prediction is the "more info" row
        return if (predictions.size == position) {
            Constant.ITEM_TYPE_OTHER_VIEW
        } else {
            Constant.ITEM_TYPE_PREDICTED_AREA
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PredictedAreaViewHolder) {
            // Safe to index, because the one position equal to predictions.size is bound as a
            // MoreInfoViewHolder instead.
            val model = predictions[position]
            holder.inflate(model, onActionListener)
        } else if (holder is MoreInfoViewHolder) {
            holder.inflate(moreInfoActionListener)
        }


    }

    fun addAll(predictions: List<SuggestItem>, isGoogleSearch: Boolean) {
        // The flag is set before notifyDataSetChanged, so the redraw's getItemCount already sees
        // the new mode.
        this.googleSearch = isGoogleSearch
        this.predictions.clear()
        this.predictions.addAll(predictions)
        notifyDataSetChanged()

    }

    /**
     * Example: 3 predictions with googleSearch false gives 4 rows, and position 3 is more info;
     * with googleSearch true it gives 3; no predictions gives 0 in either mode, so there is no
     * lone more-info row.
     */
    override fun getItemCount(): Int {
        return when {
            predictions.isEmpty() -> {
                0
            }
            googleSearch -> {
                predictions.size
            }
            else -> {
                // One extra row for "more info"
                predictions.size + 1
            }
        }
    }


    class PredictedAreaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun inflate(item: SuggestItem, onActionListener: OnActionListener<SuggestItem>) {
            val tv = itemView.findViewById<TextView>(R.id.tvStreet)
            tv.text = item.body
            // The area line is made visible again when present, because a recycled row may have
            // been hidden by an earlier bind.
            if (item.secundaryText != null) {
                itemView.findViewById<TextView>(R.id.tvArea).text = item.secundaryText
                itemView.findViewById<TextView>(R.id.tvArea).visible()
            } else {
                itemView.findViewById<TextView>(R.id.tvArea).gone()
            }
            // Listeners are set again on every bind so a recycled row reports its current item,
            // not an older one.
            itemView.findViewById<ImageView>(R.id.ivFav).setOnClickListener {
                // This is the same action string that FavoriteNameBottomSheet.initView maps to the
                // add label.
                onActionListener.onAction(item, "actionCreateFavorite")
            }
            itemView.setOnClickListener {
                onActionListener.onAction(item, "actionDetails")
            }
        }
    }


    class MoreInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun inflate(listener: MoreInfoActionListener) {
            itemView.setOnClickListener {
                listener.onMoreInfoActionClicked()
            }
        }
    }

    /**
     * Callback for taps on the trailing row, supplied by the adapter's owner.
     */
    interface MoreInfoActionListener {
        fun onMoreInfoActionClicked()
    }
}
