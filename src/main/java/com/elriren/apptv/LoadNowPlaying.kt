/*
 * Downloads an HTML page and extracts the current show, next show and start time by regex,
 * returning them in that order.
 */
package com.elriren.apptv

import java.net.URL

/**
 * Lädt AKTUELL, NÄCHSTES und UHR (Reihenfolge!) von einer PHP-Seite.
 */
fun loadNowPlayingFromPhp(url: String): Triple<String, String, String> {
    // These defaults are returned for any field not found, or for all three if the download
    // throws.
    var current = " "
    var next = "Unbekannt"
    var uhr = " "
    try {
        val html = URL(url).readText()
        // Aktuell
        Regex("<b>Aktuell:</b>\\s*(.*?)<br>").find(html)?.groupValues?.get(1)?.trim()?.let { current = it }
        // Als Nächstes
        Regex("<b>Als N\u00e4chstes:</b>\\s*(.*?)<").find(html)?.groupValues?.get(1)?.trim()?.let { next = it }
        // Uhr
        Regex("<b>Start:</b>\\s*(.*?)<").find(html)?.groupValues?.get(1)?.trim()?.let { uhr = it }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return Triple(current, next, uhr)
}
