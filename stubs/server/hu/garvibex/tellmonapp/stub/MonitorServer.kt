/*
 * Stand-in for the monitoring server that field devices report to, which can't be had here. It
 * answers the app's two calls over HTTP on this machine's loopback:
 *   POST /mobileapp/getStatus     {"pin"}          the server's settings and its device count
 *   POST /mobileapp/getDeviceInfo {"hwId","pin"}   the device with that ID, with its channels
 * A call must carry the lower-case SHA-256 hex of the PIN the server was started with. Settings
 * and devices come from a JSON data file (see sample-data.json). A refusal is a JSON object
 * with an "error" text: 400 for a wrong PIN or a bad request, 404 for an unknown device.
 * Run: MonitorServerKt PORT PIN DATA_FILE (port 0 picks a free one).
 */
package hu.garvibex.tellmonapp.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class MonitorServer(port: Int, pin: String, dataFile: File) {

    private class Refusal(val code: Int, message: String) : Exception(message)

    private val pinHash = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val devices: JsonArray = data.getAsJsonArray("devices")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/mobileapp/getStatus") { exchange -> answer(exchange) { status() } }
        server.createContext("/mobileapp/getDeviceInfo") { exchange -> answer(exchange) { device(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun status(): JsonObject = data.deepCopy().apply {
        remove("devices")
        addProperty("devicesNr", devices.size())
    }

    private fun device(request: JsonObject): JsonObject {
        val id = request.get("hwId")?.takeUnless { it.isJsonNull }?.asString
        return devices.map { it.asJsonObject }.firstOrNull { it.get("deviceID").asString == id }
            ?: throw Refusal(404, "Unknown device: $id")
    }

    private fun answer(exchange: HttpExchange, reply: (JsonObject) -> JsonObject) {
        val (code, body) = try {
            if (exchange.requestMethod != "POST") throw Refusal(405, "Only POST is answered")
            val request = try {
                JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            } catch (e: RuntimeException) {
                throw Refusal(400, "The request is not a JSON object")
            }
            if (request.get("pin")?.takeUnless { it.isJsonNull }?.asString != pinHash) throw Refusal(400, "Wrong PIN")
            200 to reply(request)
        } catch (e: Refusal) {
            e.code to JsonObject().apply { addProperty("error", e.message) }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    require(args.size == 3) { "usage: MonitorServerKt PORT PIN DATA_FILE" }
    val server = MonitorServer(args[0].toInt(), args[1], File(args[2]))
    println("Monitoring server stand-in on 127.0.0.1:${server.port}")
    println("QR text that adds it: {\"ip\":\"127.0.0.1\",\"port\":${server.port}}")
}
