/*
 * Shows a paged, searchable list of POIs for a company and turns a tapped POI into an address. The
 * arguments carry a company id and a location as JSON. With no id, the company is first looked up
 * by that location, and its id then drives paged POI requests whose results build up in
 * allPoiPlaces and the adapter. Scrolling asks for more pages while pages remain and none is
 * loading, and the host's search text is kept across pause and resume and re-applied after each
 * page. Tapping a POI reverse-geocodes its coordinates and hands the address and POI to the
 * selection listener.
 */
package es.torsator.pidetaxi.screens.poi

import android.content.Context
import android.location.Address
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.base.RecyclerViewScrollListener
import es.torsator.pidetaxi.customcomponents.views.PideTaxiTextView
import es.torsator.pidetaxi.entities.CompanyResponse
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.Location
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.modules.companies.CompaniesContract
import es.torsator.pidetaxi.modules.companies.CompaniesPresenter
import es.torsator.pidetaxi.screens.location.LocationContract
import es.torsator.pidetaxi.screens.location.LocationPresenter
import es.torsator.pidetaxi.screens.poi.listener.OnPOIFragmentAttachedListener
import es.torsator.pidetaxi.screens.poi.listener.OnPoiSelectedListener
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity

class POIFragment : BaseFragment<POIContract.View, POIPresenter>(), POIContract.View, CompaniesContract.View,
    LocationContract.View {
    override var mPresenter: POIPresenter = POIPresenter()
    private val companiesPresenter: CompaniesPresenter by lazy { CompaniesPresenter() }
    private val locationPresenter: LocationPresenter by lazy { LocationPresenter() }

    private lateinit var poiAdapter: POIAdapter
    private lateinit var onPoiSelectedListener: OnPoiSelectedListener
    private var companyId: String? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var allPoiPlaces = mutableListOf<POI>()
    private var onPOIFragmentAttachedListener: OnPOIFragmentAttachedListener? = null
    private var location: Location? = null
    private var poi: POI? = null
    private var lastSearchedText = ""

    companion object {
        /**
         * Either argument may be null; the location string is parsed as Location JSON in onCreate.
         */
        fun getInstance(companyId: String?, locationString: String?): POIFragment {
            val fragment = POIFragment()
            val b = Bundle()
            b.putString("companyId", companyId)
            b.putString("locationForPOI", locationString)
            fragment.arguments = b
            return fragment
        }
    }

    /**
     * Both extra presenters get this fragment as their view here, before onViewCreated can start
     * any request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        companiesPresenter.attachView(this)
        locationPresenter.attachView(this)
        companyId = arguments?.getString("companyId")
        arguments?.let {
            val locationJson = it.getString("locationForPOI")
            locationJson?.let {
                location = Gson().fromJson(it, Location::class.java)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paging state and the list are reset whenever the view is created again, so loading
        // restarts at page 1 with an empty list.
        pageNumber = 0
        totalPages = 0
        isLoadingMorePlaces = false
        initAdapter()
        // Without a company id, POIs wait until the company is resolved; getCompany does nothing
        // when no location was passed, so the list then stays empty.
        if (companyId != null) {
            getPOIPlaces()
        } else {
            getCompany()
        }
    }

    /**
     * The attached listener is optional and stays null unless the host context implements it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPOIFragmentAttachedListener) {
            onPOIFragmentAttachedListener = context
        }
    }

    override fun getLayout(): Int = R.layout.fragment_poi

    /**
     * This must be called before any POI is tapped, since onAreaDataReceived uses the listener
     * without a check and an unset lateinit throws.
     */
    fun setOnPoiSelectedListener(onPoiSelectedListener: OnPoiSelectedListener) {
        this.onPoiSelectedListener = onPoiSelectedListener
    }

    private val onActionListener = object : OnActionListener<POI> {
        override fun onAction(data: POI, actionType: String) {
            // The tapped POI is stored because the reverse-geocode result arrives later, in
            // onAreaDataReceived, without it.
            poi = data
            data.geometry?.coordinates?.let { coordinates ->
                // Coordinates are stored as [longitude, latitude]
                val otherPoint = LatLng(
                        coordinates[1],
                        coordinates[0]
                )
                // Nothing happens when the POI has no geometry or the fragment is detached.
                context?.let { locationPresenter.getAddressByLatLng(it, otherPoint) }
            }
        }
    }

    private fun initAdapter() {
        allPoiPlaces.clear()
        val poiPlaces: MutableList<POI> = mutableListOf()
        poiAdapter = POIAdapter(poiPlaces, onActionListener)
        linearLayoutManager = LinearLayoutManager(activity)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.poiRv)
        recyclerView.run {
            layoutManager = linearLayoutManager
            adapter = poiAdapter
            addOnScrollListener(object : RecyclerViewScrollListener(linearLayoutManager) {
                override fun loadMoreItems() {
                    getPOIPlaces()
                }

                override fun getTotalPageCount(): Int {
                    return totalPages
                }

                // Before the first response both counters are 0, so the listener treats the list
                // as on its last page until totalPages is set.
                override fun isLastPage(): Boolean {
                    return pageNumber >= totalPages
                }

                override fun isLoading(): Boolean {
                    return isLoadingMorePlaces
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The host activity must be SearchLocationActivity, or the cast throws; the filter is
        // re-applied so a returning view shows the same filtered rows.
        val searchLocationActivity = (activity as SearchLocationActivity)
        val searchInput = searchLocationActivity.findViewById<AutoCompleteTextView>(R.id.etSearch)
        searchInput.setText(lastSearchedText)
        poiAdapter.filter.filter(lastSearchedText)
    }

    override fun onPause() {
        super.onPause()
        val searchLocationActivity = (activity as SearchLocationActivity)
        val searchInput = searchLocationActivity.findViewById<AutoCompleteTextView>(R.id.etSearch)
        lastSearchedText = searchInput.text.toString()
    }

    private fun getCompany() {
        location?.let {
            // The location's latitude and longitude must be non-null, or the asserts throw.
            companiesPresenter.getCompany(it.latitude!!, it.longitude!!, companyId)
        }
    }

    private var isLoadingMorePlaces = false
    private var totalPages = 0
    private var pageNumber = 0
    fun getPOIPlaces() {
        // The page counter goes up before the request, and the loading flag blocks further scroll
        // requests until onGettingPOISuccess clears it; a null companyId throws here.
        pageNumber++
        isLoadingMorePlaces = true
        mPresenter.getPOI(companyId!!, pageNumber)
    }

    /**
     * Matches a case-insensitive substring of the name, and an empty keyword restores the full
     * list. Every POI must have a non-null name. The keyword is kept for the pages still to come.
     */
    fun onSearch(keyword: String) {
        lastSearchedText = keyword
        if (keyword.isNotEmpty()) {
            val poisToBeShown = mutableListOf<POI>()
            for (poi in allPoiPlaces) {
                val poiName = poi.name!!.toLowerCase()
                if (poiName.contains(keyword, true)) {
                    poisToBeShown.add(poi)
                }
            }
            poiAdapter.updatePoiPlaces(poisToBeShown)
        } else {
            poiAdapter.updatePoiPlaces(allPoiPlaces)
        }
    }

    override fun onGettingCompanySuccess(companyResponse: CompanyResponse) {
        companyId = companyResponse.company?.id
        // If the response has no company id, no POIs are requested.
        companyId?.let { getPOIPlaces() }
    }

    override fun onGettingPOISuccess(poiPLaces: ListBaseResponse<MutableList<POI>>) {
        // allPoiPlaces keeps every loaded page unfiltered, so onSearch can filter across all of
        // them.
        allPoiPlaces.addAll(poiPLaces.result)
        isLoadingMorePlaces = false
        // The server's page number replaces the value guessed in getPOIPlaces.
        pageNumber = poiPLaces.pageNumber
        // Rounds up: 45 items at 20 per page gives (45 + 19) / 20 = 3 pages, and 40 gives 59 / 20
        // = 2. A page size of 0 throws on division.
        totalPages = (poiPLaces.totalCount + poiPLaces.pageSize - 1) / poiPLaces.pageSize
        poiAdapter.addPoiPlaces(poiPLaces.result)
        poiAdapter.filter.filter(lastSearchedText)
    }

    override fun onAreaDataReceived(address: Address, latLng: LatLng) {
        val addressOject = locationPresenter.createAddressFromGeoCode(address, latLng)
        // Fall back to the first part of the address line when no street name was resolved
        if (addressOject.streetName.isEmpty()) {
            // For an address line "A, B" this keeps "A".
            addressOject.streetName = address.getAddressLine(0).split(",")[0]
        }

        Log.d("Address", address.getAddressLine(0))
        Log.d("StreetName", addressOject.streetName)
        // Every lookup result becomes a selection for the POI tapped last.
        onPoiSelectedListener.onPoiSelected(addressOject, poi!!)
    }

    /**
     * An empty result list is ignored, so that tap produces no selection.
     */
    override fun onAreaDataReceived(addrs: List<Address>, latLng: LatLng) {
        if (addrs.isNotEmpty()) {
            onAreaDataReceived(addrs[0], latLng)
        }
    }

    override fun showEmptyStateView() {
        requireView().findViewById<View>(R.id.layoutEmptyState).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.poiRv).visibility = View.GONE
        requireView().findViewById<PideTaxiTextView>(R.id.tvEmptyLabel).setText(R.string.empty_poi)
    }
}
