// Pushes and dispatcher of the backend stand-in (stubs/server). The real backend announces results through
// Firebase Cloud Messaging; here each state change queues, for its user, the data message with the keys that
// firebase/MyFirebaseService reads (topic, success, tripId, trip, trackingInfo, bookingType, errorCode, message,
// vehicles). The FCM stand-in (stubs/fcm) fetches them (GET stub/fcm/{userId}) and hands them to the app.
// Dispatcher stands in for the taxi dispatcher and its drivers: it moves a booked trip to its next status.
package es.torsator.pidetaxi.stubs.server

import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher

object Pushes {
    private val queues = HashMap<String, MutableList<Map<String, String>>>()

    @Synchronized
    fun clear() = queues.clear()

    /** Queues a data message for the user; values that are not text are sent as JSON, as FCM data carries strings. */
    @Synchronized
    fun queue(userId: String, topic: String, success: Boolean, vararg data: Pair<String, Any?>) {
        val m = linkedMapOf("topic" to topic, "success" to success.toString())
        data.forEach { (k, v) -> if (v != null) m[k] = if (v is String) v else StubServer.gson.toJson(v) }
        queues.getOrPut(userId) { ArrayList() }.add(m)
    }

    /** Takes the user's queued messages (in order), as FCM delivers each once. */
    @Synchronized
    fun take(userId: String): List<Map<String, String>> = queues.remove(userId) ?: emptyList()

    /**
     * The configuration JSON encrypted with the client's x-public-key (X.509, Base64) as EncryptionUtils.decrypt
     * reads it: RSA with OAEP padding (SHA-1, MGF1), Base64.
     */
    fun encryptFor(publicKey: String, text: String): String {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}

object Dispatcher {
    /** the order in which a trip moves (TripStatus values) */
    private val next = mapOf(50 to 100, 100 to 200, 200 to 300, 300 to 400, 400 to 600, 600 to 955)

    /** Moves the trip to its next status, as the dispatcher and the driver would, and queues the tripStatusUpdated push. */
    @Synchronized
    fun advance(tripId: String): JsonObject {
        val trip = Store.trips[tripId] ?: throw Fail(404, 4301)
        val status = trip.num("status")!!.toInt()
        val to = next[status] ?: throw Fail(409, 4302)
        val pickup = trip.obj("pickupAddress")
        when (to) {
            200 -> {
                // the nearest free vehicle of the trip's company (or the one asked for) takes it
                val v = (trip.str("preAssignedVehicleId")?.let { Store.vehicles[it] } ?: Store.vehicles.values
                    .filter { it.str("companyId") == trip.str("companyId") && it.get("busy").asBoolean != true }
                    .minByOrNull { Store.distanceKm(it.num("lat")!!, it.num("lng")!!, Store.lat(pickup), Store.lng(pickup)) })
                    ?: throw Fail(409, 4202)
                v.addProperty("busy", true)
                trip.addProperty("vehicleId", v.str("id"))
                trip.addProperty("taxiDriverName", v.str("driverName"))
                trip.addProperty("vehicleDescription", v.str("description"))
                trip.addProperty("vehiclePlateNumber", v.str("plateNumber"))
                trip.addProperty("taxiNumber", v.str("taxiNumber"))
            }
            400, 600 -> moveVehicle(trip, pickup)
            955 -> {
                moveVehicle(trip, trip.obj("destinationAddress") ?: pickup)
                Store.vehicles[trip.str("vehicleId")]?.addProperty("busy", false)
                Trips.finish(trip)
            }
        }
        if (to == 100 && trip.num("bookingType")?.toInt() == 1) trip.addProperty("bookingType", 0)
        trip.addProperty("previousStatus", status.toString())
        trip.addProperty("status", to)
        Pushes.queue(trip.str("userId")!!, "tripStatusUpdated", true, "tripId" to tripId,
            "trackingInfo" to Trips.trackingInfo(trip), "trip" to Trips.public(trip))
        return Trips.public(trip)
    }

    private fun moveVehicle(trip: JsonObject, to: JsonObject?) {
        val v = Store.vehicles[trip.str("vehicleId")] ?: return
        v.addProperty("lat", Store.lat(to)); v.addProperty("lng", Store.lng(to))
    }
}
