/*
 * Zone settings: whether bags and passenger counts are mandatory, plus the zone's payment methods.
 */
package es.torsator.pidetaxi.entities

data class ZoneConfig(
    var isBagsMandatory: Boolean,
    var isPassengersMandatory: Boolean,
    var paymentMethods: List<ZoneConfigPaymentMethods>
)
