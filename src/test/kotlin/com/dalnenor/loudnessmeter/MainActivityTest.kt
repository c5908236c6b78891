/*
 * Robolectric tests that launch MainActivity with launch() and drive it through button clicks,
 * menu items, dialog buttons and messages posted straight to its handler. ShadowMicrophone
 * replaces MediaRecorder, so a test fixes the microphone level by setting its static amplitude
 * before starting a measurement. Readings and calibration results reach the UI through the main
 * looper from other threads. Assertions therefore follow idleUntil, either polling for a condition
 * or draining for 100 ms. The gauge position the tests expect is (dB + 5) × 100 / 120 clamped to
 * 0..100, with the displayed dB clamped to ±150.
 */
package com.dalnenor.loudnessmeter

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class MainActivityTest {

    private val MainActivity.bar get() = findViewById<ColorArcProgressBar>(R.id.bar1)
    private val MainActivity.status get() = findViewById<TextView>(R.id.status)
    /**
     * createdFromResId tells which drawable resource the background was inflated from, so play and
     * pause are told apart without comparing pixels.
     */
    private fun MainActivity.buttonStyle() = shadowOf(btn!!.background).createdFromResId

    /**
     * Queues a message carrying the level under key amp_dB. It is handled only when the looper is
     * idled, which is why each call is followed by idleUntil.
     */
    private fun MainActivity.sendDb(dB: Float) = handler!!.sendMessage(
        handler!!.obtainMessage().apply { data = Bundle().apply { putFloat("amp_dB", dB) } })

    private fun Dialog.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun launchShowsToolbarGaugeAndCalibrationPopupThatCancelLeaves() {
        val activity = launch()
        // The menu is polled rather than read at once, because the test waits for the looper
        // before it shows all three items.
        assertTrue(idleUntil { activity.findViewById<Toolbar>(R.id.action_bar_id).menu.size() == 3 })
        assertEquals("Loudness Meter", activity.supportActionBar!!.title)
        assertEquals("#303f9f", activity.bar.longDegreeColor)
        assertEquals("#ff4081", activity.bar.bgArcColor)
        assertEquals(R.drawable.circular_play_btn, activity.buttonStyle())

        // With no saved calibration, launch shows a popup. Cancelling it must leave the
        // preferences without DONE_CALIB_KEY.
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(idleUntil { popup.isShowing })
        popup.click(R.id.btn_calibrate_cancel)
        assertFalse(popup.isShowing)
        assertEquals("", activity.status.text.toString())
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains(DONE_CALIB_KEY))
    }

    @Test
    fun measureShowsTheLevelThenStopResetsTheGauge() {
        val activity = launch()
        ShadowMicrophone.amplitude = 807 // ten times the default reference: 20 dB
        activity.btn!!.performClick()
        assertEquals(R.drawable.circular_pause_btn, activity.buttonStyle())
        // The first reading comes from the recording thread, so the test waits for it. The level
        // 807 gives 20 dB, and (20 + 5) × 100 / 120 ≈ 20.83.
        assertTrue(idleUntil { activity.bar.innerValue != 0f })
        assertEquals(20f, activity.bar.innerValue, 0.01f)
        assertEquals(25f * 100 / 120, activity.bar.barPosition, 0.01f)

        activity.btn!!.performClick()
        assertFalse(activity.isRecording)
        assertEquals(R.drawable.circular_play_btn, activity.buttonStyle())
        // The reset after stopping arrives through the looper, hence polling.
        assertTrue(idleUntil { activity.bar.innerValue == 0f && activity.bar.barPosition == 0f })
    }

    @Test
    fun withoutPermissionsTheButtonOnlyAsksForThem() {
        val activity = launch(granted = false)
        activity.btn!!.performClick()
        assertFalse(activity.isRecording)
        val request = shadowOf(activity).lastRequestedPermission
        // assertArrayEquals is order-sensitive, so RECORD_AUDIO must be requested before VIBRATE.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE), request.requestedPermissions)
    }

    @Test
    fun calibrateStopsMeasuringSavesTheReferenceAndTheNextLaunchUsesIt() {
        val activity = launch()
        ShadowMicrophone.amplitude = 400
        activity.btn!!.performClick()
        // Calibrating while measuring must stop the measurement first.
        shadowOf(activity).clickMenuItem(R.id.item_calibrate)
        assertFalse(activity.isRecording)

        val popup = ShadowDialog.getLatestDialog()
        assertTrue(idleUntil { popup.isShowing })
        popup.click(R.id.btn_calibrate_ok)
        assertEquals(activity.getString(R.string.calibrating_msg), activity.status.text)
        assertFalse(activity.btn!!.isEnabled)
        // While calibrating, the button is disabled and the status shows the calibrating message
        // until done.
        assertTrue(idleUntil { activity.status.text == activity.getString(R.string.done) })
        assertTrue(activity.btn!!.isEnabled)
        assertEquals(400.0, activity.referenceAmp, 0.0)
        // A held count of zero shows that every recorder started by measuring and by calibrating
        // was released.
        assertTrue(idleUntil(1000) { ShadowMicrophone.held.get() == 0 })

        val dialogsBefore = ShadowDialog.getShownDialogs().size
        val next = launch()
        // An unchanged dialog count proves the saved calibration suppresses the popup on the next
        // launch.
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)
        assertEquals(400.0, next.referenceAmp, 0.0)
    }

    @Test
    fun overEightyFiveDbVibratesAndWarnsQuietLevelClearsTheWarning() {
        val activity = launch()
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        activity.sendDb(90f)
        idleUntil(100)
        // 90 dB is above the 85 dB threshold, so the device vibrates for 500 ms and the warning
        // turns red.
        assertEquals(500L, vibrator.milliseconds)
        assertEquals(activity.getString(R.string.high_sound_warning), activity.status.text)
        assertEquals(Color.RED, activity.status.currentTextColor)

        activity.sendDb(50f)
        idleUntil(100)
        assertEquals("", activity.status.text.toString())
        assertEquals(activity.getColor(R.color.faintPrimaryDark), activity.status.currentTextColor)
    }

    @Test
    fun handlerClampsResetsAndDropsNaN() {
        val activity = launch()
        activity.sendDb(200f)
        idleUntil(100)
        assertEquals(150f, activity.bar.innerValue)
        assertEquals(100f, activity.bar.barPosition)
        activity.sendDb(-200f)
        idleUntil(100)
        assertEquals(-150f, activity.bar.innerValue)
        assertEquals(0f, activity.bar.barPosition)
        activity.sendDb(55f)
        // Both messages are queued before idling and handled in order. NaN is ignored, so 55 dB
        // stays displayed and maps to (55 + 5) × 100 / 120 = 50.
        activity.sendDb(Float.NaN)
        idleUntil(100)
        assertEquals(55f, activity.bar.innerValue)
        assertEquals(50f, activity.bar.barPosition)
        // A message with what 1 and no bundle resets both values to zero.
        activity.handler!!.sendEmptyMessage(1)
        idleUntil(100)
        assertEquals(0f, activity.bar.innerValue)
        assertEquals(0f, activity.bar.barPosition)
    }

    @Test
    fun shareOffersTheAppByText() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Loudness Meter", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun contactWritesToTheContactAddress() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(R.id.contact_us)
        val chooser = shadowOf(activity).nextStartedActivity
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("contact@mail.example", mail.data!!.schemeSpecificPart)
    }
}
