// Data of the backend stand-in (stubs/server), in memory: users with their passwords, activation codes and
// tokens, trips, companies with their zones, tariffs and payment settings, vehicles, addresses, POIs, payments
// (cards, PayPal), favorites, subscriber accounts and tax profiles. reset() loads the seed (Seed.kt); the helpers
// here do the sums that the answers rest on (distance, zone lookup, fare).
package es.torsator.pidetaxi.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A user as the backend keeps it: the public User JSON plus what only the server knows. */
class Account(val id: String, var password: String, val user: JsonObject) {
    var active = false
    var activationCode: String? = null
    var resetCode: String? = null
    var fcmToken: String? = null
    val linkedEmails = HashSet<String>()
    var linkToken: Pair<String, String>? = null
    val activeSubscriberIds = LinkedHashSet<String>()
    val usedVouchers = HashSet<String>()
    val cards = ArrayList<JsonObject>()
    val favorites = ArrayList<JsonObject>()
    val taxProfiles = ArrayList<JsonObject>()
}

class Token(val userId: String, val expiresAt: Long)

object Store {
    const val ACCESS_SECONDS = 300L
    const val REFRESH_SECONDS = 1800L

    lateinit var seed: JsonObject
    val accounts = LinkedHashMap<String, Account>()
    val accessTokens = HashMap<String, Token>()
    val refreshTokens = HashMap<String, Token>()
    /** trips by id; the JSON is what TripDetails / Trip read, plus "userId" */
    val trips = LinkedHashMap<String, JsonObject>()
    val vehicles = LinkedHashMap<String, JsonObject>()
    private var counter = 0

    @Synchronized
    fun reset() {
        seed = JsonParser().parse(SEED).asJsonObject
        listOf(accounts, accessTokens, refreshTokens, trips, vehicles).forEach { it.clear() }
        counter = 100 // above the seed's own ids (u1, c1, v1...)
        seed.getAsJsonArray("vehicles").forEach { vehicles[it.asJsonObject.str("id")!!] = it.asJsonObject.copy().apply { addProperty("busy", false) } }
        seed.getAsJsonArray("users").forEach {
            val u = it.asJsonObject
            addAccount(u.str("id")!!, u.str("password")!!, u).active = true
        }
        Pushes.clear()
    }

    fun nextId(prefix: String) = "$prefix${++counter}"

    fun addAccount(id: String, password: String, fields: JsonObject): Account {
        val user = json("firstName" to (fields.str("firstName") ?: ""), "lastName" to (fields.str("lastName") ?: ""),
            "email" to fields.str("email")!!.lowercase(), "countryCode" to (fields.str("countryCode") ?: ""),
            "mobileNumber" to (fields.str("mobileNumber") ?: ""), "lang" to (fields.str("lang") ?: "es"))
        return Account(id, password, user).also { accounts[id] = it }
    }

    fun accountByEmail(email: String?) = accounts.values.firstOrNull { it.user.str("email") == email?.trim()?.lowercase() }

    fun account(userId: String) = accounts[userId] ?: throw Fail(404, 4007)

    /** The user of an "Authorization: Bearer <access_token>" header: 401 without one, 403 for an unknown or expired one. */
    @Synchronized
    fun userForToken(header: String?): JsonObject {
        val token = header?.removePrefix("Bearer ")?.trim() ?: throw Fail(401, 4001)
        val t = accessTokens[token]
        if (t == null || t.expiresAt < System.currentTimeMillis()) throw Fail(403, 403)
        return account(t.userId).user.copy().apply { addProperty("id", t.userId) }
    }

    /** A new access and refresh token pair, in the keys of LoginResponse / RefreshTokenResponse. */
    @Synchronized
    fun issueTokens(a: Account): JsonObject {
        val now = System.currentTimeMillis()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(a.id, now + ACCESS_SECONDS * 1000)
        refreshTokens[refresh] = Token(a.id, now + REFRESH_SECONDS * 1000)
        return json("userId" to a.id, "access_token" to access, "expires_in" to ACCESS_SECONDS,
            "refresh_expires_in" to REFRESH_SECONDS, "refresh_token" to refresh, "token_type" to "Bearer",
            "not-before-policy" to 0, "session_state" to UUID.randomUUID().toString(), "scope" to "email profile",
            "userStatus" to userStatus(a), "lang" to a.user.str("lang"))
    }

    // ---- geography

    fun companies(): List<JsonObject> = seed.getAsJsonArray("companies").map { it.asJsonObject }
    fun company(id: String?) = companies().firstOrNull { it.str("id") == id }

    /** great-circle distance in km */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun inPolygon(lat: Double, lng: Double, polygon: JsonArray): Boolean {
        val pts = polygon.map { it.asJsonArray.let { p -> p[0].asDouble to p[1].asDouble } }
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val (yi, xi) = pts[i]
            val (yj, xj) = pts[j]
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    /** The zones (with their company) that hold the point, companyId (when given) narrowing them to that company. */
    fun zonesAt(lat: Double, lng: Double, companyId: String? = null): List<Pair<JsonObject, JsonObject>> =
        companies().filter { companyId.isNullOrEmpty() || it.str("id") == companyId }.flatMap { c ->
            c.getAsJsonArray("zones").map { it.asJsonObject }.filter { inPolygon(lat, lng, it.getAsJsonArray("polygon")) }.map { c to it }
        }

    /** A company as the Company entity reads it (tariff, zones and POIs stay on the server). */
    fun companyJson(c: JsonObject, a: Account? = null): JsonObject = c.copy().apply {
        remove("tariff"); remove("zones"); remove("pois"); remove("timezone"); remove("taxRatePercentage")
        if (a != null) add("subscriberInfo", StubServer.gson.toJsonTree(subscriberAccounts(a).filter { it.str("companyId") == c.str("id") }))
    }

    // ---- fares

    fun lat(address: JsonObject?) = address?.obj("location")?.num("latitude") ?: throw Fail(400, 4000)
    fun lng(address: JsonObject?) = address?.obj("location")?.num("longitude") ?: throw Fail(400, 4000)

    /** Road distance (the straight line times 1.3), price by the company's tariff, and minutes at its speed. */
    fun fare(company: JsonObject, pickup: JsonObject?, destination: JsonObject?): Triple<Double, Double, Int> {
        val t = company.obj("tariff")!!
        val km = round1(distanceKm(lat(pickup), lng(pickup), lat(destination), lng(destination)) * 1.3)
        val price = round2(maxOf(t.num("minimum")!!, t.num("baseFare")!! + t.num("perKm")!! * km))
        val minutes = maxOf(1, (km / t.num("speedKmh")!! * 60).roundToInt())
        return Triple(km, price, minutes)
    }

    fun round1(d: Double) = (d * 10).roundToInt() / 10.0
    fun round2(d: Double) = (d * 100).roundToInt() / 100.0
    fun money(d: Double) = String.format(java.util.Locale.ROOT, "%.2f", d)

    // ---- users

    fun userStatus(a: Account) = if (a.active) 1 else 0

    fun subscriberAccounts(a: Account): List<JsonObject> = seed.getAsJsonArray("subscriberAccounts").map { it.asJsonObject }
        .filter { it.str("id") in a.activeSubscriberIds }.map { subscriberJson(it, a) }

    /** SubscriberDataAccount; once activated it carries the PIN as its password, which trips booked on it send */
    fun subscriberJson(s: JsonObject, a: Account) = s.copy().apply {
        val active = s.str("id") in a.activeSubscriberIds
        remove("pin")
        if (active) addProperty("password", s.str("pin"))
        addProperty("userId", a.id)
        addProperty("activated", active)
    }

    /** The User entity of an account, with its payments, subscriber accounts and favorites. */
    fun userJson(a: Account): JsonObject = a.user.copy().apply {
        addProperty("status", userStatus(a))
        addProperty("previousStatus", userStatus(a))
        add("paymentMethods", StubServer.gson.toJsonTree(
            listOf("cash", "creditCardInTaxi") + a.cards.map { it.str("type")!! }.distinct() + (if (a.activeSubscriberIds.isEmpty()) emptyList() else listOf("subscriber"))))
        add("creditCardsInfo", StubServer.gson.toJsonTree(a.cards.filter { it.str("type") == "creditCard" }))
        add("payPalInfo", StubServer.gson.toJsonTree(a.cards.filter { it.str("type") == "payPal" }))
        add("subscriberData", StubServer.gson.toJsonTree(subscriberAccounts(a)))
        add("favoritePlaces", StubServer.gson.toJsonTree(a.favorites))
    }

    /** The "outbox" of the stand-in: SMS and e-mails that the real backend would send, printed to the console. */
    fun send(to: String, text: String) = println("[backend stand-in] message to $to: $text")
}
