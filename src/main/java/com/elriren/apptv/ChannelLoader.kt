/*
 * Fetches a user's channel list as JSON over HTTP on the IO dispatcher and turns each entry into a
 * TVChannel whose logo URLs sit under the server's img path. A 200 body that parses is written to
 * a per-user cache file. Any other status, or any failure, reads that cache instead. A 404 deletes
 * the cache and reaches the caller as FileNotFoundException. The network and cache paths share one
 * parser, so both give the same list shape.
 */
package com.elriren.apptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

object ChannelLoader {

    suspend fun loadChannels(context: Context, username: String, userId: Int) = withContext(Dispatchers.IO) {
        val fileName = "${username}_${userId}_channels.json"
        // The server base comes from the apptv.portal.server system property, with a built-in
        // default. The file name joins username and userId, so both must match the server's export
        // name.
        val urlString = "${System.getProperty("apptv.portal.server", "https://stream-portal.example")}/exports/$fileName"
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        // Each user has a cache file of their own, so the fallback never serves another user's list.
        val cacheFile = File(context.cacheDir, "channels_cache_$userId.json")
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Reading responseCode sends the request, so an unreachable server throws here and
            // ends up in the generic catch, which reads the cache.
            when (conn.responseCode) {
                200 -> {
                    val jsonText = conn.inputStream.bufferedReader().use { it.readText() }
                    // The text is cached only once it parses, so a broken body falls back to the
                    // cached list and leaves it in place.
                    val parsed = parseChannels(jsonText)
                    cacheFile.writeText(jsonText)
                    return@withContext parsed
                }
                404 -> {
                    cacheFile.delete()
                    throw FileNotFoundException("Channel list not found on server (404)")
                }
                else -> return@withContext loadCachedChannels(cacheFile)
            }
        } catch (e: FileNotFoundException) {
            // FileNotFoundException is caught before the generic Exception and rethrown, so the
            // 404 signal reaches the caller instead of becoming a cache read.
            throw e
        } catch (e: Exception) {
            return@withContext loadCachedChannels(cacheFile)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A missing or unreadable cache both give an empty list, so callers cannot tell no cache apart
     * from no channels.
     */
    private fun loadCachedChannels(file: File): List<TVChannel> {
        return if (file.exists()) {
            try {
                val jsonText = file.readText()
                parseChannels(jsonText)
            } catch (e: Exception) {
                emptyList()
            }
        } else emptyList()
    }

    /**
     * Malformed JSON throws, so no partial list is returned.
     */
    private fun parseChannels(jsonText: String): List<TVChannel> {
        val result = ArrayList<TVChannel>()
        val baseLogoPath = "${System.getProperty("apptv.portal.server", "https://stream-portal.example")}/img"
        val array = JSONArray(jsonText)
        for (i in 0 until array.length()) {
            val obj: JSONObject = array.getJSONObject(i)
            val name = obj.optString("name", "Unbekannt")
            val url = obj.optString("url", "")
            val logoFile = obj.optString("logoResId", "")
            val listLogoFile = obj.optString("listLogoResId", "")
            // An empty or absent file name gives a null URL rather than a bare directory path.
            val logoUrl = if (logoFile.isNotEmpty()) "$baseLogoPath/$logoFile" else null
            val listLogoUrl = if (listLogoFile.isNotEmpty()) "$baseLogoPath/$listLogoFile" else null
            val channel = TVChannel(
                name = name,
                url = url,
                logoUrl = logoUrl,
                listLogoUrl = listLogoUrl
            )
            result.add(channel)
        }
        return result
    }
}
