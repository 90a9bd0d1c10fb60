/*
 * Lets the user pick a place by searching addresses, choosing a saved favorite or choosing a POI,
 * then returns the choice as JSON strings in a result Bundle passed to setDataResult before
 * finishing. Two tabs swap LocationsFragment and POIFragment in one container. Typed text is
 * debounced and sent to whichever fragment is added. Picking a prediction asks the presenter for
 * details, which come back in onAreaDataReceived and either return the address or open a naming
 * sheet for a new favorite. Favorites are created, renamed and deleted through FavoritePresenter,
 * and each success reloads the list. addressSelectionActionType and selectedAddress carry state
 * between these callbacks, so they must be set before the callbacks that read them.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.search

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.jakewharton.rxbinding3.widget.textChanges
import com.nexusgeographics.suggest.Suggest
import com.nexusgeographics.suggest.model.GeocoderItem
import com.nexusgeographics.suggest.model.SuggestItem
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseActivity
import es.torsator.pidetaxi.customcomponents.watchers.CustomTextWatcher
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.entities.FavoritePlaceRequest
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.enums.FirebaseAnalyticsEventKey
import es.torsator.pidetaxi.enums.FirebaseAnalyticsMethodValue
import es.torsator.pidetaxi.enums.ToolbarType
import es.torsator.pidetaxi.modules.favorite.FavoriteContract
import es.torsator.pidetaxi.modules.favorite.FavoritePresenter
import es.torsator.pidetaxi.screens.poi.POIFragment
import es.torsator.pidetaxi.screens.poi.listener.OnPOIFragmentAttachedListener
import es.torsator.pidetaxi.screens.poi.listener.OnPoiSelectedListener
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.FavoriteNameBottomSheet
import es.torsator.pidetaxi.screens.searchlocation.favorite.favoritename.listener.OnFavoriteNameEnteredListener
import es.torsator.pidetaxi.screens.searchlocation.favorite.listener.OnFavoriteClickListener
import es.torsator.pidetaxi.screens.searchlocation.favorite.listener.OnLocationsFragmentAttachedListener
import es.torsator.pidetaxi.screens.searchlocation.google.show.LocationsFragment
import es.torsator.pidetaxi.screens.searchlocation.google.show.LocationsFragmentListener
import es.torsator.pidetaxi.screens.tracking.utils.AddressUtils
import es.torsator.pidetaxi.utils.AnalyticsUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.hideKeyboard
import es.torsator.pidetaxi.utils.extensions.replaceFragment
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.views.ConfirmationDialogListener
import kotlinx.android.synthetic.main.activity_search_location.*
import java.util.concurrent.TimeUnit

/**
 * Implements the fragment, bottom-sheet and presenter listener interfaces, so all of those
 * components call back into this one activity.
 */
class SearchLocationActivity :
        BaseActivity<SearchLocationContract.View, SearchLocationContract.Presenter>(),
        SearchLocationContract.View,
        LocationsFragmentListener,
        OnFavoriteClickListener,
        FavoriteContract.View,
        OnLocationsFragmentAttachedListener,
        OnFavoriteNameEnteredListener,
        OnPOIFragmentAttachedListener,
        OnPoiSelectedListener {

    override fun getContentLayout(): Int = R.layout.activity_search_location

    override var toolbarType: ToolbarType = ToolbarType.NONE

    override var mPresenter: SearchLocationContract.Presenter = SearchLocationPresenterImpl()

    /**
     * A single instance is reused on every tab switch, and its isAdded state decides where
     * debounced search text is routed.
     */
    internal val locationsFragment: LocationsFragment by lazy { LocationsFragment() }

    private val mFavoritePresenter by lazy { FavoritePresenter() }

    /**
     * Starts false and is set true by onMoreInfoClicked. Clearing the text resets it, so each new
     * query starts without the Google search flag.
     */
    private var searchGooglelocations: Boolean = false
    var originalPickedLocation: String? = null
    /**
     * Written in onAddressSelected and read in onAreaDataReceived. Reading a lateinit before it is
     * assigned throws, so a selection must come before any details arrive.
     */
    private lateinit var addressSelectionActionType: String
    /**
     * Assigned in onAreaDataReceived and read when a new favorite's name is entered, so the naming
     * sheet has to follow a resolved selection.
     */
    private lateinit var selectedAddress: Address
    /**
     * Kept while the rename sheet is open, because the update request needs this favorite's id.
     */
    private var favoritePlaceToBeEdited: FavoritePlace? = null
    private var companyId: String? = null
    private var locationString: String? = null
    lateinit var poiFragment:POIFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before init() subscribes to text changes, so it comes before any debounced search.
        Suggest.init(this, "YOUR_SUGGEST_API_KEY", "YOUR_GOOGLE_MAPS_API_KEY", 0)

        // Either extra may be null; both are passed unchecked to POIFragment.getInstance in
        // init().
        companyId = bundle?.getString("companyId")
        locationString = bundle?.getString("locationForPOI")
        // initViews fills etSearch before init(), so initSearchIconAction sees the prefilled text
        // and shows the clear icon.
        initViews()

        init()
    }


private fun initViews() {
    // The text is set before any listener is attached. RxBinding's textChanges emits the current
    // value when subscribed, so a prefilled address still triggers one debounced search.
    originalPickedLocation = bundle?.getString("address")
    originalPickedLocation?.let {
        etSearch.setText(originalPickedLocation)
    }

}

    private fun init() {
        // Must run before LocationsFragment attaches, because that attach callback calls
        // getFavoritePlaces on this presenter.
        mFavoritePresenter.attachView(this)
        initSearchIconAction()

        poiFragment= POIFragment.getInstance(companyId ,locationString)
        locationsFragment.setOnAreaSelected(this)
        locationsFragment.setOnFavoriteSelected(this)

        bundle?.getString("address")
        poiFragment?.setOnPoiSelectedListener(this)

        // The address tab is shown first. Attaching it calls onLocationsFragmentAttached, which
        // loads the favorites.
        replaceFragment(locationsFragment, R.id.flFragmentHolder)

        ivBack.setOnClickListener {
            hideKeyboard()
            finish()
        }

        initSearch()
        addressPoiLayout.addOnTabSelectedListener(

                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {

                        // Position 0 shows addresses and position 1 shows POIs. Any other
                        // position, or a null tab, does nothing.
                        when(tab?.position){
                            //Endereco
                            0->replaceFragment(locationsFragment, R.id.flFragmentHolder)

                            //POI
                            1-> replaceFragment(poiFragment, R.id.flFragmentHolder)
                        }

                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {

                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {

                    }

                })
    }


    override fun onLocationsFragmentAttached() {
        initFavoritePlacesSearch()
    }

    /**
     * Filters a snapshot of the favorites taken at this call. It is called again after every
     * create, update or delete succeeds, so the list reflects the change.
     */
    private fun initFavoritePlacesSearch() {
        val allFavoritePlaces = mFavoritePresenter.getFavoritePlaces()
        locationsFragment.showFavoritePlaces(allFavoritePlaces)

        etSearch.addTextChangedListener(object : CustomTextWatcher() {
            override fun onTextChanged(text: String) {
                // Matches on a case-insensitive substring of the name, so "casa" matches "Mi
                // Casa". Every favorite is expected to have a non-null name here.
                if (text.isNotEmpty()) {
                    val favoritePlaces: List<FavoritePlace> = allFavoritePlaces
                            .filter {
                                it.name!!.toLowerCase().contains(text, true)
                            }
                    locationsFragment.showFavoritePlaces(favoritePlaces)
                    showClearIcon(true)
                } else {
                    // Empty text shows all favorites again and switches the icon back to search.
                    searchGooglelocations = false
                    // Considering all favorites
                    locationsFragment.showFavoritePlaces(allFavoritePlaces)
                    showClearIcon(false)
                }
            }
        })
    }

    private fun initSearch() {

        // Emits only after one second with no further change, so typing "Mad" quickly and pausing
        // gives a single "Mad". Debounce emits on a background scheduler, which is why the
        // handlers below post to the UI thread.
        val observable = etSearch.textChanges()
                .debounce(1000, TimeUnit.MILLISECONDS)

        // Debounced text goes to whichever tab is currently shown
        observable.subscribe({ charSequence ->
            if (locationsFragment.isAdded) {
                searchText(charSequence.toString()) //Location
            }else if (poiFragment.isAdded) {
                runOnUiThread {
                    poiFragment?.onSearch(charSequence.toString())
                }
            }
        })
    }

    internal fun searchText(term: String) {

        // Queries shorter than three characters are ignored: "Ma" sends nothing, while "Mad" is
        // sent with the current Google search flag.
        if (term.isNotEmpty() && term.length >= 3) {
            runOnUiThread {
                mPresenter.requestLocationPredictions(applicationContext, "YOUR_GOOGLE_MAPS_API_KEY", searchGooglelocations, term)
            }
        }

    }

    /**
     * ivSearch also works as the clear button, so its icon shows which action a tap performs.
     */
    private fun showClearIcon(show: Boolean) {
        if (show) {
            ivSearch.setImageResource(R.drawable.cancel_12_px)
        } else if (!show) {
            ivSearch.setImageResource(R.drawable.ic_search)
        }
    }

    private fun initSearchIconAction() {
        if(etSearch.text.toString().isNotEmpty()){
            showClearIcon(true)
        }
        // Clearing the text triggers the favorites watcher, which resets the flag and shows all
        // favorites. The predictions list is emptied directly.
        ivSearch.setOnClickListener {
            etSearch.setText("")
            etSearch.requestFocus()
            locationsFragment.showLocationsItems(ArrayList(), false)
        }
    }

    /**
     * Presenter callback for predictions. The flag is forwarded so the fragment knows which kind
     * of search produced them.
     */
    override fun bindSearchLocations(predictions: List<SuggestItem>, searchGoogleLocations: Boolean) {
        locationsFragment.showLocationsItems(predictions, searchGoogleLocations)
    }


    override fun onAddressSelected(predictedArea: SuggestItem, actionType:String) {
        // Stored first because the details request answers asynchronously in onAreaDataReceived,
        // which branches on this value.
        addressSelectionActionType = actionType
        mPresenter.requestSuggestItemDetails(this@SearchLocationActivity, predictedArea )

    }



    /**
     * Only the first tap switches to Google search, and it re-runs the current text at once
     * without the debounce. The three-character minimum still applies. Further taps do nothing
     * until the text is cleared.
     */
    override fun onMoreInfoClicked() {
        if (!searchGooglelocations) {
            searchGooglelocations = true
            searchText(etSearch.text.toString())
        }
    }

    override fun onFavoriteClick(favoritePlace: FavoritePlace) {

        // The display name is written into the address before serialisation, so the returned JSON
        // carries it. Unnamed favorites fall back to the formatted address.
        if (favoritePlace.name != null){
            val name = favoritePlace.name!!
            favoritePlace?.address?.mapName = name
            favoritePlace?.address?.placesServicePlaceName = name
        }else {
            favoritePlace?.address?.mapName = AddressUtils.getFormattedAddress(favoritePlace.address!!)
        }

        val data = Bundle()
        data.putString("address", Gson().toJson(favoritePlace.address).toString())
        // The whole favorite is also returned, alongside the address.
        data.putString("actionFavoriteSelected", Gson().toJson(favoritePlace).toString())
        setDataResult(data)
        hideKeyboard()
        finish()
    }

    /**
     * Opens the naming sheet with "actionUpdateFavorite". The entered name returns through
     * onFavoriteNameEntered.
     */
    override fun onEditFavoriteClick(favoritePlace: FavoritePlace) {
        favoritePlaceToBeEdited = favoritePlace
        val addressName = AddressUtils.getFormattedAddress(favoritePlaceToBeEdited?.address!!)
        val favoriteName = favoritePlace.name!!
        FavoriteNameBottomSheet
                .newInstance(addressName, favoriteName, "actionUpdateFavorite")
                .show(supportFragmentManager, FavoriteNameBottomSheet::class.java.name)

    }

    override fun onDeleteFavoriteClick(favoritePlace: FavoritePlace) {
        // The delete runs only after the user confirms, and its success reloads the favorites.
        showConfirmationDialog(object : ConfirmationDialogListener {
            override fun onClick() {
                mFavoritePresenter.deleteFavorite(favoritePlace)
            }
        })
    }

    /**
     * POI results are always flagged isPopularPlace. When the POI has a name, it replaces the
     * address's place name.
     */
    override fun onPoiSelected(address: Address, poi: POI) {
        var selectedAddress = address
        // Use the POI name as the place name
        poi.name?.let {
            selectedAddress = AddressUtils.setPlacesServicePlaceNameValue(address, it)
        }
        val data = Bundle()
        data.putString("address", Gson().toJson(selectedAddress).toString())
        data.putBoolean("isPopularPlace", true)
        setDataResult(data)
        hideKeyboard()
        finish()
    }

    /**
     * A null geocoder result is ignored, so nothing changes and the activity stays open.
     */
    override fun onAreaDataReceived(geoCodeData: GeocoderItem?, predictedArea: SuggestItem) {
        geoCodeData?.let { area ->
            val isPlace = predictedArea.isPoi
            val latLng = LatLng(area.position.latitude, area.position.longitude)
            selectedAddress = mPresenter.createAddressFromGeoCode(predictedArea, area, latLng)

            // For POI predictions, the prediction body becomes the place name.
            if (isPlace){
                selectedAddress = AddressUtils.setPlacesServicePlaceNameValue(selectedAddress,predictedArea.body)
            }

            when (addressSelectionActionType) {
                "actionCreateFavorite" -> {
                    // When the favorite limit is reached, a message is shown instead of the sheet.
                    // Otherwise the sheet opens prefilled with mapName and an empty name.
                    if (!mFavoritePresenter.isReachedMaxNumOfFavoritePlaces()) {
                        FavoriteNameBottomSheet
                                .newInstance(selectedAddress.mapName, "", "actionCreateFavorite")
                                .show(supportFragmentManager, FavoriteNameBottomSheet::class.java.name)
                    } else {
                        showMessage(R.string.msg_reached_max_num_places)
                    }
                }

                "actionDetails" -> {
                    // isPopularPlace here follows the prediction's isPoi, unlike the POI tab,
                    // which always sends true.
                    val data = Bundle()
                    data.putString("address", Gson().toJson(selectedAddress).toString())
                    data.putString("predictedArea"  , Gson().toJson(predictedArea).toString())
                    data.putBoolean("isPopularPlace", isPlace)
                    setDataResult(data)
                    hideKeyboard()
                    finish()
                }
                else -> {

                }
            }
        }
    }

    /**
     * Dispatches on the action string that the sheet echoes back. Unknown actions are ignored.
     */
    override fun onFavoriteNameEntered(name: String, actionType: String) {
        when (actionType) {
            "actionCreateFavorite" -> {
                // Uses selectedAddress from the last onAreaDataReceived and logs the analytics
                // event before the create request.
                val favoritePlace = FavoritePlaceRequest()
                favoritePlace.name = name
                favoritePlace.address = selectedAddress

                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

                AnalyticsUtils.addEventToAnalytics(mFirebaseAnalytics, FirebaseAnalyticsMethodValue.FAVORITE_CLICKED.value,
                        FirebaseAnalyticsEventKey.EVENT_FAVORITE_ADD.key)
                mFavoritePresenter.createFavorite(favoritePlace)
            }
            "actionUpdateFavorite" -> {
                // The rename sends only the new name and the id. The address is left out of the
                // request.
                val favoritePlace = FavoritePlace()
                favoritePlace.name = name
                favoritePlace.id = favoritePlaceToBeEdited?.id
                mFavoritePresenter.updateFavorite(favoritePlaceToBeEdited?.id!!, favoritePlace)
            }
        }
    }

    /**
     * After any create, update or delete, the favorites are reloaded through
     * initFavoritePlacesSearch.
     */
    override fun onCreateFavoriteSuccess(favoritePlace: FavoritePlace) {
        initFavoritePlacesSearch()
    }

    override fun onUpdateFavoriteSuccess() {
        initFavoritePlacesSearch()
    }

    override fun onDeleteFavoriteSuccess() {
        initFavoritePlacesSearch()
    }

    override fun showSearchLoading() {
        progressSearch.visible()
    }

    override fun hideSearchLoading() {
        progressSearch.gone()
    }

    /**
     * Attaching the POI fragment needs no setup here.
     */
    override fun onPOIFragmentAttached() {}

}
