// Stand-in for the alerts service that the app calls, which can't be had here: a small HTTP server
// on this machine's loopback, its data loaded from stubs/server/alerts-data.json. Not the real service.
package alertsstub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class AlertsServer(dataFile: File = File("stubs/server/alerts-data.json")) : AutoCloseable {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val notifications: JsonArray = data.getAsJsonArray("notifications")
    private val codes: JsonObject = data.getAsJsonObject("pairingCodes")
    private val usedCodes = mutableSetOf<String>()
    private val readIds = mutableSetOf<Int>()
    private val secureLinks = mutableMapOf<String, JsonObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The pair requests that were accepted, as the phone sent them. */
    val pairedDevices = mutableListOf<JsonObject>()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    @Synchronized
    fun addNotification(notification: JsonObject) = notifications.add(notification)

    @Synchronized
    fun setVersion(versionCode: Int, minVersion: Int, forceUpdate: Boolean) {
        data.add("version", JsonObject().apply {
            addProperty("versionCode", versionCode)
            addProperty("minVersion", minVersion)
            addProperty("apkUrl", "files/eosystem-$versionCode.apk")
            addProperty("forceUpdate", forceUpdate)
        })
    }

    @Synchronized
    fun isRead(id: Int) = id in readIds

    override fun close() = http.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/').split('/')
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        when {
            path == listOf("api", "alerts", "pair") && exchange.requestMethod == "POST" -> {
                val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val code = request.get("token").asString.lowercase()
                val userId = codes.get(code)?.asInt ?: return exchange.send(404, "Eşleştirme kodu bulunamadı")
                if (!usedCodes.add(code)) {
                    return exchange.send(200, """{"success":false,"message":"Bu kod daha önce kullanıldı"}""")
                }
                pairedDevices.add(request)
                val user = data.getAsJsonArray("users").map { it.asJsonObject }
                    .first { it.get("userId").asInt == userId }
                exchange.send(200, user.deepCopy().apply { addProperty("success", true) }.toString())
            }
            path == listOf("api", "alerts", "notifications", "pending") -> {
                val clientId = query["ClientId"]?.toIntOrNull() ?: return exchange.send(400, "ClientId gerekli")
                exchange.send(200, JsonArray().apply { pending(clientId).forEach { add(it) } }.toString())
            }
            path.size == 5 && path.take(3) == listOf("api", "alerts", "notifications") && path[4] == "read" -> {
                val id = path[3].toIntOrNull() ?: return exchange.send(400, "Geçersiz bildirim")
                if (notifications.none { it.asJsonObject.get("id").asInt == id }) {
                    return exchange.send(404, "Bildirim bulunamadı")
                }
                readIds.add(id)
                exchange.send(200, "{}")
            }
            path == listOf("api", "alerts", "secure-url") -> {
                val clientId = query["clientId"]?.toIntOrNull() ?: -1
                val notification = notifications.map { it.asJsonObject }.firstOrNull {
                    it.get("id").asString == query["logId"] && it.get("clientId").asInt == clientId
                } ?: return exchange.send(404, "Bildirim bulunamadı")
                val key = UUID.randomUUID().toString()
                secureLinks[key] = notification
                exchange.send(200, JsonObject().apply { addProperty("url", "${url}secure/$key") }.toString())
            }
            path.size == 2 && path[0] == "secure" -> {
                val n = secureLinks[path[1]] ?: return exchange.send(404, "Bağlantı bulunamadı")
                exchange.send(200, "<html><body><h1>${n.get("title").asString}</h1>" +
                        "<p>${n.get("message").asString}</p></body></html>")
            }
            path == listOf("api", "app", "version") -> {
                val version = data.getAsJsonObject("version").deepCopy()
                version.addProperty("apkUrl", url + version.get("apkUrl").asString)
                exchange.send(200, version.toString())
            }
            path.size == 4 && path.take(3) == listOf("api", "alerts", "onay-list") ->
                exchange.send(200, (data.getAsJsonObject("approvers").get(path[3]) ?: JsonArray()).toString())
            else -> exchange.send(404, "Bulunamadı")
        }
    }

    private fun pending(clientId: Int) = notifications.map { it.asJsonObject }
        .filter { it.get("clientId").asInt == clientId && it.get("id").asInt !in readIds }

    private fun HttpExchange.send(status: Int, body: String) {
        val bytes = body.toByteArray()
        val type = when (body.firstOrNull()) {
            '<' -> "text/html"
            '{', '[' -> "application/json"
            else -> "text/plain"
        }
        responseHeaders.add("Content-Type", "$type; charset=utf-8")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}
