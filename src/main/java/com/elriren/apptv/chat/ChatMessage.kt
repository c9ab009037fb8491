package com.elriren.apptv.chat

/**
 * Datenklasse für Chatnachrichten.
 */

data class ChatMessage(
    val id: Int,
    val user: String,
    val userId: Int,
    val message: String,
    val timestamp: String,
    val recipient: Int? = null // optionaler Empfänger
)
