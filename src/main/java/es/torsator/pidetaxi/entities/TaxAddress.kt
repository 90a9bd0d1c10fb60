/*
 * Street, number, city, province and postal code of a tax address.
 */
package es.torsator.pidetaxi.entities

class TaxAddress {
    var streetName: String? = null
    var city: String? = null
    var province: String? = null
    var buildingNumber: String? = null
    var postalCode: String? = null
}
