/*
 * Shows point-of-interest names in a list, reports taps through the action listener, and narrows
 * the shown list with a case-insensitive name search. The filter computes matches from the current
 * list. publishResults then swaps that result in as the new backing list, so later searches and
 * the add or update calls work on the narrowed list.
 */
package es.torsator.pidetaxi.screens.poi

import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.POI

class POIAdapter(var poiPlaces: MutableList<POI>,
                 var actionListener: OnActionListener<POI>) : BaseAdapter(R.layout.item_poi), Filterable {

  override fun getItemCount() = poiPlaces.size

  override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
    val poi = poiPlaces[position]
    val itemView = viewHolder.itemView
    itemView.findViewById<TextView>(R.id.tvStreetName).text = poi.name
    itemView.setOnClickListener {
      actionListener.onAction(poi)
    }
  }

  fun addPoiPlaces(poiPlaces: List<POI>) {
    this.poiPlaces.addAll(poiPlaces)
    notifyDataSetChanged()
  }

  fun updatePoiPlaces(filteredPoiPlaces: List<POI>) {
    poiPlaces.clear()
    poiPlaces.addAll(filteredPoiPlaces)
    notifyDataSetChanged()
  }

  override fun getFilter(): Filter {
    return object : Filter() {
      override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // performFiltering may run off the main thread, while this runs on it before the view is
        // notified.
        poiPlaces = results.values as MutableList<POI>
        notifyDataSetChanged()
      }

      override fun performFiltering(constraint: CharSequence): FilterResults {
        val filteredPlaces = if (constraint.isEmpty()) {
          this@POIAdapter.poiPlaces
        } else {
          getFilteredResults(constraint.toString().toLowerCase())
        }
        return FilterResults().apply { values = filteredPlaces }
      }
    }
  }

  /**
   * Expects a constraint that is already lower-cased; a POI with a null name makes the !! throw.
   */
  protected fun getFilteredResults(constraint: String): List<POI> {
    val results = ArrayList<POI>()
    for (poi in poiPlaces) {
      if (poi.name?.toLowerCase()?.contains(constraint)!!) results.add(poi)
    }
    return results
  }
}
