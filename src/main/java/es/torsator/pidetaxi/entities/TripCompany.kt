/*
 * Groups a company's identity, timezone, tax rate and dispatcher configuration; companyData is the
 * only property with a default, so all the others must be passed when it is constructed.
 */
package es.torsator.pidetaxi.entities

data class TripCompany(
    var id: String,
    var name: String,
    var dispatcherName: String,
    var contactPersonEmail: String,
    var timezone: String,
    var taxRatePercentage: Int,
    var dispatcherConfiguration: DispatcherConfig,
    var companyData: CompanyData? = null,
    var canIssueInvoicing: Boolean?,
    val sendTaxProfileDataToDispatcher: Boolean?
)
