package es.torsator.pidetaxi.base

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * All items share the one layout passed in, and viewType is ignored.
 */
abstract class BaseAdapter(var layout : Int) : RecyclerView.Adapter<BaseViewHolder>() {

    /*Returns: The total number of items in this adapter.*/
    abstract override fun getItemCount(): Int

    /*Called by RecyclerView to display the data at the specified position.*/
    abstract override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int)

    /*Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item.*/
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // passed so the layout params resolve.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(layout, viewGroup, false)

        return BaseViewHolder(view)
    }
}
