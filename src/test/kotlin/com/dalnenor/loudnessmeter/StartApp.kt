/*
 * Provides the two helpers the tests share, plus one runnable test. idleUntil pumps the main
 * looper against a wall-clock deadline. launch grants permissions and builds a fully set-up
 * MainActivity. StartApp.start uses both to measure at an amplitude given on the command line,
 * then renders the window into a PNG.
 */
package com.dalnenor.loudnessmeter

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Runs the main looper, where the recording thread and MicCalibrator post, until [done] or [millis] pass. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    // The deadline uses real time because readings come from real threads. The 20 ms sleep gives
    // them time to post. With the default condition the call just drains for the whole period and
    // returns false.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // idle runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun launch(granted: Boolean = true): MainActivity {
    // Permissions must be granted before the activity is built so that it sees them during
    // creation.
    if (granted) shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The start: the host creates MainActivity as a user who allowed both permissions. With
 * -Dmic.amplitude=N the microphone gives N, the button is tapped and about two seconds are measured.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launch()
        // A non-numeric property makes toInt throw.
        val amplitude = System.getProperty("mic.amplitude")
        if (amplitude != null) {
            ShadowMicrophone.amplitude = amplitude.toInt()
            activity.btn!!.performClick()
            idleUntil(2000)
        }
        println("amplitudeInDB = ${activity.amplitudeInDB}")
        println("status = ${activity.findViewById<TextView>(R.id.status).text}")
        val window = activity.window.decorView
        // Native graphics mode is what makes draw produce real pixels here.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must exist or
        // outputStream throws.
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen = ${png.absolutePath}")
        // The second click stops measuring so the recorder is released.
        if (amplitude != null) activity.btn!!.performClick()
    }
}
