/*
 * Binds a mutable list of favorite places to rows that show each place's name. Every row passes
 * its own place to the listener in three ways: the edit button asks for an edit, the
 * selected-favorite icon asks for a delete and the rest of the row selects the place.
 */
package es.torsator.pidetaxi.screens.searchlocation.favorite.adapter

import android.view.View
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.screens.searchlocation.favorite.listener.OnFavoriteClickListener
import kotlinx.android.synthetic.main.item_favorite_place.view.*

class FavoritePlacesAdapter(
    var favoritePlaces: MutableList<FavoritePlace>,
    private val onFavoriteClickListener: OnFavoriteClickListener
) : BaseAdapter(R.layout.item_favorite_place) {

    override fun getItemCount(): Int {
        return favoritePlaces.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        // The position indexes favoritePlaces directly, so the row count and the list have to stay
        // in step.
        val favoritePlace = favoritePlaces[position]

        viewHolder.itemView.apply {
            tvPlaceName.text = favoritePlace.name

            // Listeners are set again on every bind because a recycled row would otherwise keep
            // acting on the place it showed before.
            btnEdit.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onFavoriteClickListener.onEditFavoriteClick(favoritePlace)
                }
            })

            ivFavSelected.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onFavoriteClickListener.onDeleteFavoriteClick(favoritePlace)
                }
            })

            // Clicks on the edit button and the icon are handled by their own listeners, so only
            // taps elsewhere in the row select the place.
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onFavoriteClickListener.onFavoriteClick(favoritePlace)
                }
            })
        }
    }
}
