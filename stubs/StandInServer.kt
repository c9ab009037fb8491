// Stand-in for the servers that can't be had here (README): the sign-in API (token login and check),
// the login API, the channel portal (channel lists and logos), the EPG and now-playing host and the
// channels' streams. One HTTP server on 127.0.0.1 doing their work from a data folder:
// accounts.json ([{"id", "username", "password"}]) for logins, every other file served by its path.
package com.elriren.apptv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class StandInServer(private val data: File, port: Int = 0) {
    private val tokens = Collections.synchronizedSet(mutableSetOf<String>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    send(it, 500, "Serverfehler: $e".toByteArray())
                }
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST" && path == "/api.php") {
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val answer = if (exchange.requestURI.query == "action=login") {
                login(request.optString("username"), request.optString("password"))
            } else {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                JSONObject().put("valid", request.optString("action") == "check_token" && token in tokens)
            }
            // Always 200: the app reads the body, and HttpURLConnection throws on 4xx.
            send(exchange, 200, answer.toString().toByteArray())
            return
        }
        val file = File(data, path.removePrefix("/"))
        if (file.exists()) send(exchange, 200, file.readBytes()) else send(exchange, 404, "Nicht gefunden".toByteArray())
    }

    private fun login(username: String, password: String): JSONObject {
        val accounts = JSONArray(File(data, "accounts.json").readText())
        for (i in 0 until accounts.length()) {
            val account = accounts.getJSONObject(i)
            if (account.getString("username") == username && account.getString("password") == password) {
                val token = UUID.randomUUID().toString()
                tokens += token
                return JSONObject().put("success", true).put("token", token)
                    .put("id", account.getInt("id")).put("username", username)
            }
        }
        return JSONObject().put("success", false).put("error", "Benutzername oder Passwort falsch")
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }
}
