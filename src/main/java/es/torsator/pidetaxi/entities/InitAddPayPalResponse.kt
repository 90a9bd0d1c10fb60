/*
 * Read-only pair of a list of links and a token id.
 */
package es.torsator.pidetaxi.entities

data class InitAddPayPalResponse(
    val links: List<Link>,
    val token_id: String
)
