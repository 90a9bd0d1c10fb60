/*
 * Mutable data class holding a company's identity, contact details, currency, payment methods,
 * promos and nullable feature flags.
 */
package es.torsator.pidetaxi.entities

/**
 * Feature flags default to null, so unset stays distinct from false; preferences defaults to an
 * empty list, but promos has no default and must be passed.
 */
data class Company(
    var id: String,
    var name: String,
    var logo: String,
    var contactPersonEmail: String,
    var contactPersonName: String,
    var currency: String? = null,
    var currencyIso: String? = null,
    var paymentMethods: List<PaymentMethod>,
    var preferences: List<Preference>? = ArrayList(),
    var promos: List<Promo>?,
    var subscriberInfo: List<SubscriberDataAccount>? = null,
    var companyData: CompanyData? = null,
    var canIssueInvoicing: Boolean? = null,
    var hasCalculator: Boolean? = null,
    var canScheduleTrip: Boolean? = null,
    var denySimultaneousTrips: Boolean? = null,
    var isDestinationMandatory: Boolean? = null,
    var sendTaxProfileDataToDispatcher: Boolean? = null,
    var taxiOnTheFly: Boolean?  = null
)
