/*
 * Gives every test a fresh temporary data folder and a StandInServer on a free port, with one
 * account (anna, id 7) already written. Tests then write channel lists, EPG files and pages into
 * that folder, start MainActivity through a kept controller and drive it with keys, touches and
 * dialog clicks. Background work is awaited by idling the main looper between short real sleeps.
 * The server's URL is set under all four apptv.*.server properties before each test, so each run
 * reaches its own server.
 */
package com.elriren.apptv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import com.elriren.apptv.stubs.StandInServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** MainActivity as Robolectric creates it, against the stand-in server on data that each test writes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * TemporaryFolder deletes the folder after each test, so data never carries over between
     * tests.
     */
    @get:Rule val folder = TemporaryFolder()
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        write("accounts.json", """[{"id": 7, "username": "anna", "password": "geheim"}]""")
        // Without a port argument the server binds port 0, so the system picks a free port on
        // every run.
        server = StandInServer(folder.root)
        for (name in listOf("media", "login", "portal", "epg")) System.setProperty("apptv.$name.server", server.url)
    }

    @After
    fun stopServer() = server.stop()

    fun write(path: String, text: String) = File(folder.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * The file name combines the user name and id that loggedIn stores (anna, 7). For example,
     * channels("ARD") writes
     * [{"name":"ARD","url":"<server>/streams/ARD.ts","logoResId":"ARD.png"}].
     */
    fun channels(vararg names: String) = write("exports/anna_7_channels.json", JSONArray(names.map {
        JSONObject().put("name", it).put("url", stream(it)).put("logoResId", "$it.png")
    }).toString())

    fun stream(name: String) = "${server.url}/streams/$name.ts"

    /** A whole minute, so that programme times and their HH:mm texts are fixed within a test. */
    private val minute = System.currentTimeMillis() / 60000 * 60000

    /**
     * Offsets are whole minutes from the fixed minute, and the Long factor keeps the product from
     * overflowing Int. For example, time(-30) is 30 minutes before it.
     */
    fun time(minutes: Int) = Date(minute + minutes * 60000L)

    /**
     * Uses the JVM's default locale and time zone, so the expected HH:mm text is built the same
     * way the dates are shown.
     */
    fun hhmm(minutes: Int): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(time(minutes))

    fun programme(id: String, title: String, from: Int, to: Int): String {
        // XMLTV times are yyyyMMddHHmmss followed by a numeric zone offset such as +0100.
        // Locale.US keeps the digits ASCII whatever the default locale is.
        val xmltv = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        // Each description is "Über " plus the title, which the EPG tests compare against.
        return """<programme channel="$id" start="${xmltv.format(time(from))}" stop="${xmltv.format(time(to))}">""" +
            "<title>$title</title><desc>Über $title</desc></programme>"
    }

    fun epg(vararg programmes: String) = write("epg.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>${programmes.joinToString("")}</tv>")

    /**
     * idleFor moves the looper's clock forward and runs the tasks due in that span, without any
     * real waiting.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("tvapp_prefs", Context.MODE_PRIVATE)

    lateinit var controller: ActivityController<MainActivity>

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /**
     * Fetches a real token from the server over HTTP for anna. commit() writes synchronously, so
     * the activity finds the values as soon as it starts.
     */
    fun loggedIn() = prefs().edit().putBoolean("terms_accepted", true).putString("auth_token", TokenHelper.fetchServerToken("anna", "geheim"))
        .putString("username", "anna").putInt("user_id", 7).commit()

    /** Logs in with a stored token from the stand-in and waits until the first channel plays. */
    fun playing(vararg names: String): MainActivity {
        channels(*names)
        loggedIn()
        return start().also { activity -> await { activity.playingUrl() == stream(names[0]) } }
    }

    /** Runs the main looper until the condition holds, while the app's own threads talk to the stand-in. */
    fun await(condition: () -> Boolean) {
        // 200 rounds of 25 ms give about 5 s of real time. idle() runs only tasks already due and
        // never moves the clock, while the sleep lets the app's threads reach the server.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met within 5 s")
    }

    /**
     * Gives null when there is no player or no media item yet.
     */
    fun MainActivity.playingUrl() =
        findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri?.toString()

    fun MainActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Idling after the key runs whatever the key handling posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun MainActivity.list() = findViewById<ListView>(R.id.channelListView)

    fun MainActivity.touch(dx: Float, dy: Float) {
        val view = findViewById<PlayerView>(R.id.playerView)
        // A down at (400, 400) and an up 10 ms later, moved by dx and dy. (0, 0) is a tap;
        // touch(-300f, 0f) ends at (100, 400).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 400f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400f + dx, 400f + dy, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The as? cast yields null if no dialog was shown; a dialog of another kind would make it
     * throw.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun dialogTitle() = dialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    /**
     * When there is no dialog, text is null and Kotlin's toString on null gives the string "null",
     * so comparisons fail instead of throwing.
     */
    fun dialogMessage() = dialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    /** Types into the login dialog's two fields and presses "Anmelden". */
    fun login(user: String, password: String) {
        // Assumes the custom view's first child is a LinearLayout holding the user field, then the
        // password field.
        val fields = dialog()!!.findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        (fields.getChildAt(0) as EditText).setText(user)
        (fields.getChildAt(1) as EditText).setText(password)
        click(AlertDialog.BUTTON_POSITIVE)
    }

    fun click(button: Int) {
        // Throws if no dialog is showing; the idle then runs what the click posted.
        dialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
