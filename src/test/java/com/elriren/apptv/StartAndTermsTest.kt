/*
 * Covers the first start without stored consent: the player and the hidden list exist at once,
 * with the terms dialog on top. Accepting the terms leads to login, and quitting finishes the
 * activity.
 */
package com.elriren.apptv

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndTermsTest : AppTest() {
    @Test
    fun startShowsPlayerPlaceholderChannelHiddenListAndTerms() {
        val activity = start()
        assertNotNull(activity.findViewById<PlayerView>(R.id.playerView).player)
        assertEquals(View.GONE, activity.list().visibility)
        // Before any login, the list holds a single placeholder channel with an empty name.
        assertEquals(1, activity.list().adapter.count)
        assertEquals("", (activity.list().adapter.getItem(0) as TVChannel).name)
        assertEquals("Nutzungsbedingungen", dialogTitle())
    }

    @Test
    fun acceptingTermsStoresThemAndOpensLogin() {
        start()
        // The positive button accepts the terms, stores terms_accepted and opens login.
        click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs().getBoolean("terms_accepted", false))
        assertEquals("Anmeldung erforderlich", dialogTitle())
    }

    @Test
    fun quittingTermsClosesTheApp() {
        val activity = start()
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
