/*
 * Runs the server conversations: login with a stored or refused token, empty fields, stored-token
 * checks, and loading channel lists with a per-user cache. It also covers what a broken body, a
 * server error, a 404 or an empty list leads to, and direct calls to TokenHelper and
 * VolleySingleton. Each test prepares data and preferences before start(), then awaits the app's
 * background replies.
 */
package com.elriren.apptv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.elriren.apptv.chat.VolleySingleton
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ServerJobsTest : AppTest() {
    private fun loginDialog(): MainActivity {
        // Terms are accepted but no token is stored, so starting shows the login dialog.
        prefs().edit().putBoolean("terms_accepted", true).commit()
        return start().also { assertEquals("Anmeldung erforderlich", dialogTitle()) }
    }

    @Test
    fun loginStoresTokenAndPlaysTheFirstChannel() {
        channels("ARD", "ZDF")
        val activity = loginDialog()
        login("anna", "geheim")
        await { activity.playingUrl() == stream("ARD") }
        // The stored token is one the server issued, so the server's check accepts it.
        assertTrue(TokenHelper.isTokenValid(prefs().getString("auth_token", null)!!))
        assertEquals("anna", prefs().getString("username", null))
        assertEquals(7, prefs().getInt("user_id", -1))
    }

    @Test
    fun refusedLoginShowsTheServersErrorAndStoresNothing() {
        loginDialog()
        login("anna", "falsch")
        // The server answers 200 with success false, and the app shows its error text as a toast.
        await { ShadowToast.getTextOfLatestToast() == "Benutzername oder Passwort falsch" }
        assertFalse(prefs().contains("auth_token"))
    }

    @Test
    fun emptyFieldAsksForBothWithoutARequest() {
        loginDialog()
        login("anna", "")
        // The sleep gives any request thread time to run; still only one toast appears, which
        // means no request reply arrived.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Bitte E-Mail und Passwort eingeben", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun validStoredTokenLoadsChannelsWithoutLogin() {
        playing("ARD", "ZDF")
        assertNull(dialog())
    }

    @Test
    fun unknownStoredTokenIsDroppedAndLoginShown() {
        // The server does not know this token, so the check says invalid; the token is dropped and
        // login is asked for.
        prefs().edit().putBoolean("terms_accepted", true).putString("auth_token", "unbekannt").commit()
        start()
        await { dialogTitle() == "Anmeldung erforderlich" }
        assertFalse(prefs().contains("auth_token"))
    }

    @Test
    fun channelListIsCachedPerUserAndTheCacheServesABrokenBodyOrAServerError() {
        playing("ARD", "ZDF")
        val list = File(folder.root, "exports/anna_7_channels.json")
        // Cutting nine characters off the end leaves JSON that cannot be parsed, yet the earlier
        // cached list of two channels is still used.
        list.writeText(list.readText().dropLast(9))
        var activity = start()
        await { activity.playingUrl() == stream("ARD") && activity.list().adapter.count == 2 }
        list.delete()
        list.mkdir() // the stand-in cannot read a folder: 500
        activity = start()
        await { activity.playingUrl() == stream("ARD") && activity.list().adapter.count == 2 }
        // Ben has no cache and his list gives 500, so only the toast is left.
        prefs().edit().putString("username", "ben").putInt("user_id", 8).commit()
        File(folder.root, "exports/ben_8_channels.json").mkdir()
        start()
        await { ShadowToast.getTextOfLatestToast() == "Keine Sender gefunden oder offline" }
    }

    @Test
    fun missingListClearsUserDataAndLeadsBackToTheTerms() {
        playing("ARD")
        File(folder.root, "exports/anna_7_channels.json").delete()
        start()
        await { dialogTitle() == "Anmeldung nicht möglich" }
        // A 404 for the list clears every preference and deletes the cache for user id 7.
        assertEquals(0, prefs().all.size)
        assertFalse(File(RuntimeEnvironment.getApplication().cacheDir, "channels_cache_7.json").exists())
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Nutzungsbedingungen", dialogTitle())
    }

    @Test
    fun emptyListSaysNoChannelsFound() {
        channels()
        loggedIn()
        val activity = start()
        await { ShadowToast.getTextOfLatestToast() == "Keine Sender gefunden oder offline" }
        // Keys and a swipe with no channels must not fail, and the EPG overlay still opens.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.touch(300f, 0f)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.epgOverlay).visibility)
    }

    @Test
    fun publicCallsReachTheServer() {
        val token = TokenHelper.fetchServerToken("anna", "geheim")
        assertTrue(TokenHelper.isTokenValid(token!!))
        assertNull(TokenHelper.fetchServerToken("anna", "falsch"))
        write("hallo.txt", "Hallo")
        var answer: String? = null
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication())
            .addToRequestQueue(StringRequest(Request.Method.GET, "${server.url}/hallo.txt", { answer = it }, { answer = it.toString() }))
        await { answer == "Hallo" }
    }
}
