/*
 * Shows each Country as an item_country row with its dialing code and a name in the current app
 * language, and passes a tapped row's country to the supplied listener. The adapter keeps the list
 * it was given rather than a copy, so updateCountryList empties and refills that same list in
 * place and then redraws every row.
 */
package es.torsator.pidetaxi.screens.register.countries.adapter

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Country
import es.torsator.pidetaxi.enums.LanguagesSupported
import es.torsator.pidetaxi.utils.language.LangUtility
import kotlinx.android.synthetic.main.item_country.view.*

class CountryAdapter(var countryList: MutableList<Country>, private val onActionListener: OnActionListener<Country>) :
    BaseAdapter(R.layout.item_country) {

    override fun getItemCount(): Int = countryList.size

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val country = countryList[position]
        // For example, a countryCode of 34 is shown as "+34".
        viewHolder.itemView.countryCodeTv.text = "+${country.countryCode}"

        // Obtener el idioma para definir el nombre del país según el idioma
        when (LangUtility.getLang()) {
            LanguagesSupported.SPANISH.type -> viewHolder.itemView.countryNameTv.text = country.countryName_es
            LanguagesSupported.ENGLISH.type -> viewHolder.itemView.countryNameTv.text = country.countryName
            // Spanish and English read their own field directly, but Portuguese, German and French
            // fall back to countryName when their translation is empty. For example, a Portuguese
            // user sees countryName if countryName_pt is "". Any language not listed also gets
            // countryName.
            LanguagesSupported.PORTUGUESE.type -> if (country.countryName_pt.isNotEmpty()) viewHolder.itemView.countryNameTv.text = country.countryName_pt else viewHolder.itemView.countryNameTv.text = country.countryName
            LanguagesSupported.GERMAN.type -> if (country.countryName_de.isNotEmpty()) viewHolder.itemView.countryNameTv.text = country.countryName_de else viewHolder.itemView.countryNameTv.text = country.countryName
            LanguagesSupported.FRENCH.type -> if (country.countryName_fr.isNotEmpty()) viewHolder.itemView.countryNameTv.text = country.countryName_fr else viewHolder.itemView.countryNameTv.text = country.countryName

            else -> viewHolder.itemView.countryNameTv.text = country.countryName
        }

        // The listener is set again on every bind, so a recycled row reports the country now at
        // its position and not one bound earlier.
        viewHolder.itemView.setOnClickListener {
            onActionListener.onAction(country)
        }
    }

    // The list is cleared before the filtered entries are added, so it ends up holding only them.
    // notifyDataSetChanged then redraws all rows, since no per-item change is worked out.
    fun updateCountryList(filteredCountryList: List<Country>) {
        countryList.clear()
        countryList.addAll(filteredCountryList)
        notifyDataSetChanged()
    }
}
