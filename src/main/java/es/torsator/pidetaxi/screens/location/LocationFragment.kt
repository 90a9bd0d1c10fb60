/*
 * Hosts a Google map that shows pickup, destination, taxi and nearby-vehicle markers, and lets the
 * user pick a place by dragging the map under a fixed pointer. onViewCreated asks for the map
 * asynchronously, and onMapReady stores it, sets the ready flag that every marker addition depends
 * on, moves to the last saved position and hands the map to the communicator. After pickLocation
 * installs the camera listeners, each idle event that follows a user drag geocodes the map centre
 * and asks the presenter for that area's address. The onAreaDataReceived overrides turn an Address
 * into the value passed to onLocationPicked. Device fixes from LocationProvider are stored as JSON
 * under "lastLocation" in PrefUtils, and animateToLastLocation reads them back.
 */
package es.torsator.pidetaxi.screens.location

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import es.torsator.pidetaxi.R
import es.torsator.pidetaxi.base.BaseFragment
import es.torsator.pidetaxi.entities.Vehicle
import es.torsator.pidetaxi.utils.PrefUtils
import es.torsator.pidetaxi.utils.extensions.gone
import es.torsator.pidetaxi.utils.extensions.visible
import es.torsator.pidetaxi.utils.location.LocationChangeListener
import es.torsator.pidetaxi.utils.location.LocationProvider

import java.util.Locale

/**
 * Acts as the map's ready callback, the receiver of location fixes and the contract view that
 * receives geocoded areas from the presenter.
 */
class LocationFragment : BaseFragment<LocationContract.View, LocationContract.Presenter>(), OnMapReadyCallback,
    LocationChangeListener, LocationContract.View {

    /**
     * Stays null until onMapReady runs, so every map call is null-safe and does nothing before
     * then.
     */
    private var map: GoogleMap? = null
    /**
     * Gates addMarker: markers requested before the map is ready are not created, and their fields
     * stay null.
     */
    private var isMapReady = false

    /**
     * Each marker is kept with the options that built it, and the remove methods clear both fields
     * together.
     */
    private var myLocationMarker: Marker? = null
    private var destinationMarker: Marker? = null
    private var taxiMarker: Marker? = null

    private var myLocationMarkerOptions: MarkerOptions? = null
    private var destinationMarkerOptions: MarkerOptions? = null
    private var taxiMarkerOptions: MarkerOptions? = null

    /**
     * Every call on it is null-safe, so events that happen before setLocationCommunicator are
     * dropped.
     */
    private var mLocationCommunicator: LocationCommunicator? = null

    /**
     * Created on first use, which may be onPause, and it reports fixes back through
     * onLocationChange.
     */
    private val location: LocationProvider by lazy { LocationProvider(activity as Activity, this) }

    override var mPresenter: LocationContract.Presenter = LocationPresenter()

    /**
     * Set to false while the camera is moved by code, so the next idle event does not pick an address
     * */
    var isMapDragged = true

    /**
     * Lazy, so repeated pickLocation calls register the same listener instances.
     */
    private val mapIdleListener: GoogleMap.OnCameraIdleListener by lazy { GoogleMap.OnCameraIdleListener { onMapIdle() } }

    private val mapMoveListener: GoogleMap.OnCameraMoveListener by lazy {
        GoogleMap.OnCameraMoveListener {
            onMapMoving()
        }
    }

    /**
     * Used by changeCameraLocation and onLocationChange; zoomInMarkers uses its own literal 17f.
     */
    private val mapZoomLevel by lazy { 17f }
    /**
     * Holds only the radar vehicle markers, so clearVehicles can remove them without touching the
     * pickup, destination or taxi markers.
     */
    private val radarVehicleMarkerList: MutableList<Marker> = ArrayList()

    /*--------------------------------------------------------Init--------------------------------------------------------*/

    /**
     * Get fragment layout
     * */
    override fun getLayout(): Int = R.layout.fragment_base_map

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * Initialize the map
         * */
        val mapFragment = childFragmentManager.findFragmentById(R.id.fragmentMap) as SupportMapFragment
        // The map arrives later in onMapReady; until then map is null and isMapReady is false.
        mapFragment.getMapAsync(this)
    }

    override fun onPause() {
        super.onPause()
        // Location updates stop whenever the fragment pauses; nothing in this class restarts them,
        // so getMyLocation must be called again.
        location.stop()
    }

    /*--------------------------------------------------------Custom Methods--------------------------------------------------------*/

    /**
     * Show cancel button
     * */
    fun showCancelView() {
        // requireView throws if the fragment has no view, so this must run between view creation
        // and destruction.
        with(requireView().findViewById(R.id.tvCancelOnMap) as TextView) {
            visible()
            setOnClickListener { mLocationCommunicator?.onCancelOnMapClick() }
        }
    }

    /**
     * Map ready callback
     * */
    override fun onMapReady(googleMap: GoogleMap?) {
        // The flag is set before the communicator is notified, so markers it adds from its own
        // onMapReady go through addMarker.
        isMapReady = true
        this.map = googleMap

        googleMap?.uiSettings?.isRotateGesturesEnabled = false

        animateToLastLocation()

        // The communicator receives the map only after the fields and rotation setting are in
        // place.
        map?.let { mLocationCommunicator?.onMapReady(it) }

        // Returning true consumes marker taps, so the map skips its default tap behaviour of
        // showing an info window and centring on the marker.
        this.map?.setOnMarkerClickListener {
            true
        }
    }

    /**
     * Set location communicator
     * */
    fun setLocationCommunicator(locationCommunicator: LocationCommunicator) {
        mLocationCommunicator = locationCommunicator
    }

    /**
     * Show picker to pick any location
     * */
    fun pickLocation() {
        // The camera listeners are installed only here, so before pickLocation is called, dragging
        // the map never triggers geocoding.
        map?.setOnCameraIdleListener(mapIdleListener)
        map?.setOnCameraMoveListener(mapMoveListener)

        with(requireView().findViewById(R.id.tvHint) as TextView) { visible() }
        with(requireView().findViewById(R.id.pickerPointer) as FrameLayout) { visible() }
    }


    /**
     * Request current location
     * */
    fun getMyLocation() {
        location.start()
    }

    /**
     * Add marker to map
     * */
    private fun addMarker(markerLocation: MarkerLocation) {
        val options = MarkerOptions()
        options.position(LatLng(markerLocation.latitude, markerLocation.longitude))
        options.icon(BitmapDescriptorFactory.fromResource(markerLocation.imageResource))

    }

    /**
     * When map stopped dragging
     * */
    fun onMapIdle() {
        // The runnable reads isMapDragged when it runs, 2000 ms after the idle event and after the
        // reset below, not the value it had at idle time. The hint is shown again only if no
        // code-driven move has cleared the flag in between, and only while the view still exists.
        Handler().postDelayed({
            if (isMapDragged && view?.findViewById<TextView>(R.id.tvHint) != null) {
                requireView().findViewById<TextView>(R.id.tvHint).visible()
            }
        }, 2000)

        // Only user drags reach the geocoder; camera moves made by code with the flag cleared are
        // skipped once.
        if (isMapDragged) {
            val cameraPosition = map?.cameraPosition
            val centerPosition = cameraPosition?.target
            centerPosition?.let {
                Log.e("LocationFragment", "Latitude - ${it.latitude} &&&&&& Longitude - ${it.longitude}")
                // The geocoder result is used only as a gate: if no address is found or the lookup
                // throws, the presenter is not asked. Otherwise it receives the raw centre
                // coordinates, not this Address.
                val address = getCompleteAddressString(it.latitude, it.longitude)
                address?.let {
                    context?.let {
                        mPresenter.getAddressByLatLng(it, LatLng(centerPosition.latitude, centerPosition.longitude))
                    }
                }
            }
        }
        // Resetting the flag makes the next idle count as a user drag. For example,
        // changeCameraLocation(x, false) clears the flag, the animation ends, the idle event skips
        // geocoding, and the flag returns to true.
        isMapDragged = true
    }

    /**
     * When map starts dragging
     * */
    internal fun onMapMoving() {
        // Hides the hint during any camera move; onMapIdle may show it again two seconds later.
        with(requireView().findViewById(R.id.tvHint) as TextView) { gone() }
    }

    private fun animateToLastLocation() {
        // Reads the JSON that onLocationChange saves; if it parses to null, the camera stays where
        // it is.
        val lastLocation = PrefUtils.getSavedString("lastLocation")
        val lastLatLng = Gson().fromJson<LatLng>(lastLocation, LatLng::class.java)
        lastLatLng?.let {
            // Uses the default flag value true, so once pickLocation's listeners are installed,
            // the idle after this animation geocodes the centre.
            changeCameraLocation(it)
        }
    }

    /**
     * When both a taxi and a pickup marker exist, the camera goes to the taxi at zoom 17, and the
     * second animateCamera supersedes the first. When only taxi options exist, it just pans to the
     * taxi.
     */
    fun zoomInMarkers() {
        val mapBoundsBuilder = LatLngBounds.Builder()
        myLocationMarker?.position?.let { mapBoundsBuilder.include(it) }
        taxiMarker?.position?.let { mapBoundsBuilder.include(it) }
        destinationMarker?.position?.let { mapBoundsBuilder.include(it) }
        if (taxiMarker != null && myLocationMarker != null) {
            val bounds = mapBoundsBuilder.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 150)
            map?.animateCamera(CameraUpdateFactory.newLatLng(taxiMarker!!.position))
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(taxiMarker!!.position, 17f)))
        } else if (taxiMarkerOptions != null) {
            map?.animateCamera(CameraUpdateFactory.newLatLng(taxiMarker!!.position))
        }
    }

    /**
     * Fits pickup and destination within 150 px of padding, and only when both markers exist.
     */
    fun zoomInSourceAndDestination() {
        val mapBoundsBuilder = LatLngBounds.Builder()
        myLocationMarker?.position?.let { mapBoundsBuilder.include(it) }
        destinationMarker?.position?.let { mapBoundsBuilder.include(it) }
        if (destinationMarker != null && myLocationMarker != null) {
            val bounds = mapBoundsBuilder.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 150)
            // Cleared before the animation so the idle event at its end does not pick an address.
            isMapDragged = false
            map?.setOnMapLoadedCallback {
                map?.animateCamera(cu)
            }
        }
    }

    /**
     * Add my location fab marker
     * */
    fun addMyLocationMarker(latLng: LatLng) {
        // Removes the previous marker first, so at most one pickup marker is on the map.
        removeMyLocationMarker()
        val markerData = addMarker(latLng, R.drawable.ic_marker_pickup_on_map)
        // markerData is null when the map is not ready, which leaves both fields null.
        this.myLocationMarkerOptions = markerData?.markerOptions
        this.myLocationMarker = markerData?.marker
    }

    /**
     * Add destination fab marker
     * */
    fun addDestinationMarker(latLng: LatLng) {
        // An existing destination marker is moved rather than duplicated, and every call ends by
        // refitting the camera to both points.
        if (destinationMarkerOptions != null && destinationMarker != null ) {
            updateDestinationMarker(latLng)
        } else {
            val markerData = addMarker(latLng, R.drawable.ic_marker_destination)
            this.destinationMarkerOptions = markerData?.markerOptions
            this.destinationMarker = markerData?.marker
        }
        zoomInSourceAndDestination()
    }

    /**
     * Hide map pointers on map drag
     * */
    fun hideDraggingLayout() {
        // Each view is looked up before it is hidden, so a missing pointer or hint is skipped.
        if (requireView().findViewById<FrameLayout>(R.id.pickerPointer) != null) with(requireView().findViewById(R.id.pickerPointer) as FrameLayout) { gone() }
        if (requireView().findViewById<TextView>(R.id.tvHint) != null) with(requireView().findViewById(R.id.tvHint) as TextView) { gone() }
    }

    /**
     * Show map pointers on map drag
     * */
    fun showDraggingLayout() {
        with(requireView().findViewById(R.id.pickerPointer) as FrameLayout) { visible() }
        with(requireView().findViewById(R.id.tvHint) as TextView) { visible() }
    }

    /**
     * Add taxi fab marker
     * */
    fun addTaxiMarker(latLng: LatLng) {
        // updateTaxiMarker calls this only when no taxi marker exists, and then moves that single
        // marker.
        val markerData = addMarker(latLng, R.drawable.ic_taxi)
        this.taxiMarkerOptions = markerData?.markerOptions
        this.taxiMarker = markerData?.marker
    }

    /**
     * Remove my location marker
     * */
    fun removeMyLocationMarker() {
        myLocationMarker?.remove()
        myLocationMarker = null
        myLocationMarkerOptions = null
    }

    /**
     * Remove destination marker
     * */
    fun removeDestinationMarker() {
        destinationMarker?.remove()
        destinationMarker = null
        destinationMarkerOptions = null
    }

    /**
     * Moves the existing pickup marker in place, or creates one when none exists.
     */
    fun updateMyLocationMarker(latLng: LatLng) {
        if (myLocationMarker != null) {
            myLocationMarker?.position = LatLng(latLng.latitude, latLng.longitude)
        } else {
            addMyLocationMarker(latLng)
        }
    }

    /**
     * Does nothing when there is no destination marker.
     */
    fun updateDestinationMarker(latLng: LatLng) {
        destinationMarker?.position = LatLng(latLng.latitude, latLng.longitude)
    }

    /**
     * Every taxi update recentres the camera through zoomInMarkers.
     */
    fun updateTaxiMarker(latLng: LatLng) {
        if (taxiMarker == null) {
            addTaxiMarker(latLng)
        } else {
            taxiMarker?.position = LatLng(latLng.latitude, latLng.longitude)
        }
        zoomInMarkers()
    }

    /**
     * Replaces the whole set on each call; a null list just clears it. Vehicles that arrive before
     * the map is ready get no marker.
     */
    fun updateRadarVehicles(vehicles: List<Vehicle>?) {
        clearVehicles()
        vehicles?.let {
            it.forEach { vehicle ->
                addMarker(LatLng(vehicle.lat, vehicle.long), R.drawable.ic_taxi)?.marker?.let { marker ->
                    radarVehicleMarkerList.add(marker)
                }
            }
        }
    }

    fun clearVehicles() {
        if (radarVehicleMarkerList.isNotEmpty()) {
            radarVehicleMarkerList.forEach {
                it.remove()
            }
        }
        // Clearing the list after removal keeps it in step with the markers actually on the map.
        radarVehicleMarkerList.clear()
    }

    /**
     * Change camera location to new location
     * */
    fun changeCameraLocation(latLng: LatLng, isMapDragged: Boolean = true) {
        // The default true treats the move like a user drag; pass false so the following idle does
        // not geocode.
        this.isMapDragged = isMapDragged
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapZoomLevel))
    }

    /**
     * Add marker at specific location
     * */
    private fun addMarker(latLng: LatLng, imageRes: Int): MarkerData? {
        var markerData: MarkerData? = null
        // Returns null before the map is ready or if the map fails to add the marker, so callers
        // must handle null.
        if (isMapReady) {
            val myLocationMarkerOptions = MarkerOptions()
            // Anchoring at (0.5, 0.5) centres the icon on the coordinate instead of placing its
            // bottom edge there.
            myLocationMarkerOptions.anchor(0.5f, 0.5f)

            myLocationMarkerOptions.position(latLng)
            myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(imageRes))
            val markerSourceAndDestination = map?.addMarker(myLocationMarkerOptions)
            markerSourceAndDestination?.let {
                markerData = MarkerData(
                    markerOptions = myLocationMarkerOptions,
                    marker = it
                )
            }
        }
        return markerData
    }

    /**
     * Disable map dragging
     * */
    fun disableDragging() {
        // Turns off both panning and pinch zoom; enableDragging turns both back on.
        map?.uiSettings?.isScrollGesturesEnabled = false
        map?.uiSettings?.isZoomGesturesEnabled = false
    }

    /**
     * Enable map dragging
     * */
    fun enableDragging() {
        map?.uiSettings?.isScrollGesturesEnabled = true
        map?.uiSettings?.isZoomGesturesEnabled = true
    }

    private fun getCompleteAddressString(latitude: Double, longitude: Double): Address? {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            Log.e("LocationFragment2", "Latitude- $latitude &&&&&& Longitude - $longitude")
            // Geocoder.getFromLocation blocks the calling thread, which from onMapIdle is the main
            // thread. At most one result is requested, and an empty result or any exception yields
            // null.
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (addresses != null && addresses.isNotEmpty()) {
                return addresses[0]
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /*--------------------------------------------------------Custom Classes--------------------------------------------------------*/
    data class MarkerData(
        var markerOptions: MarkerOptions,
        var marker: Marker
    )

    override fun onLocationChange(latitude: Double, longitude: Double) {
        /**
         * Exactly (0.0, 0.0) is treated as having no fix and ignored; (0.0, 5.0) still passes.
         */
        if (latitude != 0.0 || longitude != 0.0) {
            /**
             * We got the user's current location
             * now we don't need to fetch it again
             * So, stop location tracking
             * */
            val gson = Gson().toJson(LatLng(latitude, longitude))
            // Saved so that animateToLastLocation can open at this point the next time the map is
            // ready.
            PrefUtils.saveString("lastLocation", gson)
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), mapZoomLevel))
            // Tracking stops after the first valid fix, so each getMyLocation call yields at most
            // one camera move.
            location.stop()
        }
    }

    override fun onAreaDataReceived(address: Address, latLng: LatLng) {
        // The presenter converts the geocoded Address into the app's own address type before it is
        // forwarded.
        val LAddress = mPresenter.createAddressFromGeoCode(address, latLng)
        mLocationCommunicator?.onLocationPicked(LAddress)
    }

    override fun onAreaDataReceived(address: List<Address>, latLng: LatLng) {
        // An empty list is ignored, and only the first result is used.
        if (address.isNotEmpty()) {
            val LAddress = mPresenter.createAddressFromGeoCode(address[0], latLng)
            mLocationCommunicator?.onLocationPicked(LAddress)
        }
    }


}
