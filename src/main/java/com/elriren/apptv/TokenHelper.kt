/*
 * Talks to a JSON API at a base address taken from the apptv.media.server system property, or a
 * default host. Login posts username and password and returns the server's token; the check posts
 * a check_token action with the token as a Bearer header and reads a valid flag. Any exception
 * yields a neutral false or null instead of throwing.
 */
package com.elriren.apptv

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object TokenHelper {

    // Prüft, ob ein Token noch gültig ist
    fun isTokenValid(token: String): Boolean {
        return try {
            val url = URL(System.getProperty("apptv.media.server", "https://media-service.example") + "/api.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.doOutput = true

            val json = """{"action":"check_token"}"""
            conn.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(json) }

            // Reading inputStream sends the request and throws for HTTP error statuses, so such
            // replies make the method return false.
            val result = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()

            // A missing valid key or a non-boolean value yields false.
            JSONObject(result).optBoolean("valid", false)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Holt per Login ein Token vom Server
    fun fetchServerToken(username: String, password: String): String? {
        return try {
            val url = URL(System.getProperty("apptv.media.server", "https://media-service.example") + "/api.php?action=login")
            val conn = url.openConnection() as HttpURLConnection
            // The same timeouts as in isTokenValid, so a stalled server cannot block the caller.
            conn.requestMethod = "POST"
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true

            val body = JSONObject().apply {
                put("username", username)
                put("password", password)
            }.toString()

            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val result = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()

            // Returns null when the response has no token field; unparsable JSON ends in the catch
            // below.
            JSONObject(result).optString("token", null)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
