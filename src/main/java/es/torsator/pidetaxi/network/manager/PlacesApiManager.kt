package es.torsator.pidetaxi.network.manager

import android.location.Address
import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.ListBaseResponse
import es.torsator.pidetaxi.entities.POI
import es.torsator.pidetaxi.entities.Predictions
import es.torsator.pidetaxi.entities.ResponseEntity
import es.torsator.pidetaxi.network.apis.PlacesApi
import es.torsator.pidetaxi.utils.language.LangUtility
import io.reactivex.Observable

object PlacesApiManager: ApiManager() {

    const val GET_POI = "mobile/v1/companies/{companyId}/pois"

    /**
     * this is the implementation of the [PlacesApi]
     *
     * @param key
     * @param input
     * @param location
     */
    fun getPlacesList(key: String, input: String, location: Address?): Observable<Predictions> {
        // Sent to the places host without app headers or the bearer token; the key argument is
        // passed to the service instead.
        return placesRequest(PlacesApi::class.java)
                .autocompleteInSpecificCountry(
                    key,input, LangUtility.getLang(),
                    location?.countryCode?.let { "country:$it" },
                    location?.let { it.latitude.toString()+"," + it.longitude.toString() },
                    "300000",
                    true
                )
    }

    /**
     * this is the implementation of the [PlacesApi]
     *
     * @param key
     * @param placeID
     */
    fun getAddressDetails(key: String, placeID: String): Observable<GeoCodeData> {
        return placesRequest(PlacesApi::class.java).addressDetails(key, placeID)
    }

    /**
     * this is the implementation of the [PlacesApi]
     *
     * @param key
     * @param latLng
     */
    fun getAddressDetailsByLatLng(key: String, latLng: String): Observable<GeoCodeData> {
        return placesRequest(PlacesApi::class.java).addressDetailsByLatLng(key, latLng)
    }

    /**
     * this is the implementation of the [PlacesApi]
     * @param companyId
     * @param page Page to request.
     */
    fun getPOI(companyId: String , page: Int): Observable<ResponseEntity<ListBaseResponse<MutableList<POI>>>> {
        // Unlike the other calls here this goes to BASE_URL with the bearer token, because it uses
        // secureRequest.
        return secureRequest(PlacesApi::class.java).getPOI(companyId, page)
    }
}
