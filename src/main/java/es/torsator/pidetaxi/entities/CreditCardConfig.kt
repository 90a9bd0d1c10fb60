/*
 * Groups the four string settings needed to configure card payments.
 */
package es.torsator.pidetaxi.entities

data class CreditCardConfig(
    var environment: String,
    var clientCode: String,
    var terminalNumber: String,
    var password: String
)
