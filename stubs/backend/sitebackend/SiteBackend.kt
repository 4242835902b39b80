// Stand-in for the site's backend (no registry serves it), on the JDK's HTTP server on loopback:
// the config files with the Country header, the splash images, and the /cashmarket/api calls of the
// app's Api (log-in against the accounts, Bearer tokens it issued, the biometric flag). Its data is
// in stubs/backend/data.
package sitebackend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SiteBackend(private val dataDir: File = File("stubs/backend/data")) {
    val config: JsonObject = read("app-lite.json")
    val gameLauncher: JsonObject = read("launch-game-url.json")
    private val site = read("site.json")
    var country: String = site["country"].asString
    val accounts: JsonObject = site["accounts"].asJsonObject
    private val tokens = ConcurrentHashMap<String, String>()
    private lateinit var server: HttpServer

    val url: String
        get() = "http://localhost:${server.address.port}"

    /**
     * Sends the config's splash host (AppConfig puts the splash paths behind it) to this server.
     */
    val siteHostClient: OkHttpClient
        get() = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val target = request.url.newBuilder().scheme("http").host("localhost").port(server.address.port).build()
            chain.proceed(request.newBuilder().url(target).build())
        }.build()

    fun start(port: Int = 0): SiteBackend {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun read(name: String) = JsonParser.parseString(File(dataDir, name).readText()).asJsonObject

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val member = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val account = member?.let { accounts[it].asJsonObject }
        when {
            path == "/public/html/app-lite.json" -> {
                exchange.responseHeaders.add("Country", country)
                send(exchange, 200, config.toString())
            }
            path == "/public/html/settings/launch-game-url.json" -> send(exchange, 200, gameLauncher.toString())
            path == "/cashmarket/api/public/portal-authenticate-simplify" -> login(exchange)
            path.startsWith("/cashmarket/api/member/") && account == null -> send(exchange, 401, "{\"message\":\"invalid token\"}")
            path == "/cashmarket/api/member/member-account" -> send(exchange, 200, JsonObject().apply {
                addProperty("bioEnabled", account!!["bioEnabled"].asString)
                addProperty("currency", account["currency"].asString)
            }.toString())
            path == "/cashmarket/api/member/bio-enabled" && exchange.requestMethod == "POST" -> {
                val flag = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["bioEnabled"]
                account!!.addProperty("bioEnabled", flag.asString)
                send(exchange, 200, "")
            }
            path == "/cashmarket/api/member/bio-enabled" -> send(exchange, 200, account!!["bioEnabled"].asString, "text/plain")
            path.startsWith("/images/") && File(dataDir, path).isFile ->
                send(exchange, 200, File(dataDir, path).readBytes(), "image/png")
            else -> send(exchange, 404, "{}")
        }
    }

    private fun login(exchange: HttpExchange) {
        val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val username = body["username"]?.asString
        val account = username?.let { accounts[it] }?.asJsonObject
        if (account == null || account["password"].asString != body["password"]?.asString) {
            send(exchange, 401, "{\"message\":\"wrong username or password\"}")
            return
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = username
        send(exchange, 200, JsonObject().apply {
            addProperty("idToken", token)
            addProperty("usrpwd", "")
        }.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") =
        send(exchange, status, body.toByteArray(), type)

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
