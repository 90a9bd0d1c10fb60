package es.torsator.pidetaxi.enums

/**
 * toString is the name the backend gives the price type.
 */
enum class AgreedPriceTypes(val toString: String) {
    FIXED_PRICE("fixedPrice");
}
