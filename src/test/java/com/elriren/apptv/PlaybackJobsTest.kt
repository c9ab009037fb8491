/*
 * Drives MainActivity once a channel plays: overlays and their hide delays, the channel list and
 * its rows, zapping by keys and swipes, the EPG overlay, the burn-in shift of the bar, help
 * dialogs and release on pause. Timings are checked by moving the main looper's clock with idle.
 * Row contents are read by asking the adapter for fresh views.
 */
package com.elriren.apptv

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackJobsTest : AppTest() {
    /**
     * A null convertView makes the adapter build a new row from its current data, independent of
     * what is on screen.
     */
    private fun MainActivity.row(position: Int) = list().adapter.getView(position, null, list())

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun playingStartsTheStreamShowsTheOverlayAndTheBarOnlyOnBeispielTv() {
        val activity = playing("ARD", "BeispielTV HD")
        assertTrue(activity.findViewById<PlayerView>(R.id.playerView).player!!.playWhenReady)
        assertEquals("ARD", activity.text(R.id.channelName))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.nowPlayingOverlay))
        // Visible 3 s after playback started and gone 1.5 s later, so the hide delay lies between
        // the two.
        idle(3000)
        assertEquals(View.VISIBLE, activity.visibility(R.id.channelOverlay))
        idle(1500)
        assertEquals(View.GONE, activity.visibility(R.id.channelOverlay))
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(stream("BeispielTV HD"), activity.playingUrl())
        assertEquals(View.VISIBLE, activity.visibility(R.id.channelOverlay))
        // The now-playing bar stayed INVISIBLE on ARD and shows only on BeispielTV HD.
        assertEquals(View.VISIBLE, activity.visibility(R.id.nowPlayingOverlay))
    }

    @Test
    fun channelListShowsProgrammesAndPlaysTheChosenRow() {
        epg(programme("76674", "Tagesschau", -30, 15))
        val activity = playing("ARD", "ZDF")
        val programme = activity.getString(R.string.epg_item_format, hhmm(-30), hhmm(15), "Tagesschau")
        // The EPG arrives from a background load, so the row text is awaited.
        await { activity.row(0).text(R.id.itemEpg) == programme }
        activity.touch(0f, 0f)
        assertEquals(View.VISIBLE, activity.list().visibility)
        // The list is 30 % of the display width; for example, 1080 px gives 324.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.3).toInt(), activity.list().layoutParams.width)
        assertEquals("ZDF", activity.row(1).text(R.id.itemName))
        assertEquals(activity.getString(R.string.no_epg_info), activity.row(1).text(R.id.itemEpg))
        activity.list().performItemClick(activity.row(1), 1, 1)
        idle(400)
        assertEquals(stream("ZDF"), activity.playingUrl())
        assertEquals(View.GONE, activity.list().visibility)
        activity.touch(0f, 0f)
        // With the list open, BACK only hides the list and does not finish the activity.
        activity.key(KeyEvent.KEYCODE_BACK)
        idle(400)
        assertEquals(View.GONE, activity.list().visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun reusedRowKeepsItsOwnLogoWhenTheEarlierChannelsLogoArrives() {
        // Copies the logo into the test folder so the server serves it at /img/ard.png.
        File("stubs/data/img/ard.png").copyTo(File(folder.root, "img/ard.png"))
        val activity = start()
        val adapter = ChannelAdapter(activity, listOf(TVChannel("ARD", "", listLogoUrl = "${server.url}/img/ard.png"),
            TVChannel("ZDF", "")), emptyMap())
        val logo = { row: View -> row.findViewById<ImageView>(R.id.itemLogo).drawable }
        // Two rows both start loading ARD's logo. The first is then rebound to ZDF, which has no
        // logo URL; when ARD's logo arrives it must reach only the row still showing ARD.
        val reused = adapter.getView(0, null, activity.list())
        val loaded = adapter.getView(0, null, activity.list())
        val placeholder = logo(loaded)
        val own = logo(adapter.getView(1, reused, activity.list()))
        await { logo(loaded) !== placeholder }
        assertSame(own, logo(reused))
    }

    @Test
    fun zappingWrapsAroundAndTheOpenListJumpsSixRows() {
        val activity = playing(*Array(8) { "K$it" })
        // From K0, LEFT and CHANNEL_DOWN wrap to K7, and RIGHT and CHANNEL_UP wrap back to K0.
        val steps = listOf(KeyEvent.KEYCODE_DPAD_LEFT to 7, KeyEvent.KEYCODE_DPAD_RIGHT to 0,
            KeyEvent.KEYCODE_CHANNEL_DOWN to 7, KeyEvent.KEYCODE_CHANNEL_UP to 0)
        for ((code, channel) in steps) {
            activity.key(code)
            assertEquals(stream("K$channel"), activity.playingUrl())
        }
        // A left swipe moves to the next channel and a right swipe to the previous: K0→K1→K0→K7
        // (wrap)→K0.
        for ((dx, channel) in listOf(-300f to 1, 300f to 0, 300f to 7, -300f to 0)) {
            activity.touch(dx, 0f)
            assertEquals(stream("K$channel"), activity.playingUrl())
        }
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // With the list open, RIGHT and LEFT move the selection by six rows and stop at the ends:
        // 0→6→7 (12 capped), then 7→1→0 (−5 capped). The channel does not change.
        for ((code, row) in listOf(KeyEvent.KEYCODE_DPAD_RIGHT to 6, KeyEvent.KEYCODE_DPAD_RIGHT to 7,
                KeyEvent.KEYCODE_DPAD_LEFT to 1, KeyEvent.KEYCODE_DPAD_LEFT to 0)) {
            activity.key(code)
            assertEquals(row, activity.list().selectedItemPosition)
        }
        assertEquals(stream("K0"), activity.playingUrl())
    }

    @Test
    fun epgOverlayShowsChannelAndProgrammeForSixSeconds() {
        epg(programme("76674", "Tagesschau", -30, 15))
        val activity = playing("ARD", "ZDF")
        // Waits for the EPG so the overlay has a programme to show.
        await { activity.row(0).text(R.id.itemEpg) != activity.getString(R.string.no_epg_info) }
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("ARD", activity.text(R.id.epgChannelName))
        assertNotNull(activity.findViewById<ImageView>(R.id.epgChannelLogo).drawable)
        assertEquals(activity.getString(R.string.epg_overlay_format, hhmm(-30), hhmm(15), "Tagesschau", "Über Tagesschau"),
            activity.text(R.id.epgProgramInfo))
        idle(5000)
        assertEquals(View.VISIBLE, activity.visibility(R.id.epgOverlay))
        idle(1500)
        // Still shown at 5 s and gone at 6.5 s, consistent with a six-second display.
        assertEquals(View.GONE, activity.visibility(R.id.epgOverlay))
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // A downward swipe also opens the overlay, here for ZDF, which has no programme.
        activity.touch(0f, 300f)
        assertEquals(View.VISIBLE, activity.visibility(R.id.epgOverlay))
        assertEquals("ZDF", activity.text(R.id.epgChannelName))
        assertEquals(activity.getString(R.string.no_epg_info), activity.text(R.id.epgProgramInfo))
    }

    @Test
    fun burnInGuardMovesTheBarOutAfterHalfAnHourAndBackTwentyMinutesLater() {
        val bar = playing("BeispielTV HD").findViewById<View>(R.id.nowPlayingOverlay)
        // After 29 minutes the bar has not moved.
        idle(29 * 60_000L)
        assertEquals(0f, bar.translationX)
        // 3.5 s past the half hour, the bar sits 500 px to the right and is fully transparent.
        idle(60_000L + 3500)
        assertEquals(500f, bar.translationX)
        assertEquals(0f, bar.alpha)
        // 20 minutes later it is back in place and opaque.
        idle(20 * 60_000L)
        assertEquals(0f, bar.translationX)
        assertEquals(1f, bar.alpha)
    }

    @Test
    fun helpOpensForTvAndForTouchAndSwallowsChannelKeys() {
        val activity = playing("ARD", "ZDF")
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Impressum & Hilfe", dialogTitle())
        assertTrue(dialogMessage().contains("Android TV Steuerung"))
        // The help dialog consumes CHANNEL_UP, so the playing channel stays ARD.
        assertTrue(dialog()!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)))
        assertEquals(stream("ARD"), activity.playingUrl())
        dialog()!!.dismiss()
        // An upward swipe opens the touch variant of the help text.
        activity.touch(0f, -300f)
        assertTrue(dialogMessage().contains("Smartphones & Tablets Steuerung"))
    }

    @Test
    fun pausingFinishesReleasesThePlayerAndStopsEveryTimer() {
        val activity = playing("ARD")
        val player = activity.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        Thread.sleep(300) // the refresh threads started by onCreate post their next run
        controller.pause()
        assertTrue(activity.isFinishing)
        assertTrue(player.isReleased)
        // idle(0) runs the tasks due now. A ZERO next scheduled time then means no task is left
        // waiting on the main looper.
        idle(0)
        assertEquals(Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
