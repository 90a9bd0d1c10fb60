/*
 * Holds a company's id, name, data, payment methods and taxiOnTheFly flag.
 */
package es.torsator.pidetaxi.entities

data class VehicleResponse(
    val companyId: String,
    val name: String,
    val companyData: CompanyData,
    val paymentMethods: List<VehiclesPaymentMethod>,
    val taxiOnTheFly: Boolean
)
