// Trips of the backend stand-in (stubs/server): the paths of the app's TripsApi (estimates, booking, lists by
// state and page, details, edit, cancel with its fee, rating, vouchers, invoices, payment). Each state change
// queues the push that the real backend sends (tripBooked, tripUpdated, tripCanceled, paycometPaymentSuccess);
// Dispatcher (Pushes.kt) moves a booked trip on.
package es.torsator.pidetaxi.stubs.server

import com.google.gson.JsonObject
import es.torsator.pidetaxi.stubs.server.StubServer.route

object Trips {
    private val IN_PROGRESS = setOf(0, 100, 200, 300, 400, 600)
    private const val SCHEDULED = 50
    private val HISTORY = setOf(-2, 500, 955, 956, 960)
    /** fixed-price estimates by route id: user, company, price */
    private val routes = HashMap<Int, Triple<String, String, Double>>()

    fun install() {
        route("POST", "trips/v1/trips/estimate") { c ->
            val company = companyFor(c.body)
            val (km, price, minutes) = Store.fare(company, c.body.obj("pickupAddress"), c.body.obj("destinationAddress"))
            entity(json("price" to Store.money(price), "distance" to km, "distanceUnit" to "km", "eta" to "$minutes min"))
        }
        route("POST", "trips/v1/trips/fixed") { c ->
            val company = companyFor(c.body)
            val method = c.body.str("paymentMethod")
            val type = c.body.str("agreedPriceType")
            // Without a payment method (the main screen's first estimate) any method that allows the type will do.
            val pm = company.getAsJsonArray("paymentMethods").map { it.asJsonObject }.firstOrNull { (method == null || it.str("name") == method) &&
                it.get("allowAgreedPrice").asBoolean && it.getAsJsonArray("agreedPriceTypes").any { t -> t.asJsonObject.str("name") == type } }
            if (pm == null) throw Fail(400, 4204)
            val (km, fare, minutes) = Store.fare(company, c.body.obj("pickupAddress"), c.body.obj("destinationAddress"))
            val price = Store.round2(fare * company.obj("tariff")!!.num("fixedPriceFactor")!!)
            val routeId = routes.size + 1
            routes[routeId] = Triple(c.userId, company.str("id")!!, price)
            entity(json("price" to price, "distance" to km, "distanceUnit" to "km", "eta" to "$minutes min", "estimatedRouteId" to routeId))
        }
        route("POST", "mobile/v1/trips") { c -> entity(create(c)) }
        route("GET", "trips/v1/trips/in-progress") { c -> page(mine(c) { it in IN_PROGRESS }, c.page()) }
        route("GET", "trips/v1/trips/scheduled") { c -> page(mine(c) { it == SCHEDULED }, c.page()) }
        route("GET", "trips/v1/trips/history") { c -> page(mine(c) { it in HISTORY }, c.page()) }
        route("GET", "trips/v1/trips/{tripId}") { c -> entity(public(trip(c))) }
        route("PUT", "mobile/v1/trips/{tripId}") { c ->
            val trip = trip(c)
            if (status(trip) != SCHEDULED) throw Fail(409, 4302)
            val date = c.body.num("bookingDate")?.toLong() ?: throw Fail(400, 4000)
            checkBookingDate(date)
            c.body.entrySet().filter { !it.value.isJsonNull }.forEach { trip.add(it.key, it.value) }
            trip.addProperty("pickupDate", date)
            Pushes.queue(c.userId, "tripUpdated", true, "tripId" to trip.str("id"), "trip" to public(trip))
            entity(trip.str("id"))
        }
        route("GET", "trips/v1/trips/{tripId}/cancellationFee") { c ->
            val trip = trip(c)
            entity(json("canCancel" to (status(trip) in IN_PROGRESS + SCHEDULED && status(trip) < 600), "currentFee" to fee(trip)))
        }
        route("DELETE", "trips/v1/trips/{tripId}") { c ->
            val trip = trip(c)
            val status = status(trip)
            if (status !in IN_PROGRESS + SCHEDULED || status >= 600) {
                Pushes.queue(c.userId, "tripCanceled", false, "tripId" to trip.str("id"),
                    "trip" to public(trip).apply { addProperty("previousStatus", status.toString()) })
                throw Fail(409, 4305)
            }
            fee(trip)?.let { trip.addProperty("finalPrice", it.num("amount")); trip.addProperty("price", it.num("amount")) }
            trip.addProperty("previousStatus", status.toString())
            trip.addProperty("status", 956)
            trip.addProperty("cancellationReason", "Canceled by the client")
            Store.vehicles[trip.str("vehicleId")]?.addProperty("busy", false)
            Pushes.queue(c.userId, "tripCanceled", true, "tripId" to trip.str("id"), "trip" to public(trip))
            ok()
        }
        route("PUT", "trips/v1/trips/{tripId}/rate") { c ->
            val trip = trip(c)
            val stars = c.body.num("stars") ?: throw Fail(400, 4000)
            if (status(trip) != 955 || stars < 1 || stars > 5 || (stars < 3 && c.body.str("notes").isNullOrBlank())) throw Fail(400, 4000)
            trip.add("rate", json("stars" to stars, "notes" to c.body.str("notes")))
            ok()
        }
        route("POST", "mobile/v1/trips/{tripId}/applyVoucher") { c ->
            val trip = trip(c)
            val account = Store.account(c.userId)
            val code = c.body.str("voucherCode")?.trim()?.uppercase()
            val voucher = Store.seed.getAsJsonArray("vouchers").map { it.asJsonObject }.firstOrNull { it.str("code") == code }
                ?: throw Fail(400, 4211)
            if (code in account.usedVouchers) throw Fail(409, 4212)
            if (trip.str("paymentMethod") !in setOf("creditCard", "payPal")) throw Fail(409, 4213)
            if (trip.get("discountType")?.isJsonNull == false || trip.get("paid")?.asBoolean == true) throw Fail(409, 4006)
            account.usedVouchers += code!!
            addResource(trip, "voucher", voucher)
            applyDiscount(trip, voucher.str("discountType")!!, voucher.num("discountValue")!!)
            entity(json("discountType" to trip.str("discountType"), "discountValue" to voucher.num("discountValue")!!.toInt(),
                "finalPrice" to trip.num("finalPrice")))
        }
        route("POST", "mobile/v1/trips/{tripId}/invoices") { c ->
            val trip = trip(c)
            val company = Store.company(trip.str("companyId"))!!
            if (status(trip) != 955 || company.get("canIssueInvoicing").asBoolean != true) throw Fail(409, 4302)
            // a resend (no tax data) sends the trip's invoice again
            val invoice = trip.getAsJsonArray("resources").map { it.asJsonObject }.firstOrNull { it.str("resource_type") == "invoice" }
            if (c.body.str("taxId") == null && invoice != null) return@route entity(json("serviceId" to invoice.str("resource_id")))
            val taxId = c.body.str("taxId") ?: throw Fail(400, 4002)
            if (Store.account(c.userId).taxProfiles.none { it.str("taxId") == taxId && it.str("country") == c.body.str("country") }) throw Fail(404, 4004)
            val serviceId = "INV-${trip.str("id")}-${taxId.takeLast(4)}"
            addResource(trip, "invoice", json("id" to serviceId, "code" to serviceId, "name" to taxId))
            entity(json("serviceId" to serviceId))
        }
        route("POST", "mobile/v1/trips/{tripId}/pay") { c ->
            val trip = trip(c)
            val prepay = trip.str("paymentTime") == "prePayment"
            if (trip.get("paid")?.asBoolean == true) throw Fail(409, 4216)
            if (status(trip) != 955 && !prepay) throw Fail(409, 4219)
            val card = Store.account(c.userId).cards.firstOrNull { it.str("id") == trip.str("paymentId") } ?: throw Fail(400, 4205)
            if (card.str("type") == "creditCard" && expired(card.obj("data")?.str("expirationDate"))) {
                Pushes.queue(c.userId, "paycometPaymentSuccess", false, "tripId" to trip.str("id"))
                throw Fail(402, 4217)
            }
            if (Store.company(trip.str("companyId"))!!.get("sendTaxProfileDataToDispatcher").asBoolean && c.body.str("taxId") == null)
                throw Fail(400, 4002)
            val pay = { trip.addProperty("paid", true); Pushes.queue(c.userId, "paycometPaymentSuccess", true, "tripId" to trip.str("id")) }
            // a card whose issuer asks for 3-D Secure is paid once the user passes the challenge page
            if (Routes.secure3d(card)) return@route entity(json("challengeUrl" to Routes.challenge(c, pay)))
            pay()
            entity(json("challengeUrl" to null))
        }
    }

    private fun companyFor(body: JsonObject): JsonObject {
        val pickup = body.obj("pickupAddress")
        return Store.zonesAt(Store.lat(pickup), Store.lng(pickup), body.str("companyId")).firstOrNull()?.first ?: throw Fail(400, 4202)
    }

    fun status(trip: JsonObject) = trip.num("status")!!.toInt()

    private fun trip(c: Call) = Store.trips[c.params["tripId"]]?.takeIf { it.str("userId") == c.userId } ?: throw Fail(404, 4301)

    private fun mine(c: Call, state: (Int) -> Boolean) = Store.trips.values.filter { it.str("userId") == c.userId && state(status(it)) }
        .sortedByDescending { it.num("pickupDate") }.map { public(it) }

    private fun checkBookingDate(date: Long) {
        val now = System.currentTimeMillis()
        if (date < now + 5 * 60_000 || date > now + 30L * 24 * 3600_000) throw Fail(400, 4203)
    }

    fun expired(mmYY: String?): Boolean {
        val (m, y) = mmYY?.split("/")?.map { it.toIntOrNull() ?: 0 } ?: return true
        val now = java.time.YearMonth.now()
        return java.time.YearMonth.of(2000 + y, m.coerceIn(1, 12)).isBefore(now)
    }

    /** Books a trip from a CreateTripRequest after the checks the backend makes; returns its id. */
    private fun create(c: Call): String {
        val r = c.body
        val account = Store.account(c.userId)
        val pickup = r.obj("pickupAddress")
        val (company, zone) = Store.zonesAt(Store.lat(pickup), Store.lng(pickup), r.str("companyId")).firstOrNull() ?: throw Fail(400, 4202)
        val scheduled = r.num("bookingType")?.toInt() == 1
        val area = zone.obj("areaConfig")!!
        if (!area.get("canBookTrip").asBoolean) throw Fail(400, 4202)
        if (scheduled && !(area.get("canScheduleTrip").asBoolean && company.get("canScheduleTrip").asBoolean)) throw Fail(400, 4221)
        val method = r.str("paymentMethod")
        if (company.getAsJsonArray("paymentMethods").none { it.asJsonObject.str("name") == method }) throw Fail(400, 4204)
        if (method in setOf("creditCard", "payPal") && account.cards.none { it.str("id") == r.str("paymentId") }) throw Fail(400, 4205)
        var subscriber: JsonObject? = null
        if (method == "subscriber") {
            val s = Store.subscriberAccounts(account).firstOrNull { it.str("subscriberId") == r.str("subscriberId") && it.str("companyId") == company.str("id") }
                ?: throw Fail(400, 4215)
            val rules = s.obj("rules")
            if (rules?.get("isToAddressRequired")?.asBoolean == true && r.obj("destinationAddress") == null) throw Fail(400, 4215)
            if (rules?.get("isAuthorizationCodeRequired")?.asBoolean == true && r.obj("subscriberConfig")?.str("authorizationCode").isNullOrBlank()) throw Fail(400, 4215)
            if (s.str("password") != r.str("subscriberPassword")) throw Fail(400, 4215)
            subscriber = s
        }
        if (company.get("isDestinationMandatory").asBoolean && r.obj("destinationAddress") == null) throw Fail(400, 4220)
        // the app sends the passengers with a fixed price only
        if (zone.obj("zoneConfig")!!.get("isPassengersMandatory").asBoolean && r.str("agreedPriceType") != null && r.num("numberOfPassengers") == null)
            throw Fail(400, 4223)
        if (!scheduled && company.get("denySimultaneousTrips").asBoolean &&
            Store.trips.values.any { it.str("userId") == account.id && status(it) in IN_PROGRESS }) throw Fail(409, 4225)
        val now = System.currentTimeMillis()
        val date = if (scheduled) (r.num("bookingDate")?.toLong() ?: throw Fail(400, 4203)).also { checkBookingDate(it) } else now
        var price: Double? = null
        if (r.str("agreedPriceType") != null) {
            val route = routes[r.num("routeId")?.toInt()]
            if (route == null || route.first != account.id || route.second != company.str("id")) throw Fail(400, 4000)
            price = route.third
        } else r.obj("destinationAddress")?.let { price = Store.fare(company, pickup, it).second }
        val promo = r.str("promoId")?.let { id ->
            if (method != "creditCard") throw Fail(400, 4206)
            company.getAsJsonArray("promos").map { it.asJsonObject }.firstOrNull { it.str("id") == id } ?: throw Fail(400, 4207)
        }

        val id = Store.nextId("t")
        val trip = r.copy()
        trip.addProperty("id", id)
        trip.addProperty("userId", account.id)
        trip.addProperty("companyId", company.str("id"))
        trip.addProperty("bookingType", if (scheduled) 1 else 0)
        trip.addProperty("bookingDate", date)
        trip.addProperty("pickupDate", date)
        trip.addProperty("status", if (scheduled) SCHEDULED else 100)
        trip.addProperty("isAgreedPrice", price != null && r.str("agreedPriceType") != null)
        trip.addProperty("price", price)
        trip.addProperty("paid", false)
        trip.addProperty("currency", company.str("currency"))
        trip.addProperty("currencyIso", company.str("currencyIso"))
        trip.addProperty("paymentTime", if (r.str("agreedPriceType") != null)
            zone.obj("zoneConfig")!!.getAsJsonArray("paymentMethods").map { it.asJsonObject }.firstOrNull { it.str("code") == method }
                ?.getAsJsonArray("agreedPriceTypes")?.map { it.asJsonObject }?.firstOrNull { it.str("name") == r.str("agreedPriceType") }?.str("paymentTime")
        else null)
        if (trip.get("remarks")?.isJsonNull != false) trip.addProperty("remarks", "")
        if (trip.get("vehiclePreferences")?.isJsonNull != false) trip.add("vehiclePreferences", com.google.gson.JsonArray())
        trip.add("resources", com.google.gson.JsonArray())
        // TripDetails.subscriberConfig is the subscriber account the trip was booked on
        subscriber?.let { trip.add("tripSubscriberConfig", r.get("subscriberConfig")); trip.add("subscriberConfig", it) }
        promo?.let { addResource(trip, "promo", it); trip.addProperty("discountType", it.str("discountType")); trip.addProperty("discountValue", it.num("discountValue")) }
        Store.trips[id] = trip

        // booked first: a taxi on the fly's screen opens tracking on this push, and tracking shows a failed pre-assignment
        Pushes.queue(account.id, "tripBooked", true, "tripId" to id, "bookingType" to (if (scheduled) "1" else "0"), "trip" to public(trip))
        val vehicleId = r.str("vehicleIDToPreAssign")
        if (vehicleId != null) {
            // the id or the taxi number that the client reads off the taxi (taxi on the fly)
            val v = Store.vehicles.values.firstOrNull { it.str("companyId") == company.str("id") && (it.str("id") == vehicleId || it.str("taxiNumber") == vehicleId) }
            trip.addProperty("preAssignedVehicleId", v?.str("id"))
            val error = if (v == null) 4226 else if (v.get("busy").asBoolean) 4227 else null
            if (error != null) {
                trip.addProperty("status", -2)
                Pushes.queue(account.id, "tripBooked", false, "tripId" to id, "errorCode" to error.toString())
                return id
            }
        }
        if (vehicleId != null) Dispatcher.advance(id)
        return id
    }

    /** The cancellation fee of an agreed-price trip once a taxi is on its way (CurrentPolicy), else null. */
    private fun fee(trip: JsonObject): JsonObject? {
        if (trip.get("isAgreedPrice")?.asBoolean != true) return null
        val company = Store.company(trip.str("companyId"))!!
        // nothing to pay before a driver is assigned
        val amount = if (status(trip) < 200) 0.0 else company.obj("tariff")!!.num("cancellationFee")!!
        return json("amount" to Store.money(amount), "currency" to company.str("currency"),
            "currencyIso" to company.str("currencyIso"), "expiryDate" to System.currentTimeMillis() + 60_000)
    }

    private fun addResource(trip: JsonObject, type: String, data: JsonObject) {
        trip.getAsJsonArray("resources").add(json("resource_type" to type, "resource_id" to (data.str("id") ?: data.str("code")),
            "relation_data" to json("id" to (data.str("id") ?: data.str("code")), "code" to data.str("code"), "name" to (data.str("name") ?: data.str("code")),
                "discountType" to data.str("discountType"), "discountValue" to data.num("discountValue")?.toInt())))
    }

    private fun applyDiscount(trip: JsonObject, type: String, value: Double) {
        trip.addProperty("discountType", type)
        trip.addProperty("discountValue", value)
        trip.num("price")?.let { price ->
            val final = if (type == "percentage") price * (100 - value) / 100 else price - value
            trip.addProperty("originalPrice", price)
            trip.addProperty("finalPrice", Store.round2(maxOf(0.0, final)))
        }
    }

    /** The fare when the driver ends the trip: the agreed price, or the taximeter on the ridden distance; then the discount. */
    fun finish(trip: JsonObject) {
        val company = Store.company(trip.str("companyId"))!!
        val (km, fare, minutes) = Store.fare(company, trip.obj("pickupAddress"), trip.obj("destinationAddress") ?: trip.obj("pickupAddress"))
        if (trip.get("isAgreedPrice")?.asBoolean != true) trip.addProperty("price", fare)
        trip.addProperty("distance", km.toString())
        trip.addProperty("timeInSeconds", (minutes * 60).toString())
        trip.addProperty("finalPrice", trip.num("price"))
        trip.addProperty("originalPrice", trip.num("price"))
        if (trip.str("discountType") != null) applyDiscount(trip, trip.str("discountType")!!, trip.num("discountValue")!!)
        if (trip.str("paymentMethod") !in setOf("creditCard", "payPal")) trip.addProperty("paid", true)
    }

    /** TripDetails / Trip as the app reads them: the stored trip with its company and vehicle data. */
    fun public(trip: JsonObject): JsonObject = trip.copy().apply {
        val company = Store.company(trip.str("companyId"))!!
        add("tripCompany", json("id" to company.str("id"), "name" to company.str("name"), "dispatcherName" to "stand-in dispatcher",
            "contactPersonEmail" to company.str("contactPersonEmail"), "timezone" to company.str("timezone"),
            "taxRatePercentage" to company.num("taxRatePercentage")?.toInt(), "companyData" to company.obj("companyData"),
            "canIssueInvoicing" to company.get("canIssueInvoicing").asBoolean,
            "sendTaxProfileDataToDispatcher" to company.get("sendTaxProfileDataToDispatcher").asBoolean))
        add("company", get("tripCompany"))
        Store.vehicles[trip.str("vehicleId")]?.let { addProperty("eta", eta(trip, it)) }
        remove("userId")
    }

    private fun eta(trip: JsonObject, v: JsonObject): String {
        val pickup = trip.obj("pickupAddress")
        val km = Store.distanceKm(v.num("lat")!!, v.num("lng")!!, Store.lat(pickup), Store.lng(pickup)) * 1.3
        // the arrival time (epoch ms), as TripUtils.getArrivalDuration reads it
        return (System.currentTimeMillis() + (km / Store.company(trip.str("companyId"))!!.obj("tariff")!!.num("speedKmh")!! * 3_600_000).toLong()).toString()
    }

    /** TrackingInfo of a status push */
    fun trackingInfo(trip: JsonObject): JsonObject {
        val v = Store.vehicles[trip.str("vehicleId")]
        return json("tripId" to trip.str("id"), "paid" to trip.get("paid")?.asBoolean, "status" to status(trip).toString(),
            "eta" to v?.let { eta(trip, it) }, "latitude" to v?.str("lat"), "longitude" to v?.str("lng"),
            "finalPrice" to trip.num("finalPrice")?.let { Store.money(it) }, "isAgreedPrice" to trip.get("isAgreedPrice")?.asBoolean,
            "currencySymbol" to (trip.str("currency") ?: ""), "currencyIso" to (trip.str("currencyIso") ?: ""),
            "discountType" to trip.str("discountType"), "discountValue" to trip.str("discountValue"),
            "originalPrice" to trip.num("originalPrice")?.let { Store.money(it) },
            "taxiData" to v?.let { taxiData(it, trip) }, "paymentMethod" to trip.str("paymentMethod"),
            "pickupAddress" to trip.obj("pickupAddress"), "destinationAddress" to trip.obj("destinationAddress"))
    }

    /** TaxiData of a vehicle (the radar and tracking pushes), with the Vehicle keys too (id, description, status, lat, long, date). */
    fun taxiData(v: JsonObject, trip: JsonObject? = null) = json("taxiDriverName" to v.str("driverName"),
        "vehicleDescription" to v.str("description"), "vehiclePlateNumber" to v.str("plateNumber"), "taxiNumber" to v.str("taxiNumber"),
        "eta" to trip?.let { eta(it, v) }, "distance" to null, "distanceUnit" to "km",
        "id" to v.str("id"), "description" to v.str("description"), "status" to if (v.get("busy").asBoolean) "busy" else "free",
        "lat" to v.num("lat"), "long" to v.num("lng"), "date" to System.currentTimeMillis())
}
