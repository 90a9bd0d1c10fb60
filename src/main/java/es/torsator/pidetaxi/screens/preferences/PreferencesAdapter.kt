/*
 * Shows each Preference as a checkbox row and keeps selectedPreferences in step with the boxes the
 * user ticks, so the owner can read the chosen items once the user is done.
 */
package es.torsator.pidetaxi.screens.preferences

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.entities.Preference
import kotlinx.android.synthetic.main.item_option.view.*

class PreferencesAdapter(
    private var preferences: List<Preference>
) : BaseAdapter(R.layout.item_option) {

    var selectedPreferences: MutableList<Preference> = mutableListOf()

    override fun getItemCount() = preferences.size

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val preference = preferences[position]

        viewHolder.itemView.apply {
            preferenceCb.text = preference.name
            // The listener is replaced before isChecked is set below, so setting this row's box
            // cannot change the selection of the item the recycled row showed before.
            preferenceCb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (!selectedPreferences.contains(preference)) selectedPreferences.add(preference)
                } else {
                    if (selectedPreferences.contains(preference)) selectedPreferences.remove(preference)
                }
            }

            // Recycled rows must not keep the checked state of a previous item
            preferenceCb.isChecked = selectedPreferences.contains(preference)
        }
    }

}
