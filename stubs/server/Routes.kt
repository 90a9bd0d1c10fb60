// Endpoints of the backend stand-in (stubs/server) other than trips: users and tokens, app settings, companies
// by zone, vehicles (radar), the Places autocomplete and geocode stand-ins (searching the address table),
// POIs, payments (cards, PayPal), subscriber accounts, favorites, tax profiles, push registration, and the
// stand-in's own calls (dispatcher, FCM queue, the PayPal approval page).
package es.torsator.pidetaxi.stubs.server

import com.google.gson.JsonObject
import es.torsator.pidetaxi.stubs.server.StubServer.route
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

object Routes {
    private val payPalTokens = HashMap<String, String>()
    private val challenges = HashMap<String, () -> Unit>()

    /** The URL of a new 3-D Secure challenge page; opening it runs [confirm]. */
    fun challenge(c: Call, confirm: () -> Unit): String {
        val token = UUID.randomUUID().toString()
        challenges[token] = confirm
        return "http://${c.headers["host"]}/stub/secure?token=$token"
    }

    /** Whether the card's issuer asks for 3-D Secure (the seed's secure3dCardEndings). */
    fun secure3d(card: JsonObject) = card.str("type") == "creditCard" &&
        Store.seed.getAsJsonArray("secure3dCardEndings").any { it.asString == card.obj("data")?.str("cardNumberLastThreeDigits") }

    fun install() {
        users()
        places()
        payments()
        subscribers()
        Trips.install()

        route("GET", "mobile/v1/appSettings", auth = false) { c ->
            val s = Store.seed.obj("appSettings")!!
            entity(json("name" to s.str("name"), "logo" to s.str("logo"), "paymentMethods" to s.get("paymentMethods"),
                "updateApp" to olderThan(c.headers["x-app-version"], s.str("latestAppVersion")!!)))
        }
        route("GET", "mobile/v1/company/coords") { c ->
            val (lat, lng) = c.latLng()
            val found = Store.zonesAt(lat, lng, c.q("companyId")).firstOrNull()
            entity(json("company" to found?.let { Store.companyJson(it.first, Store.account(c.userId)) },
                "areaConfig" to (found?.second?.obj("areaConfig") ?: json("canBookTrip" to false, "canScheduleTrip" to false)),
                "zoneConfig" to found?.second?.obj("zoneConfig")))
        }
        route("GET", "mobile/v1/companies/coords") { c ->
            val (lat, lng) = c.latLng()
            val account = Store.account(c.userId)
            val zones = Store.zonesAt(lat, lng)
                .filter { c.q("taxiOnTheFly") != "true" || it.first.get("taxiOnTheFly").asBoolean }
                .filter { z -> c.q("onlyWithActiveSubscribers") != "true" || Store.subscriberAccounts(account).any { it.str("companyId") == z.first.str("id") } }
            entity(json("result" to zones.map { Store.companyJson(it.first, account) }.distinctBy { it.str("id") },
                "areaConfig" to (zones.firstOrNull()?.second?.obj("areaConfig") ?: json("canBookTrip" to false, "canScheduleTrip" to false))))
        }
        route("GET", "mobile/v1/vehicles") { c ->
            val (lat, lng) = c.latLng()
            val company = Store.zonesAt(lat, lng).firstOrNull()?.first ?: throw Fail(404, 4202)
            val box = listOf("lowerLeftLatitude", "lowerLeftLongitude", "upperRightLatitude", "upperRightLongitude").map { c.q(it)?.toDoubleOrNull() }
            val near = Store.vehicles.values.filter { v ->
                !v.get("busy").asBoolean && v.str("companyId") == company.str("id") &&
                    (box.any { it == null } || (v.num("lat")!! in box[0]!!..box[2]!! && v.num("lng")!! in box[1]!!..box[3]!!))
            }
            Pushes.queue(c.userId, "radarVehicles", true, "vehicles" to near.map { Trips.taxiData(it) })
            entity(json("companyId" to company.str("id"), "name" to company.str("name"), "companyData" to company.obj("companyData"),
                "paymentMethods" to company.getAsJsonArray("paymentMethods").map { it.asJsonObject }.map {
                    json("code" to it.str("name"), "maxPrice" to false, "fixedPrice" to it.get("allowAgreedPrice").asBoolean,
                        "isPreference" to false, "agreedPriceTypes" to it.get("agreedPriceTypes"), "allowAgreedPrice" to it.get("allowAgreedPrice").asBoolean)
                }, "taxiOnTheFly" to company.get("taxiOnTheFly").asBoolean))
        }
        route("GET", "mobile/v1/companies/{companyId}/pois") { c ->
            val company = Store.company(c.params["companyId"]) ?: throw Fail(404, 4004)
            page(company.getAsJsonArray("pois").map { it.asJsonObject }.map {
                json("id" to it.str("name")!!.hashCode().toString(), "name" to it.str("name"),
                    "geometry" to json("type" to "Point", "coordinates" to listOf(it.num("lng"), it.num("lat"))))
            }, c.page())
        }
        // the stand-in's own calls: the dispatcher moves a trip on; the FCM stand-in takes a user's queued pushes
        route("POST", "stub/dispatcher/trips/{tripId}/next", auth = false) { c -> entity(Dispatcher.advance(c.params["tripId"]!!)) }
        route("GET", "stub/fcm/{userId}", auth = false) { c -> Pushes.take(c.params["userId"]!!) }
    }

    private fun Call.latLng(): Pair<Double, Double> {
        val lat = (q("latitude") ?: q("lat"))?.toDoubleOrNull() ?: throw Fail(400, 4000)
        val lng = (q("longitude") ?: q("lng"))?.toDoubleOrNull() ?: throw Fail(400, 4000)
        return lat to lng
    }

    private fun olderThan(version: String?, latest: String): Boolean {
        val v = version?.split('.')?.map { it.toIntOrNull() ?: 0 } ?: return false
        val l = latest.split('.').map { it.toInt() }
        for (i in l.indices) if (v.getOrElse(i) { 0 } != l[i]) return v.getOrElse(i) { 0 } < l[i]
        return false
    }

    // ---- users and tokens

    private fun users() {
        route("POST", "mobile/v1/users/login", auth = false) { c ->
            val a = Store.accountByEmail(c.q("email")) ?: throw Fail(401, 4103)
            if (a.password != c.q("password")) throw Fail(401, 4103)
            if (!a.active) throw Fail(403, 4104, json("applicationActivationMethod" to activationMethod(a)))
            if (olderThan(c.headers["x-app-version"], Store.seed.obj("appSettings")!!.str("latestAppVersion")!!)) throw Fail(400, 4111)
            entity(Store.issueTokens(a))
        }
        route("POST", "mobile/v1/users/token", auth = false) { c ->
            val t = Store.refreshTokens.remove(c.q("refresh_token"))
            if (c.q("grant_type") != "refresh_token" || t == null || t.expiresAt < System.currentTimeMillis()) throw Fail(401, 4001)
            Store.issueTokens(Store.account(t.userId))
        }
        route("GET", "mobile/v1/users/verifyEmail", auth = false) { c ->
            val a = Store.accountByEmail(c.q("email"))
            if (c.q("email")?.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) != true) throw Fail(400, 4000)
            entity(json("valid" to (a == null), "applicationActivationMethod" to a?.let { activationMethod(it) },
                "userStatus" to a?.let { Store.userStatus(it) }))
        }
        route("POST", "mobile/v1/users", auth = false) { c ->
            val email = c.q("email") ?: throw Fail(400, 4000)
            if (Store.accountByEmail(email) != null) throw Fail(409, 4105)
            val password = c.q("password") ?: throw Fail(400, 4000)
            if (password.length < 8 || password.none { it.isUpperCase() } || password.none { it.isLowerCase() }) throw Fail(400, 4108)
            val a = Store.addAccount(Store.nextId("u"), password, c.body.copy().apply { if (c.body.size() == 0) c.form.forEach { addProperty(it.key, it.value) } })
            if (activationMethod(a) == "auto") a.active = true else sendActivationCode(a)
            entity(json("activationMethod" to activationMethod(a)))
        }
        route("POST", "mobile/v1/users/activate", auth = false) { c ->
            val a = Store.accountByEmail(c.q("email")) ?: throw Fail(404, 4007)
            if (a.activationCode == null || a.activationCode != (c.q("smsCode"))) throw Fail(400, 4106)
            a.active = true
            a.activationCode = null
            entity(Store.issueTokens(a))
        }
        route("POST", "mobile/v1/users/activationCode", auth = false) { c ->
            val a = Store.accountByEmail(c.q("email")) ?: throw Fail(404, 4007)
            if (a.active) throw Fail(409, 4105)
            sendActivationCode(a)
            entity(ok())
        }
        route("POST", "mobile/v1/users/resetPassword", auth = false) { c ->
            val a = Store.accountByEmail(c.q("email")) ?: throw Fail(404, 4007)
            if (!a.active) throw Fail(403, 4104, json("applicationActivationMethod" to activationMethod(a)))
            a.resetCode = UUID.randomUUID().toString().take(8)
            Store.send(a.user.str("email")!!, "reset your password with code ${a.resetCode}")
            entity(ok())
        }
        route("PUT", "mobile/v1/users/password") { c ->
            val a = Store.account(c.userId)
            if (c.q("currentPassword") != a.password) throw Fail(400, 4103)
            val p = c.q("newPassword") ?: ""
            if (p != c.q("confirmPassword")) throw Fail(400, 4107)
            if (p.length < 8 || p == a.password) throw Fail(400, 4108)
            a.password = p
            entity(ok())
        }
        route("GET", "mobile/v1/users/me") { c -> entity(json("user" to Store.userJson(Store.account(c.userId)))) }
        route("PUT", "mobile/v1/users/me") { c ->
            val a = Store.account(c.userId)
            listOf("firstName", "lastName", "lang", "countryCode", "mobileNumber").forEach { k -> c.q(k)?.let { a.user.addProperty(k, it) } }
            ok()
        }
        route("POST", "mobile/v1/users/devices") { c ->
            Store.account(c.userId).fcmToken = c.q("deviceToken") ?: throw Fail(400, 4000)
            ok()
        }
        route("DELETE", "mobile/v1/users/devices") { c ->
            Store.account(c.userId).fcmToken = null
            Store.accessTokens.entries.removeAll { it.value.userId == c.userId }
            ok()
        }
        // favorite places
        route("POST", "mobile/v1/users/favorites") { c ->
            val a = Store.account(c.userId)
            val name = c.q("name")?.trim().takeUnless { it.isNullOrEmpty() } ?: throw Fail(400, 4000)
            if (a.favorites.any { it.str("name").equals(name, true) }) throw Fail(409, 4304)
            if (a.favorites.size >= 10) throw Fail(409, 4303)
            val f = json("id" to Store.nextId("f"), "name" to name, "address" to (c.body.obj("address") ?: throw Fail(400, 4000)))
            a.favorites += f
            entity(f)
        }
        route("PUT", "mobile/v1/users/favorites/{favoriteId}") { c ->
            val a = Store.account(c.userId)
            val f = a.favorites.firstOrNull { it.str("id") == c.params["favoriteId"] } ?: throw Fail(404, 4004)
            c.q("name")?.let { n -> if (a.favorites.any { it !== f && it.str("name").equals(n, true) }) throw Fail(409, 4304); f.addProperty("name", n) }
            c.body.obj("address")?.let { f.add("address", it) }
            entity(f)
        }
        route("DELETE", "mobile/v1/users/favorites/{favoriteId}") { c ->
            if (!Store.account(c.userId).favorites.removeIf { it.str("id") == c.params["favoriteId"] }) throw Fail(404, 4004)
            ok()
        }
        // tax (billing) profiles; a tax id + country is one profile, which one user at a time may hold
        route("GET", "mobile/v1/users/taxProfiles") { c -> entity(Store.account(c.userId).taxProfiles) }
        route("GET", "mobile/v1/taxProfiles/search") { c ->
            val taxId = c.q("taxId") ?: throw Fail(400, 4002)
            entity(Store.accounts.values.flatMap { it.taxProfiles }.firstOrNull { it.str("taxId").equals(taxId, true) && it.str("country") == c.q("country") })
        }
        route("POST", "mobile/v1/users/taxProfiles") { c ->
            val p = c.body
            if (listOf("taxId", "businessName", "country").any { p.str(it).isNullOrBlank() }) throw Fail(400, 4002)
            val a = Store.account(c.userId)
            if (a.taxProfiles.any { it.str("taxId").equals(p.str("taxId"), true) && it.str("country") == p.str("country") }) throw Fail(409, 4214)
            a.taxProfiles += p.copy()
            entity(p)
        }
        route("DELETE", "mobile/v1/users/taxProfiles/{country}/{taxId}") { c ->
            if (!Store.account(c.userId).taxProfiles.removeIf { it.str("taxId") == c.params["taxId"] && it.str("country") == c.params["country"] }) throw Fail(404, 4004)
            ok()
        }
    }

    /** The seed's activation method for the mobile's country code; other countries' users are activated at once. */
    private fun activationMethod(a: Account) = Store.seed.obj("activationMethods")!!.str(a.user.str("countryCode")!!.removePrefix("+")) ?: "auto"

    private fun sendActivationCode(a: Account) {
        a.activationCode = Random.nextInt(1000, 10000).toString()
        val to = if (activationMethod(a) == "sms") a.user.str("countryCode") + a.user.str("mobileNumber") else a.user.str("email")!!
        Store.send(to, "your activation code is ${a.activationCode}")
    }

    // ---- Places: the autocomplete and geocode web APIs over the address table

    private fun addresses() = Store.seed.getAsJsonArray("addresses").map { it.asJsonObject }

    private fun plain(s: String?) = Normalizer.normalize(s ?: "", Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun places() {
        route("GET", "maps/api/place/autocomplete/json", auth = false) { c ->
            if (c.q("key").isNullOrBlank()) return@route json("predictions" to emptyList<Any>(), "status" to "REQUEST_DENIED")
            val input = plain(c.q("input")).trim()
            val country = c.q("components")?.removePrefix("country:")?.uppercase()
            val loc = c.q("location")?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 }
            val radiusKm = (c.q("radius")?.toDoubleOrNull() ?: 50_000.0) / 1000
            // Predictions come only from the seed's address table, matched by accent- and
            // case-blind substring of the name or street name, and only when the country is
            // absent, NULL or ES. Any other country gives ZERO_RESULTS here, while Google's Place
            // Autocomplete searches its own worldwide place data.
            val found = addresses().filter { a ->
                input.isNotEmpty() && (plain(a.str("name")).contains(input) || plain(a.str("streetName")).contains(input)) &&
                    (country == null || country == "NULL" || country == "ES") &&
                    (c.q("strictbounds") != "true" || loc == null || Store.distanceKm(loc[0], loc[1], a.num("lat")!!, a.num("lng")!!) <= radiusKm)
            }
            json("predictions" to found.map {
                // Every prediction is typed street_address, and its text ends in the table's town
                // (Valencia when none is set) and España, whereas Google returns varied place
                // types and formats.
                json("description" to "${it.str("name")}, ${town(it)}, España", "place_id" to it.str("placeId"),
                    "structured_formatting" to json("main_text" to it.str("name"), "secondary_text" to "${town(it)}, España"),
                    "types" to listOf("street_address"))
            }, "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK")
        }
        // No API key is checked on this route, so a keyless request still gets results, unlike
        // Google's Geocoding API, which answers REQUEST_DENIED without a key.
        route("GET", "maps/api/geocode/json", auth = false) { c ->
            val latlng = c.q("latlng")?.split(',')?.mapNotNull { it.toDoubleOrNull() }
            // Reverse geocoding gives at most one result, the nearest table address under 2 km,
            // and ZERO_RESULTS beyond that, while Google usually returns several results, from the
            // street address up to the country. A forward lookup here works only by place_id, and
            // an address parameter is not read.
            val found = if (latlng != null && latlng.size == 2)
                addresses().map { it to Store.distanceKm(latlng[0], latlng[1], it.num("lat")!!, it.num("lng")!!) }
                    .filter { it.second < 2.0 }.sortedBy { it.second }.map { it.first }.take(1)
            else addresses().filter { it.str("placeId") == c.q("place_id") }
            json("results" to found.map { geocode(it) }, "status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK")
        }
    }

    private fun town(a: JsonObject) = a.str("townName") ?: "Valencia"

    /**
     * The province (Valencia) and country (España) components are fixed for every address whatever
     * its coordinates, unlike Google, which derives them from the location.
     */
    private fun geocode(a: JsonObject) = json("types" to listOf("street_address"), "place_id" to a.str("placeId"),
        "formatted_address" to "${a.str("streetName")}, ${a.str("buildingNumber")}, ${a.str("postalCode")} ${town(a)}, España",
        "address_components" to listOf(
            json("long_name" to a.str("buildingNumber"), "short_name" to a.str("buildingNumber"), "types" to listOf("street_number")),
            json("long_name" to a.str("streetName"), "short_name" to a.str("streetName"), "types" to listOf("route")),
            json("long_name" to town(a), "short_name" to town(a), "types" to listOf("locality", "political")),
            json("long_name" to "Valencia", "short_name" to "V", "types" to listOf("administrative_area_level_2", "political")),
            json("long_name" to "España", "short_name" to "ES", "types" to listOf("country", "political")),
            json("long_name" to a.str("postalCode"), "short_name" to a.str("postalCode"), "types" to listOf("postal_code"))),
        "geometry" to json("location" to json("lat" to a.num("lat"), "lng" to a.num("lng"))))

    // ---- payments

    private fun payments() {
        route("POST", "mobile/v1/client/payments") { c ->
            val publicKey = c.headers["x-public-key"] ?: throw Fail(400, 4000)
            // x-authorization is "<package>:<Base64 signature of the package name>", made with the key pair of x-public-key
            val (pkg, sig) = (c.headers["x-authorization"] ?: "").split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val verified = runCatching {
                Signature.getInstance("SHA256withRSA").run {
                    initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey))))
                    update(pkg.toByteArray())
                    verify(Base64.getMimeDecoder().decode(sig))
                }
            }.getOrDefault(false)
            if (!verified || c.headers["x-key-type"] != "x509") throw Fail(403, 4003)
            when (c.q("paymentMethod")) {
                "creditCard" -> {
                    Pushes.queue(c.userId, "creditCardConfiguration", true,
                        "message" to Pushes.encryptFor(publicKey, Store.seed.obj("payTpv").toString()))
                    ok()
                }
                "payPal" -> {
                    val token = UUID.randomUUID().toString()
                    payPalTokens[token] = c.userId
                    val base = "http://${c.headers["host"]}/"
                    entity(json("links" to listOf(json("href" to "${base}stub/paypal/approve?token=$token", "rel" to "approval_url", "method" to "REDIRECT")),
                        "token_id" to token))
                }
                else -> throw Fail(400, 4000)
            }
        }
        // the PayPal approval page: opening it links the user's PayPal account, as approving on PayPal would
        route("GET", "stub/paypal/approve", auth = false) { c ->
            val a = Store.account(payPalTokens.remove(c.q("token")) ?: throw Fail(404, 4004))
            // Opening the approval page links the PayPal account at once, with no PayPal login or
            // consent step, unlike PayPal's approval flow, and the billing agreement id is random
            // text.
            a.cards += json("id" to Store.nextId("pp"), "type" to "payPal", "name" to "PayPal",
                "data" to json("billingAgreementId" to "B-" + UUID.randomUUID().toString().take(8), "payer" to json("payerInfo" to json("email" to a.user.str("email")))))
            Html("<html><body><h1>PayPal account linked</h1></body></html>")
        }
        route("POST", "payment/v1/payments") { c ->
            val data = c.body.obj("data") ?: throw Fail(400, 90001)
            if (data.str("userToken").isNullOrEmpty() || data.str("userId").isNullOrEmpty()) throw Fail(400, 90001)
            if (Trips.expired(data.str("expirationDate"))) {
                Pushes.queue(c.userId, "creditCardRegistrationSuccess", false)
                throw Fail(400, 4217)
            }
            val card = c.body.copy().apply { addProperty("id", Store.nextId("cc")); addProperty("type", c.body.str("type") ?: "creditCard") }
            val save = { Store.account(c.userId).cards += card; Pushes.queue(c.userId, "creditCardRegistrationSuccess", true) }
            // a card whose issuer asks for 3-D Secure is saved once the user passes the challenge page
            if (secure3d(card)) return@route entity(card.copy().apply { addProperty("challengeUrl", challenge(c, save)) })
            save()
            entity(card)
        }
        route("POST", "payment/v1/payments/securepayment") { c ->
            entity(json("challengeUrl" to challenge(c) { Pushes.queue(c.userId, "creditCardRegistrationSuccess", true) }))
        }
        // the 3-D Secure challenge page: opening it confirms what waits on it (a card registration or a payment)
        route("GET", "stub/secure", auth = false) { c ->
            (challenges.remove(c.q("token")) ?: throw Fail(404, 4004))()
            // The challenge passes as soon as the page is opened, with nothing entered or checked,
            // unlike a card issuer's 3-D Secure challenge, which authenticates the cardholder.
            Html("<html><body><h1>Confirmed</h1></body></html>")
        }
        route("GET", "payment/v1/payments") { c -> page(Store.account(c.userId).cards, c.page()) }
        route("DELETE", "payment/v1/payments/{paymentId}") { c ->
            val a = Store.account(c.userId)
            val id = c.params["paymentId"]
            if (a.cards.none { it.str("id") == id }) throw Fail(404, 4004)
            if (Store.trips.values.any { it.str("userId") == a.id && it.str("paymentId") == id && it.get("paid")?.asBoolean != true && Trips.status(it) !in setOf(-2, 956, 960) })
                throw Fail(409, 11001)
            a.cards.removeIf { it.str("id") == id }
            ok()
        }
    }

    // ---- subscriber (corporate) accounts

    private fun subscriberSeed() = Store.seed.getAsJsonArray("subscriberAccounts").map { it.asJsonObject }

    private fun subscribers() {
        route("GET", "mobile/v1/client/subscribers") { c ->
            val a = Store.account(c.userId)
            val email = c.q("email")?.trim()?.lowercase() ?: throw Fail(400, 4000)
            if (email != a.user.str("email") && email !in a.linkedEmails) throw Fail(403, 10010)
            entity(subscriberSeed().filter { it.str("email") == email && it.str("id") !in a.activeSubscriberIds }.map { Store.subscriberJson(it, a) })
        }
        route("POST", "mobile/v1/client/subscribers/link") { c ->
            val a = Store.account(c.userId)
            val email = c.q("mailToLink")?.trim()?.lowercase() ?: throw Fail(400, 4000)
            if (subscriberSeed().none { it.str("email") == email }) throw Fail(404, 10010)
            if (email in a.linkedEmails) throw Fail(409, 10030)
            a.linkToken = email to UUID.randomUUID().toString().replace("-", "").take(8).uppercase()
            Store.send(email, "link this address to PideTaxi with code ${a.linkToken!!.second}")
            entity(ok())
        }
        route("POST", "mobile/v1/client/subscribers/verifyLink") { c ->
            val a = Store.account(c.userId)
            val email = c.q("mailToLink")?.trim()?.lowercase()
            if (a.linkToken == null || a.linkToken!!.first != email || !a.linkToken!!.second.equals(c.q("linkToken"), true)) throw Fail(400, 10040)
            a.linkedEmails += email
            a.linkToken = null
            entity(ok())
        }
        route("POST", "mobile/v1/client/subscribers/activate") { c ->
            val a = Store.account(c.userId)
            val s = subscriberSeed().firstOrNull { it.str("subscriberId") == c.q("subscriberId") } ?: throw Fail(404, 6004)
            if (s.str("email") != a.user.str("email") && s.str("email") !in a.linkedEmails) throw Fail(403, 10010)
            if (s.str("id") in a.activeSubscriberIds) throw Fail(409, 10020)
            if (s.str("pin") != c.q("password")) throw Fail(400, 111111)
            a.activeSubscriberIds += s.str("id")!!
            entity(Store.subscriberJson(s, a))
        }
        route("DELETE", "mobile/v1/client/subscribers/{subscriberId}") { c ->
            val a = Store.account(c.userId)
            val s = subscriberSeed().firstOrNull { (it.str("id") == c.params["subscriberId"] || it.str("subscriberId") == c.params["subscriberId"]) && it.str("id") in a.activeSubscriberIds }
                ?: throw Fail(404, 6004)
            if (Store.trips.values.any { it.str("userId") == a.id && it.obj("subscriberConfig")?.str("id") == s.str("id") && Trips.status(it) !in setOf(-2, 956, 960) })
                throw Fail(409, 11001)
            a.activeSubscriberIds -= s.str("id")!!
            ok()
        }
    }
}
