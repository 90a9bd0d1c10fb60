/*
 * Pickup and destination addresses, company and pickup date for an estimate.
 */
package es.torsator.pidetaxi.entities

class EstimateRequest {
    var pickupAddress: Address? = null
    var destinationAddress: Address? = null
    var companyId: String? = null
    var pickupDate: String? = null
}
