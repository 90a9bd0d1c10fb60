/*
 * Shows two lists in one screen, the user's favorite places and search suggestions, and keeps the
 * text of the host activity's search box across pause and resume. Clicks on either list are not
 * handled here but forwarded to listeners that the host supplies. The host must be a
 * SearchLocationActivity that implements OnLocationsFragmentAttachedListener, and it should call
 * setOnAreaSelected and setOnFavoriteSelected before the user can tap anything. Once the favorites
 * list is ready, the fragment calls the host back, and the host then fills that list through
 * showFavoritePlaces.
 */
package es.torsator.pidetaxi.screens.searchlocation.google.show

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.nexusgeographics.suggest.model.SuggestItem
import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.base.OnActionListener
import es.torsator.pidetaxi.entities.FavoritePlace
import es.torsator.pidetaxi.screens.searchlocation.favorite.adapter.FavoritePlacesAdapter
import es.torsator.pidetaxi.screens.searchlocation.favorite.listener.OnFavoriteClickListener
import es.torsator.pidetaxi.screens.searchlocation.favorite.listener.OnLocationsFragmentAttachedListener
import es.torsator.pidetaxi.screens.searchlocation.google.adapter.ShowLocationAdapter
import es.torsator.pidetaxi.screens.searchlocation.google.search.SearchLocationActivity
import kotlinx.android.synthetic.main.fragment_show_location.*

class LocationsFragment : BaseFragment<ShowLocationContract.View, ShowLocationContract.Presenter>(),
    ShowLocationContract.View, OnActionListener<SuggestItem>, OnFavoriteClickListener,
    ShowLocationAdapter.MoreInfoActionListener {
    private val TAG = "LocationsFragment"
    override var mPresenter: ShowLocationContract.Presenter = ShowLocationPresenterImpl()

    private var mFavoritePlaces: MutableList<FavoritePlace> = ArrayList()
    private var mPredictions: MutableList<SuggestItem>? = null
    // The list is taken once, on first use; initGoogleLocations assigns mPredictions just before
    // that first use, so reading this adapter earlier throws a NullPointerException.
    private val mShowLocationAdapter: ShowLocationAdapter by lazy {
        ShowLocationAdapter(mPredictions!!, false, this, this)
    }
    private val mFavoritePlacesAdapter: FavoritePlacesAdapter by lazy {
        FavoritePlacesAdapter(mFavoritePlaces, this)
    }
    // These three lateinit listeners throw if a callback fires before they are assigned.
    private lateinit var mLocationsFragmentListener: LocationsFragmentListener
    private lateinit var onLocationsFragmentAttachedListener: OnLocationsFragmentAttachedListener
    private lateinit var mOnFavoriteClickListener: OnFavoriteClickListener
    var lastSearchedText: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restablecer texto del buscador
        if (lastSearchedText != null) {
            (activity as SearchLocationActivity).findViewById<AutoCompleteTextView>(R.id.etSearch).setText(lastSearchedText)
        }

        // Inicializar adapters
        initFavoritePlaces()
        // Both init methods must run here, after the views exist, because they attach adapters to
        // the synthetic RecyclerViews.
        initGoogleLocations()

        // Escuchador para ocultar el teclado al tocar el recycler view
        rvLocationList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // items still receive clicks.
                val inputManager: InputMethodManager? = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
                return false
            }
        })
    }

    override fun getLayout(): Int {
        return R.layout.fragment_show_location
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assigned only when the host implements the interface; otherwise the call in
        // initFavoritePlaces throws.
        if (context is OnLocationsFragmentAttachedListener) onLocationsFragmentAttachedListener = context
    }

    fun setOnAreaSelected(onAreaSelected: LocationsFragmentListener) {
        mLocationsFragmentListener = onAreaSelected
    }

    fun setOnFavoriteSelected(onFavoriteClickListener: OnFavoriteClickListener) {
        mOnFavoriteClickListener = onFavoriteClickListener
    }

    override fun onAction(data: SuggestItem, actionType: String) {
        // Only these two action strings are passed on, unchanged; any other action type is
        // ignored.
        when (actionType) {
            "actionCreateFavorite" -> mLocationsFragmentListener.onAddressSelected(data, "actionCreateFavorite")
            "actionDetails" -> mLocationsFragmentListener.onAddressSelected(data, "actionDetails")
            else -> {
            }
        }
    }

    override fun onFavoriteClick(favoritePlace: FavoritePlace) {
        mOnFavoriteClickListener.onFavoriteClick(favoritePlace)
    }

    override fun onEditFavoriteClick(favoritePlace: FavoritePlace) {
        mOnFavoriteClickListener.onEditFavoriteClick(favoritePlace)
    }

    override fun onDeleteFavoriteClick(favoritePlace: FavoritePlace) {
        mOnFavoriteClickListener.onDeleteFavoriteClick(favoritePlace)
    }

    override fun onMoreInfoActionClicked() {
        Log.d(TAG, "onMoreInfoActionClicked() called")
        mLocationsFragmentListener.onMoreInfoClicked()
    }

    private fun initFavoritePlaces() {
        // This runs before the lazy adapter is first read, so on first creation the adapter is
        // built with this new list.
        mFavoritePlaces = ArrayList()
        rvFavoritePlaces.adapter = mFavoritePlacesAdapter
        rvFavoritePlaces.layoutManager = LinearLayoutManager(context)
        // Tells the host the favorites list can now be filled, which it does through
        // showFavoritePlaces.
        onLocationsFragmentAttachedListener.onLocationsFragmentAttached()
    }

    override fun onResume() {
        super.onResume()
        if (lastSearchedText != null) {
            // The saved text is put back only when it differs from the activity's picked location.
            // For example, saved "Calle" against picked "Plaza" clears the picked value and
            // restores "Calle", while saved "Plaza" against "Plaza" leaves the box as it is.
            if (lastSearchedText != (activity as SearchLocationActivity).originalPickedLocation) {
                (activity as SearchLocationActivity).originalPickedLocation = ""
                (activity as SearchLocationActivity).findViewById<AutoCompleteTextView>(R.id.etSearch).setText(lastSearchedText)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // After the first pause this is never null, so onViewCreated and onResume both refill the
        // box from it.
        lastSearchedText = (activity as SearchLocationActivity).findViewById<AutoCompleteTextView>(R.id.etSearch).text.toString()
    }

    private fun initGoogleLocations() {
        mPredictions = ArrayList()
        rvLocationList.layoutManager = LinearLayoutManager(rvLocationList.context)
        rvLocationList.adapter = mShowLocationAdapter
    }

    fun showLocationsItems(predictions: List<SuggestItem>, isGoogleSearch: Boolean) {
        // Passes the flag through to the adapter, which manages its own list.
        mShowLocationAdapter.addAll(predictions, isGoogleSearch)
    }

    fun showFavoritePlaces(favoritePlaces: List<FavoritePlace>) {
        // Writes into the adapter's own list rather than mFavoritePlaces, so the new contents
        // reach whichever list the adapter actually holds.
        mFavoritePlacesAdapter.favoritePlaces.clear()
        mFavoritePlacesAdapter.favoritePlaces.addAll(favoritePlaces)
        mFavoritePlacesAdapter.notifyDataSetChanged()
    }
}
