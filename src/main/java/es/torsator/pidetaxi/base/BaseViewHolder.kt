package es.torsator.pidetaxi.base

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * The one holder of every BaseAdapter: items are bound through itemView.
 */
class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
