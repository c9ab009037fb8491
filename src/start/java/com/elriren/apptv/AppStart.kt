/*
 * Starts a StandInServer and points the app's four server properties at it, then builds and
 * resumes MainActivity and advances its main looper in step with real time, so background threads
 * and posted tasks both get to run. After that it draws the window and the latest dialog into PNG
 * files and stops the server. The properties must be set before the activity is built, and the
 * pictures taken before the server stops.
 */
package com.elriren.apptv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.elriren.apptv.stubs.StandInServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): runs MainActivity, the manifest's launcher activity, under Robolectric with the
 * stand-in server on 127.0.0.1:18080 serving stubs/data, lets its main looper run a few seconds and
 * writes pictures of the activity's window and of the dialog on top under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer(File("stubs/data"), 18080)
        for (name in listOf("media", "login", "portal", "epg")) System.setProperty("apptv.$name.server", server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 30 rounds of 100 ms real sleep plus 100 ms of looper time give about 3 s of each, so
        // replies from the server can be posted and handled on the looper.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        picture(activity.window.decorView, "target/start-activity.png")
        // A dialog is pictured only if one was shown; it is the one ShadowDialog saw last.
        ShadowDialog.getLatestDialog()?.let { picture(it.window!!.decorView, "target/start-dialog.png") }
        server.stop()
    }

    private fun picture(view: View, path: String) {
        // createBitmap throws on a zero width or height, so this relies on setup() having laid the
        // window out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: " + File(path).absolutePath)
    }
}
