/*
 * A mutable holder of a price estimate's inputs: route, party size, company, booking, price type,
 * payment, subscriber and preferences.
 */
package es.torsator.pidetaxi.entities

class PriceTypeEstimateRequest {
    var pickupAddress: Address? = null
    var destinationAddress: Address? = null
    var numberOfPassengers: Int? = null
    var numberOfBags: Int? = null
    var companyId: String? = null
    /**
     * The only field that is never null; it stays 0 unless set.
     */
    var bookingType: Int = 0
    var bookingDate: Long? = null
    var userTimestamp: String? = null
    var agreedPriceType: String? = null
    var includesTolls: Boolean? = null
    var pickupDate: String? = null
    var paymentMethod: String? = null
    var subscriberConfig: SubscriberConfig? = null
    var subscriberId: String? = null
    var subscriberUserId: String? = null
    var vehiclePreferences: List<Preference>? = null
    var driverPreferences: List<Preference>? = null
}
