/*
 * A trip record, all nullable: status and booking data, addresses, company, payment and its state,
 * agreed-price details, price with currency, and a cancellation reason. bookingDate is a Long,
 * unlike the pickupDate strings elsewhere.
 */
package es.torsator.pidetaxi.entities

data class Trip(
    var id: String? = null,
    var status: Int? = null,
    var paymentMethod: String? = null,
    var paymentId: String? = null,
    var pickupAddress: Address? = null,
    var destinationAddress: Address? = null,
    var bookingDate: Long? = null,
    var bookingType: Int? = null,
    var vehiclePreferences: List<Preference>? = null,
    var isAgreedPrice: Boolean? = null,
    var company: TripCompany? = null,
    var tripType: String? = null,
    var agreedPriceType: String? = null,
    var paid: Boolean? = null,
    var paymentTime: String? = null,
    var price: Double? = null,
    var currency: String? = null,
    var cancellationReason: String? = null
)
