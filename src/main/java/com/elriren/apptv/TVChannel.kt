package com.elriren.apptv

/**
 * Zero ids and null URLs are the defaults for unset logos.
 */
data class TVChannel(
    val name: String,
    val url: String,
    val logoResId: Int = 0, // Für lokale Varianten
    val listLogoResId: Int = 0,
    val logoUrl: String? = null, // Für Netzwerk-Variante
    val listLogoUrl: String? = null // optional für Listenlogo
)
