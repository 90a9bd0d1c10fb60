/*
 * Fills each list row with a language's localized name and reports a tap on that name to
 * onActionListener, passing the Language shown in that row.
 */
package es.torsator.pidetaxi.screens.profile.editprofile.languages

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseAdapter
import es.torsator.pidetaxi.base.BaseViewHolder
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.Language
import kotlinx.android.synthetic.main.item_language.view.*

class LanguagesAdapter(
    var availableLanguages: ArrayList<Language>?,
    var onActionListener: OnActionListener<Language>,
    var selectedLanguage: String
) : BaseAdapter(R.layout.item_language) {

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        // The list may be null, but the !! on the next line makes binding throw in that case, so
        // the list must be set before any row is bound.
        val language = availableLanguages?.get(position)
        viewHolder.itemView.run {
            tvLanguage.text = language!!.localizedLanguage
            tvLanguage.setOnClickListener {
                onActionListener.onAction(language)
            }
        }
    }

    override fun getItemCount(): Int {
        // The item count also requires a non-null list, because a null list throws here before any
        // row is bound.
        return availableLanguages!!.size
    }
}
