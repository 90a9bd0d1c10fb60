/*
 * Turns geocoder and suggestion results into app Address entities and formats their display names.
 * Both getAddressFromGeoCode overloads reduce their input to plain strings and pass them to
 * createAddress, which fills the fields and location and derives mapName.
 * setPlacesServicePlaceNameValue later overrides that name, and getFormattedAddress prefers it.
 */
package es.torsator.pidetaxi.screens.tracking.utils

import com.google.android.gms.maps.model.LatLng
import com.nexusgeographics.suggest.model.GeocoderItem
import com.nexusgeographics.suggest.model.SuggestItem
import es.torsator.pidetaxi.entities.Address
import es.torsator.pidetaxi.entities.Location
import kotlin.math.abs

object AddressUtils {
    /**
     * Uses the place name when set; otherwise "street, number", which can give e.g. "Main St, 0".
     */
    fun getFormattedAddress(address: Address): String {
        return if (address.placesServicePlaceName.isNotEmpty())
            address.placesServicePlaceName
        else
            address.streetName + ", " + address.buildingNumber
    }
    fun getAddressFromGeoCode(address: SuggestItem, geoCode: GeocoderItem, latLng: LatLng): Address {
        // A geocoder item carrying a platform Address is handled by the other overload, and the
        // suggestion is ignored.
        if(geoCode.location != null) return getAddressFromGeoCode(geoCode.location, latLng)
        var altura: String

        var alturaNombre: Int? = null

        try {
            // Leading digits only: "12B" gives 12; "B3" splits to an empty first token, fails to
            // parse and leaves null.
            alturaNombre = address.portalNumber.split("\\D+".toRegex())[0].toInt()
        } catch (ex: Exception) {
            // portal number without a leading number stays null
        }

        try {
            altura = if (geoCode.housenumber?.toInt() != null && alturaNombre != null) {
                // The geocoder number wins only when the two differ by more than 10: "40" vs "12B"
                // gives "40", but "15" vs "12B" keeps "12B".
                if (abs(geoCode.housenumber.toInt() - alturaNombre) > 10) geoCode.housenumber
                else address.portalNumber
            } else when {
                geoCode.housenumber != null -> geoCode.housenumber
                address.portalNumber != null -> address.portalNumber
                else -> "0"
            }
        } catch (ex: NumberFormatException) {
            // Only parsing a non-null housenumber can throw here, so it is used as is.
            altura = geoCode.housenumber!!
        }

        // Null parts become empty strings.
        val calle = if (address.street != null) address.street else ""
        val ciudad = if (address.town != null) address.town else ""
        val provincia = if (address.city != null) address.city else ""
        val pais = if (address.country != null) address.country else ""

        return createAddress(altura, calle, ciudad, provincia, pais, latLng)
    }
    fun getAddressFromGeoCode(address: android.location.Address, latLng: LatLng): Address {
        val calle = if (address.thoroughfare != null) address.thoroughfare else ""
        val altura = if (address.subThoroughfare != null) address.subThoroughfare else "0"
        val ciudad = if (address.subLocality != null) address.subLocality else ""
        val provincia = if (address.locality != null) address.locality else ""
        val pais = if (address.countryName != null) address.countryName else ""

        return createAddress(altura, calle, ciudad, provincia, pais, latLng)
    }

    private fun createAddress(buildingNumber: String,
                              streetName: String,
                              townName: String,
                              cityName: String,
                              countryName: String,
                              latLng: LatLng): Address {
        val addres = Address()
        addres.buildingNumber = buildingNumber
        addres.streetName = streetName
        addres.townName = townName
        addres.cityName = cityName
        addres.countryName = countryName

        val location = Location()
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        addres.location = location

        // Number "0" gives mapName street, "0" with empty street gives city, and any other number
        // gives "street, number".
        if (buildingNumber == "0") {
            addres.mapName = streetName
        }
        if (buildingNumber == "0" && streetName == "") {
            addres.mapName = cityName
        }
        if (buildingNumber != "0") {
            addres.mapName = "$streetName, $buildingNumber"
        }

        return addres


    }

    /**
     * Changes and returns the same instance.
     */
    fun setPlacesServicePlaceNameValue(address: Address, placeName: String) : Address{
        address.placesServicePlaceName = placeName
        address.mapName = placeName

        return address
    }
}
