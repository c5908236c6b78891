// Stand-in for the microphone, a device that Robolectric lacks: a shadow of MediaRecorder whose
// getMaxAmplitude() returns the level that a run or a test sets, and that counts the recorders that
// hold the microphone: started and not yet released. Compiled with the tests only.
package com.dalnenor.loudnessmeter

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.util.concurrent.atomic.AtomicInteger

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {

    /**
     * Returns the shared amplitude on every call, unlike MediaRecorder, which gives the peak
     * sampled since the previous call.
     */
    @Implementation
    protected fun getMaxAmplitude(): Int = amplitude

    private var holding = false

    @Implementation
    override fun start() {
        super.start()
        if (!holding) held.incrementAndGet()
        holding = true
    }

    @Implementation
    override fun release() {
        super.release()
        if (holding) held.decrementAndGet()
        holding = false
    }

    companion object {
        @Volatile
        @JvmStatic
        var amplitude = 0

        /** Recorders that hold the microphone. */
        @JvmStatic
        val held = AtomicInteger()
    }
}
