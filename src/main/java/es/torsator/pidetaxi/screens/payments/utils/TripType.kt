package es.torsator.pidetaxi.screens.payments.utils

/**
 * type holds the trip type strings that the server uses.
 */
enum class TripType(var type: String) {
  NORMAL("normal"),
  TAXI_ON_THE_FLY("taxiOnTheFly")
}
