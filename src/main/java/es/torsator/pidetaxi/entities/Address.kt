/*
 * A mutable address with an optional location and name fields; the building number starts as a
 * dash.
 */
package es.torsator.pidetaxi.entities

class Address {

    var location: Location? = null
    var mapName: String = ""
    var streetName: String = ""
    var buildingNumber: String = "-"
    var cityName: String = ""
    var townName: String = ""
    var countryName: String = ""
    var placesServicePlaceName: String = ""
}
