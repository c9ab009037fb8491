/*
 * Holds one guide entry: the mapped or raw channel, its times, title and description.
 */
package com.elriren.apptv

import java.util.Date

data class EpgProgramme(
    val channel: String,
    val start: Date,
    val stop: Date,
    val title: String,
    val desc: String
)
