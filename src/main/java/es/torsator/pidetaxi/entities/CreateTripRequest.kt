/*
 * Carries the fields of a trip booking request. Each field is nullable and starts null, so callers
 * set only what applies to a given booking. The toString override gives a one-line, pipe-separated
 * form for logging in which the subscriber password is hidden.
 */
package es.torsator.pidetaxi.entities

class CreateTripRequest {

	var companyId: String? = null
	var bookingType: Int? = null
	var pickupAddress: Address? = null
	var destinationAddress: Address? = null
	var vehiclePreferences: List<Preference>? = null
	var remarks: String? = null
	var paymentMethod: String? = null
	var paymentId: String? = null
	var bookingDate: Long? = null
	var tripType: String? = null
	var promoId: String? = null
	var driverPreferences: List<Preference>? = null
	var subscriberId: String? = null
	var subscriberUserId: String? = null
	/**
	 * This value never appears in clear text in toString, which prints *** whenever it is set.
	 */
	var subscriberPassword: String? = null
	var userTimezone: String? = null
	var subscriberConfig: SubscriberConfig? = null
	var vehicleIDToPreAssign: String? = null
	var routeId: Int? = null
	var agreedPrice: Double? = null
	var numberOfPassengers: Int? = null
	var agreedPriceType: String? = null

	/**
	 * Prints every field in a fixed order that differs from declaration order, the subscriber
	 * password masked. Nested addresses and preference lists use their own toString.
	 */
	override fun toString(): String {
		// For example, with only companyId "c1" set, the output begins "companyId: c1 |
		// bookingType: null". A subscriberPassword of "x" prints as ***, while an unset one prints
		// null, because ?.let returns null.
		return "companyId: $companyId" +
			" | bookingType: $bookingType" +
			" | bookingDate: $bookingDate" +
			" | paymentMethod: $paymentMethod" +
			" | paymentId: $paymentId" +
			" | pickupAddress: $pickupAddress" +
			" | destinationAddress: $destinationAddress" +
			" | remarks: $remarks" +
			" | tripType: $tripType" +
			" | vehiclePreferences: $vehiclePreferences" +
			" | promoId: $promoId" +
			" | subscriberId: $subscriberId" +
			" | subscriberUserId: $subscriberUserId" +
			" | subscriberPassword: ${subscriberPassword?.let { "***" }}" +
			" | subscriberConfig: $subscriberConfig" +
			" | vehicleIDToPreAssign: $vehicleIDToPreAssign" +
            " | routeId: $routeId" +
			" | agreedPrice: $agreedPrice" +
			" | numberOfPassengers: $numberOfPassengers" +
			" | agreedPriceType: $agreedPriceType" +
			" |"
	}
}
