// Stand-in for the ads API behind BASE_API, an ad service that can't be had here: a small HTTP server on
// 127.0.0.1 that answers the two paths that the plugin calls from the request it gets, and prints each request.
// Run: mvn -q compile exec:java -Dexec.mainClass=adsapi.AdsServerKt -Dexec.args=PORT
package adsapi

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AdsServer(port: Int) {
	// Each request got, as {path, key, secret, body}.
	val requests = CopyOnWriteArrayList<JsonObject>()
	private val trackIds = ConcurrentHashMap.newKeySet<String>()
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
	val port: Int get() = server.address.port

	init {
		server.createContext("/adsapi/register/client") { exchange ->
			answer(exchange) { body ->
				// The track id is made from the hashed Android id that the device sent.
				val trackId = "track-" + body.get("hash_android_id").asString.take(12)
				trackIds.add(trackId)
				reply(200, JsonObject().apply { addProperty("track_id", trackId) })
			}
		}
		server.createContext("/adsapi/behavior/reporttracking") { exchange ->
			answer(exchange) { body ->
				if (body.get("track_id").asString in trackIds) reply(200, body) else reply(404, JsonPrimitive("unknown track_id"))
			}
		}
		server.start()
	}

	fun stop() = server.stop(0)

	private fun answer(exchange: HttpExchange, handle: (JsonObject) -> JsonObject) {
		val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
		val request = JsonObject().apply {
			addProperty("path", exchange.requestURI.path)
			addProperty("key", exchange.requestHeaders.getFirst("key"))
			addProperty("secret", exchange.requestHeaders.getFirst("secret"))
			add("body", body)
		}
		println("ads API got: $request")
		requests.add(request)
		val bytes = handle(body).toString().toByteArray()
		exchange.responseHeaders.set("Content-Type", "application/json")
		exchange.sendResponseHeaders(200, bytes.size.toLong())
		exchange.responseBody.use { it.write(bytes) }
	}

	private fun reply(code: Int, data: JsonElement) = JsonObject().apply {
		addProperty("code", code)
		add("data", data)
	}
}

fun main(args: Array<String>) {
	val server = AdsServer(args.firstOrNull()?.toInt() ?: 8099)
	println("ads API stand-in on http://127.0.0.1:${server.port}")
}
