// Stand-in for the microphone, a device that Robolectric lacks: a shadow of MediaRecorder whose
// getMaxAmplitude() returns the level that a run or a test sets. Compiled with the tests only.
package com.dalnenor.loudnessmeter

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {

    @Implementation
    protected fun getMaxAmplitude(): Int = amplitude

    companion object {
        @Volatile
        @JvmStatic
        var amplitude = 0
    }
}
