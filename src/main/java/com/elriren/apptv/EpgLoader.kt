/*
 * Downloads an XML programme guide over HTTP and streams it through an XmlPullParser into
 * EpgProgramme records. getCurrentProgrammes then reduces those records to the programme airing
 * now on each channel. Numeric channel ids listed in channelIdMap are replaced by display names,
 * so the keys match the channel names used for lookup. Unknown ids pass through unchanged.
 * downloadEpgXml yields the raw stream or null, and loadEpgFromServer reads and closes it.
 */
package com.elriren.apptv

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val channelIdMap = mapOf(
    "76674" to "ARD",
    "76627" to "ZDF",
    "76739" to "ZDF Neo",
    "76718" to "ZDF Info",
    "76682" to "3Sat",
    "76641" to "Arte",
    "76649" to "PHOENIX",
    "76738" to "ARD ONE",
    "76712" to "BR",
    "76693" to "SWR",
    "76684" to "WDR",
    "76748" to "NDR",
    "76730" to "MDR",
    "76648" to "HR",
    "76751" to "RBB",
    // Schweizer Sender:
    "76"    to "SRF 1 HD",
    "77"   to "SRF 2 HD",
    "78"    to "RSI La 1 HD",
    "79"    to "RSI La 2 HD",
    "80"    to "ElrirenTV HD",
    "81"    to "SESIN24 RADIO"
)

object EpgLoader {

    // Guide times are parsed as fourteen digits, a space and a numeric zone offset, and the offset
    // fixes the instant.
    private val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.getDefault())

    // EPG-Datei streaming vom Server holen
    fun downloadEpgXml(urlString: String): InputStream? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.connect()
            // Any status other than 200 yields null, which loadEpgFromServer turns into an empty
            // list.
            if (connection.responseCode == 200) {
                connection.inputStream
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Nutzt InputStream direkt, per XmlPullParser streaming (speicherschonend)
    fun loadEpgFromServer(url: String): List<EpgProgramme> {
        val epgList = mutableListOf<EpgProgramme>()
        val inputStream = downloadEpgXml(url) ?: return epgList

        val parser: XmlPullParser = Xml.newPullParser()
        parser.setInput(inputStream, null)

        var eventType = parser.eventType
        var currentChannel = ""
        var start: Date? = null
        var stop: Date? = null
        var title = ""
        var desc = ""

        var currentTag = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // currentTag holds the most recently opened element, so TEXT events know
                    // whether they belong to title or desc.
                    currentTag = parser.name
                    if (currentTag == "programme") {
                        val rawChannelId = parser.getAttributeValue(null, "channel")
                        currentChannel = channelIdMap[rawChannelId] ?: rawChannelId
                        val startStr = parser.getAttributeValue(null, "start")
                        val stopStr = parser.getAttributeValue(null, "stop")
                        start = sdf.parse(startStr)
                        stop = sdf.parse(stopStr)
                        // title and desc are reset for each programme because TEXT appends to
                        // them, so without this a programme would carry over the previous one's
                        // text.
                        title = ""
                        desc = ""
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text.trim()
                    if (text.isNotEmpty()) {
                        when (currentTag) {
                            "title" -> title += text
                            "desc" -> desc += text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme" && start != null && stop != null) {
                        epgList.add(EpgProgramme(currentChannel, start, stop, title, desc))
                    }
                    // currentTag is cleared on every end tag, so text after a closing title or
                    // desc tag is not appended to it.
                    currentTag = ""
                }
            }
            eventType = parser.next()
        }
        inputStream.close()
        return epgList
    }

    // Keeps programmes that start strictly before now and stop strictly after it. When several
    // overlap on one channel, the first in list order wins. For example, ARD entries for
    // 19:00–20:00 and 19:30–20:15, checked at 19:45, both match, and the 19:00 entry is returned.
    fun getCurrentProgrammes(epgList: List<EpgProgramme>): Map<String, EpgProgramme> {
        val now = Date()
        return epgList
            .filter { it.start.before(now) && it.stop.after(now) }
            .groupBy { it.channel }
            .mapValues { it.value.first() }
    }
}
