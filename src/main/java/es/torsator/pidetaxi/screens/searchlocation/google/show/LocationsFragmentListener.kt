package es.torsator.pidetaxi.screens.searchlocation.google.show

import com.nexusgeographics.suggest.model.SuggestItem

/**
 * actionType is "actionDetails" (pick the address) or "actionCreateFavorite".
 */
interface LocationsFragmentListener {
    fun onAddressSelected(predictedArea: SuggestItem, actionType: String)
    fun onMoreInfoClicked()
}
