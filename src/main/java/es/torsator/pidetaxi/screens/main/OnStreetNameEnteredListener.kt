package es.torsator.pidetaxi.screens.main

/**
 * Receives the street name entered in StreetNameBottomSheet; argAddressType is "pickupAddress" or
 * "destinationAddress".
 */
interface OnStreetNameEnteredListener {
    fun onStreetNameEntered(name: String, argAddressType: String)
}
