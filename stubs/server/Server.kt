// Stand-in for the app's REST backend (ApiManager.BASE_URL) and for the web map APIs (ApiManager.PLACES):
// one small HTTP server on this machine (the JDK's com.sun.net.httpserver and Gson) that keeps its data in
// memory (Store.kt) and computes each answer from the request. This file holds the plumbing: start/stop,
// routing, bearer-token check, request parsing and the JSON answers (ResponseEntity / BaseResponse with code).
package es.torsator.pidetaxi.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A failed call: the HTTP status and the `code` of the JSON body (utils/ErrorCode.kt), as the backend answers. */
class Fail(val status: Int, val code: Int, val extraData: Any? = null) : Exception("HTTP $status code $code")

/** One request as the handlers see it. */
class Call(val method: String, val params: Map<String, String>, val query: Map<String, String>,
           val headers: Map<String, String>, val body: JsonObject, val form: Map<String, String>) {
    /** the signed-in user of a route that needs a bearer token */
    lateinit var user: JsonObject
    val userId: String get() = user.str("id")!!

    fun q(name: String) = query[name] ?: form[name] ?: body.str(name)
    fun page() = (q("pageNumber") ?: "1").toInt()
}

private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: (Call) -> Any?)

object StubServer {
    val gson = GsonBuilder().serializeNulls().create()
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null

    /** Adds a route; `path` is relative to the host root, `{name}` segments become `Call.params`. */
    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), auth, handler)
    }

    /**
     * Starts the stand-in on the port that system property `pidetaxi.stub.port` names (0, the default: any free
     * port) and returns its base URL ("http://127.0.0.1:PORT/"), the value for `pidetaxi.baseUrl` and `pidetaxi.places`.
     */
    @Synchronized
    fun start(port: Int = System.getProperty("pidetaxi.stub.port", "0").toInt()): String {
        server?.let { return baseUrl() }
        if (routes.isEmpty()) Routes.install()
        Store.reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return baseUrl()
    }

    fun baseUrl() = "http://127.0.0.1:${server!!.address.port}/"

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer: Any? = try {
            val call = parse(ex)
            val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val (route, params) = match(ex.requestMethod, path) ?: throw Fail(404, 4004)
            val c = Call(call.method, params, call.query, call.headers, call.body, call.form)
            if (route.auth) c.user = Store.userForToken(c.headers["authorization"])
            route.handler(c)
        } catch (f: Fail) {
            status = f.status
            JsonObject().apply { addProperty("code", f.code); add("extraData", gson.toJsonTree(f.extraData)) }
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            JsonObject().apply { addProperty("code", 5000) }
        }
        val bytes = when (answer) {
            is Html -> answer.text
            else -> gson.toJson(answer ?: ok())
        }.toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is Html) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun match(method: String, path: List<String>): Pair<Route, Map<String, String>>? {
        for (r in routes) {
            if (r.method != method || r.parts.size != path.size) continue
            val params = HashMap<String, String>()
            if (r.parts.indices.all { i ->
                    val p = r.parts[i]
                    if (p.startsWith("{")) { params[p.trim('{', '}')] = path[i]; true } else p == path[i]
                }) return r to params
        }
        return null
    }

    private fun parse(ex: HttpExchange): Call {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        var body = JsonObject()
        var form = emptyMap<String, String>()
        if (text.trimStart().startsWith("{")) body = JsonParser().parse(text).asJsonObject
        else if (text.isNotBlank()) form = decodeForm(text)
        return Call(ex.requestMethod, emptyMap(), decodeForm(ex.requestURI.rawQuery ?: ""), headers, body, form)
    }

    private fun decodeForm(s: String) = s.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    /** Starts the stand-in on its own: `pidetaxi.stub.port` (default here 8080) chooses the port. */
    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(System.getProperty("pidetaxi.stub.port", "8080").toInt())
        println("Backend stand-in listening at $url (run the app with -Dpidetaxi.baseUrl=$url -Dpidetaxi.places=$url)")
    }
}

/** An HTML page (the web pages that the stand-in serves in place of PayPal's and the 3-D Secure challenge). */
class Html(val text: String)

/** BaseResponse: `{"code":200}` */
fun ok(): JsonObject = JsonObject().apply { addProperty("code", 200) }

/** ResponseEntity<T>: `{"code":200,"data":...}` */
fun entity(data: Any?): JsonObject = ok().apply { add("data", StubServer.gson.toJsonTree(data)) }

/** ListBaseResponse<List<T>> in a ResponseEntity, the page cut from `all` (pages of 10, the first is 1). */
fun page(all: List<Any>, pageNumber: Int, pageSize: Int = 10): JsonObject = entity(JsonObject().apply {
    addProperty("totalCount", all.size)
    addProperty("pageSize", pageSize)
    addProperty("pageNumber", pageNumber)
    add("result", StubServer.gson.toJsonTree(all.drop((pageNumber - 1) * pageSize).take(pageSize)))
})

fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.num(name: String): Double? = get(name)?.takeUnless { it.isJsonNull }?.asDouble
fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, StubServer.gson.toJsonTree(v)) } }
fun JsonObject.copy(): JsonObject = deepCopy()
