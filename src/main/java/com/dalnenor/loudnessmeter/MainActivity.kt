/*
 * Measures microphone loudness on a background thread and shows it on an arc gauge with a
 * high-level warning. A single runnable opens a MediaRecorder, reads its peak amplitude in batches
 * of ten spaced 50 ms apart, converts each batch mean to decibels against a reference amplitude,
 * and posts the result to the handler built in onCreate, which updates the gauge and status text
 * on the UI thread. The volatile isRecording flag is the only signal between the UI and the
 * worker: the button sets or clears it, and the loop exits once it is false. The reference
 * amplitude comes from activity preferences, and the calibration dialog opens at startup until
 * calibration has been saved once.
 */
package com.dalnenor.loudnessmeter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.math.log

/**
 * Configures the recorder in the order MediaRecorder requires (source, format, encoder, output
 * file, then prepare). If start throws, the error is logged and the recorder is still returned.
 */
fun makeMediaRecorder(): MediaRecorder? {
    // Only the amplitude is read, so the recorded audio is discarded
    val mRecorder = MediaRecorder().apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        setOutputFile("/dev/null")
        prepare()
    }


    try {
        mRecorder.start()
    } catch (e: IllegalStateException) {
        Log.e("tag", e.stackTrace.toString())
    } catch (e: RuntimeException) {
        Log.e("tag", e.stackTrace.toString())
    }
    return mRecorder
}

/**
 * onCreate reads these preference keys and calibrateTheMicrophone writes them.
 */
const val REF_AMP_KEY = "ref_amp"
const val DONE_CALIB_KEY = "done_clib"

class MainActivity : AppCompatActivity() {

    @Suppress("JoinDeclarationAndAssignment")
    private var maybeProgressBar: ColorArcProgressBar? = null
    internal var btn: Button? = null
    private var recordingThread: Thread? = null
    @Volatile
    var isRecording = false

    /**
     * Default reference used until a stored value is loaded; a batch mean equal to it reads as 0
     * dB, and a mean of 806.8217 (ten times larger) gives 20 * log10(10) = 20 dB.
     */
    var referenceAmp = 80.68217054263
    /**
     * Written by the worker thread on every batch.
     */
    var amplitudeInDB: Double = 0.0
    var handler: Handler? = null

    @Suppress("PropertyName", "ConstantConditionIf")
    private val recordRunnable = object : Runnable {

        private var mRecorder: MediaRecorder? = null

        override fun run() {
            mRecorder = makeMediaRecorder()
            // getMaxAmplitude reports the peak since the previous call, so this first batch only
            // sets a fresh starting point and its values are discarded.
            measure()
            while (true) {
                if (!isRecording)
                    break

                val amplitudes = measure()
                // An empty list averages to NaN and a mean of 0 gives a log of -Infinity; both
                // handler callbacks drop such values rather than drawing them.
                val meanAmp = amplitudes.average()
                // Level in dB relative to the calibrated reference amplitude
                amplitudeInDB = 20 * log(meanAmp / referenceAmp, 10.0)

                sendAmplitude(amplitudeInDB.toFloat())

            }

            // Sends an empty message with code 1 once the loop has ended, before the recorder is
            // stopped.
            handler?.sendEmptyMessage(1)

            if (!isRecording) {
                // stop throws if the recorder never started; both exceptions are only logged so
                // release still runs.
                try {
                    mRecorder?.stop()
                } catch (e: IllegalStateException) {
                    Log.e("tag", e.stackTrace.toString())
                } catch (e: RuntimeException) {
                    Log.e("tag", e.stackTrace.toString())
                }
                mRecorder?.release()
            }
        }

        // Returns up to ten peak readings about 0.5 s apart in total, or a shorter list as soon as
        // isRecording turns false, so a stop is noticed within one 50 ms sleep. A null recorder
        // yields an empty list.
        fun measure(): List<Int> {
            val amps = mutableListOf<Int>()
            for (i in 0 until 10) {
                mRecorder?.maxAmplitude?.let {
                    amps.add(it)
                }
                if (!isRecording)
                    return amps
                Thread.sleep(50)
            }
            return amps
        }

        // The value travels in the message's data bundle under "amp_dB"; without a handler nothing
        // is sent.
        fun sendAmplitude(amp: Float) {
            val message = handler?.obtainMessage()
            message?.data = Bundle().apply {
                putFloat("amp_dB", amp)
            }
            message?.let {
                handler?.sendMessage(message)
            }
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.action_bar_id))
        val bar1 = findViewById<ColorArcProgressBar>(R.id.bar1)
        bar1.apply {
            this@MainActivity.maybeProgressBar = this
            // getColor returns an ARGB int such as 0xFF303F9F; toHexString gives "ff303f9f" and
            // substring(2) drops the alpha pair, leaving "#303f9f".
            longDegreeColor = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    baseContext,
                    R.color.colorPrimaryDark
                )
            ).substring(2)
            shortDegreeColor = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    baseContext,
                    R.color.colorPrimaryDark
                )
            ).substring(2)
            bgArcColor = "#" + Integer.toHexString(
                ContextCompat.getColor(
                    baseContext,
                    R.color.colorAccent
                )
            ).substring(2)
        }

        btn = findViewById(R.id.btn)
        btn?.setOnClickListener {
            handleClick()
        }


        // The first callback receives a dB value for the inner readout and warning, the second a
        // progress value for the arc; both ignore NaN and infinite input.
        handler = UpdateProgressHandler(
            setSeparateInnerVal = { dB ->
                if (dB.isInfinite() || dB.isNaN()) return@UpdateProgressHandler
                val statusText = findViewById<TextView>(R.id.status)
                if (dB > 85) {
                    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                    // VibrationEffect exists from API 26; older devices use the duration-only
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        vibrator.vibrate(500)
                    }

                    statusText.text = getString(R.string.high_sound_warning)

                    statusText.setTextColor(Color.RED)
                } else {
                    statusText.text = ""
                    statusText.setTextColor(
                        ContextCompat.getColor(
                            baseContext,
                            R.color.faintPrimaryDark
                        )
                    )
                }
                bar1.setSeparateInnerVal(dB)
            }
        ) { progress ->
            if (progress.isInfinite() || progress.isNaN()) return@UpdateProgressHandler
            bar1.setProgress(progress)
        }
        // With the default no-op action this only asks for missing permissions at launch.
        checkPermissionAndDoAction()

        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        // The reference is stored as a Float, so the default goes through toFloat before being
        // read back as a Double.
        referenceAmp = sharedPref.getFloat(
            REF_AMP_KEY,
            referenceAmp.toFloat()
        ).toDouble()

        if (!sharedPref.getBoolean(DONE_CALIB_KEY, false)) {
            showCalibPopUp()
        }
    }

    /**
     * Toggles recording only when both permissions are held; otherwise the tap just requests them
     * and the user must tap again.
     */
    private fun handleClick() {
        checkPermissionAndDoAction {
            if (isRecording)
                stopRecording()
            else
                startRecording()
        }
    }

    /**
     * If either permission is missing, both are requested with request code 0 and doAction is
     * skipped, not retried after the grant.
     */
    private fun checkPermissionAndDoAction(doAction: () -> Unit = {}) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
            ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.VIBRATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.VIBRATE
                ), 0
            )
        } else {
            doAction()
        }
    }


    private fun startRecording() {
        val statusTxtVw: TextView = findViewById(R.id.status)
        statusTxtVw.text = ""
        showPauseButtonStyle()
        // A thread from an earlier start must end and release its recorder before the flag is set.
        recordingThread?.join()
        isRecording = true
        // A new Thread is created each time because a Thread can be started only once.
        recordingThread = Thread(recordRunnable)
        recordingThread?.start()
    }

    /**
     * Only clears the flag; the worker leaves its loop within about one sleep and stops and
     * releases the recorder itself.
     */
    private fun stopRecording() {
        showPlayButtonStyle()
        isRecording = false
    }

    private fun showPlayButtonStyle() {
        // The background setter is used from API 16; earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn?.background = ContextCompat.getDrawable(
                baseContext, R.drawable
                    .circular_play_btn
            )
        } else {
            btn?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    baseContext,
                    R.drawable.circular_play_btn
                )
            )

        }
    }

    private fun showPauseButtonStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn?.background = ContextCompat.getDrawable(
                baseContext, R.drawable
                    .circular_pause_btn
            )
        } else {
            btn?.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    baseContext,
                    R.drawable.circular_pause_btn
                )
            )

        }
    }

    /**
     * Clears the flag so the worker stops reading the microphone; the thread is not joined.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isRecording)
            stopRecording()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.more_options_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_calibrate -> {
                showCalibPopUp()
                true
            }
            R.id.share -> {
                share()
                true
            }
            R.id.contact_us -> {
                sendEmail()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun showCalibPopUp() {
        // Called even when idle, which only resets the button style and the flag.
        stopRecording()
        val dialog = Dialog(this)
        with(dialog) {
            setContentView(R.layout.calibrate_popup)
            setOnShowListener {
                // OK starts calibration and hides the dialog; Cancel just cancels it.
                findViewById<Button>(R.id.btn_calibrate_ok)?.setOnClickListener {
                    calibrateTheMicrophone()
                    dialog.hide()
                }
                findViewById<Button>(R.id.btn_calibrate_cancel)?.setOnClickListener {
                    dialog.cancel()
                }
            }
            show()
        }
    }

    @SuppressLint("StaticFieldLeak")
    internal fun calibrateTheMicrophone() {
        checkPermissionAndDoAction {
            // The record button stays disabled until the first MicCalibrator callback re-enables
            // it.
            btn?.isEnabled = false
            findViewById<TextView>(R.id.status).text = getString(R.string.calibrating_msg)
            MicCalibrator(
                {
                    findViewById<TextView>(R.id.status).text = getString(R.string.done)
                    btn?.isEnabled = true
                }
            ) {
                // The second callback receives the new reference amplitude, uses it right away and
                // saves it with the completion flag; commit writes synchronously.
                referenceAmp = it
                with(getPreferences(Context.MODE_PRIVATE).edit()) {
                    putFloat(REF_AMP_KEY, referenceAmp.toFloat())
                    putBoolean(DONE_CALIB_KEY, true)
                    commit()
                }
            }.execute()
        }
    }

    private fun share() {
        val shareBody = "Let me recommend you this awesome app\n\n <url>"
        // Plain-text send intent shown through a chooser titled with the share string.
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
    }

    private fun sendEmail() {
        // ACTION_SENDTO with a mailto URI lets only apps that handle email addresses respond.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null))
        startActivity(Intent.createChooser(intent, getString(R.string.contact_me)))
    }
}
