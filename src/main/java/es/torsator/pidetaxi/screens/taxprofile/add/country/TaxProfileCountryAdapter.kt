/*
 * A RecyclerView adapter that shows each country's name in an item_country row and forwards a
 * tapped row's Country to the listener. updateCountryList clears and refills the same list passed
 * to the constructor, so the caller's list changes too, and then it redraws every row.
 */
package es.torsator.pidetaxi.screens.taxprofile.add.country

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Country

import kotlinx.android.synthetic.main.item_country.view.*

class TaxProfileCountryAdapter(var countryList : ArrayList<Country>,
                               private val onActionListener: OnActionListener<Country>
                    ): BaseAdapter(R.layout.item_country) {

    override fun getItemCount(): Int {
        return countryList.size
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val country = countryList[position]

        viewHolder.itemView.apply {
            countryNameTv.text = country.countryName
        }

        // The click listener is set again on every bind, so a recycled row reports the country now
        // at its position.
        viewHolder.itemView.setOnClickListener {
            onActionListener.onAction(country)
        }
    }

    fun updateCountryList(filteredCountryList: List<Country>) {
        countryList.clear()
        countryList.addAll(filteredCountryList)
        notifyDataSetChanged()
    }

}
