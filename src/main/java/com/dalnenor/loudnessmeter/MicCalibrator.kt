package com.dalnenor.loudnessmeter

import android.os.AsyncTask

class MicCalibrator(val setStatusDone: () -> Unit, val setRefAmp: (Double) -> Unit) :
        AsyncTask<String, String, Double>() {

    override fun doInBackground(vararg params: String?): Double {
        // Calibrates the amplitude reference level for the microphone.
        // It samples 20 times with 50 msec delay.
        val sampleCount: Int = 20
        val sampleDelay: Long = 50
        val mediaRecorder = makeMediaRecorder()

        // Each call blocks about one second (20 × 50 ms), and its first result is discarded, so
        // calibration takes about two seconds.
        fun sample_N_Amplitudes(): List<Int> {
            val amplitudes = mutableListOf<Int>()
            for (sampleIdx: Int in 0 until sampleCount) {
                // maxAmplitude reports the peak since the previous call.
                mediaRecorder?.maxAmplitude?.let { amplitudes.add(it) }
                Thread.sleep(sampleDelay)
            }
            return amplitudes
        }
        // collect first set of amplitude samples and discard the result
        sample_N_Amplitudes().average()
        // collect second set of amplitude samples to be averaged as the reference level
        val refLevel: Double = sample_N_Amplitudes().average()
        mediaRecorder?.release()

        return refLevel
    }

    override fun onProgressUpdate(vararg values: String?) {
    }

    override fun onPostExecute(refAmp: Double?) {
        // Status is marked done even with no result.
        setStatusDone()
        if (refAmp != null) {
            setRefAmp(refAmp)
        }
    }
}
