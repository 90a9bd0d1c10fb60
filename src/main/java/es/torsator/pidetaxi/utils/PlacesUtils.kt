/*
 * Picks the most relevant geocode from a lookup result and decides whether a geocode counts as a
 * popular place, both by matching its type strings against ordered lists of place types.
 */
package es.torsator.pidetaxi.utils

import es.torsator.pidetaxi.entities.GeoCodeData
import es.torsator.pidetaxi.entities.Geocode
import java.util.ArrayList

object PlacesUtils {

    /**
     * The outer loop walks priority types, so priority beats list order: for geocodes [A: route,
     * B: airport] it returns B, since airport ranks above route. With no match it takes the first
     * entry, so the list must not be empty.
     */
    fun getTargetGeoCodeFromGeoCodeData(geoCodeData: GeoCodeData): Geocode? {
        var geocode: Geocode? = null
        for (type in getFilterTypes()) {
            for (g in geoCodeData.geocode) {
                if (g.types.contains(type)) {
                    geocode = g
                    break
                }
            }

            if (null != geocode) {
                break
            }
        }

        if (null == geocode) geocode = geoCodeData.geocode[0]

        return geocode
    }

    /**
     * Order sets priority for getTargetGeoCodeFromGeoCodeData.
     */
    private fun getFilterTypes(): ArrayList<String> {
        return arrayListOf<String>().apply {
            this.add(POINT_OF_INTEREST)
            this.add(AIRPORT)
            this.add(BUS_STATION)
            this.add(TRAIN_STATION)
            this.add(TRANSIT_STATION)
            this.add(STREET_ADDRESS)
            this.add(PREMISE)
            this.add(NEIGHBORHOOD)
            this.add(ROUTE)
            this.add(ESTABLISHMENT)
        }
    }

    /**
     * Unlike getFilterTypes it includes political and leaves out street address, premise,
     * neighborhood and route.
     */
    private fun getPopularFilterTypes(): ArrayList<String> {
        return arrayListOf<String>().apply {
            this.add(POINT_OF_INTEREST)
            this.add(AIRPORT)
            this.add(BUS_STATION)
            this.add(TRAIN_STATION)
            this.add(TRANSIT_STATION)
            this.add(POLITICAL)
            this.add(ESTABLISHMENT)
        }
    }

    // Geocode type constants
    const val POINT_OF_INTEREST = "point_of_interest"
    const val AIRPORT = "airport"
    const val BUS_STATION = "bus_station"
    const val TRAIN_STATION = "train_station"
    const val TRANSIT_STATION = "transit_station"
    const val POLITICAL = "political"
    const val ESTABLISHMENT = "establishment"
    const val STREET_ADDRESS = "street_address"
    const val ADMIN_AREA_LEVEL_1 = "administrative_area_level_1"
    const val ADMIN_AREA_LEVEL_2 = "administrative_area_level_2"
    const val ADMIN_AREA_LEVEL_3 = "administrative_area_level_3"
    const val PREMISE = "premise"
    const val COUNTRY = "country"
    const val LOCALITY = "locality"
    const val STREET_NUMBER = "street_number"
    const val NEIGHBORHOOD = "neighborhood"
    const val ROUTE = "route"

    fun isPopularPlace(geocode: Geocode): Boolean {
        // A geocode with no types is treated as popular rather than rejected.
        if (geocode.types.isEmpty()) {
            return true
        }

        // Example: types [locality, political] are popular through political; [route] is not.
        for (type in getPopularFilterTypes()) {
            for (t in geocode.types) {
                if (t == type) {
                    return true
                }
            }
        }

        return false
    }
}
