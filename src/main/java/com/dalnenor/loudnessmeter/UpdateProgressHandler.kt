/*
 * Turns handler messages into gauge updates: a message with what 1 zeroes both gauge values, and
 * any other message reads the float under "amp_dB", clamps it to ±150 for the inner value and maps
 * it to a 0–100 bar position.
 */
package com.dalnenor.loudnessmeter

import android.os.Handler
import android.os.Message

class UpdateProgressHandler(val setSeparateInnerVal: (Float) -> Unit,
                            val setProgress: (Float) -> Unit) : Handler() {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> {
                // reset gauge.
                setSeparateInnerVal(0.0f)
                setProgress(0.0f)
            }
            else -> {
                // new amplitude arrived, update gauge.
                val amp: Float = msg.data.getFloat("amp_dB")
                setSeparateInnerVal(when {
                    amp > 150.0f -> 150.0f
                    amp < -150.0f -> -150.0f
                    else -> amp
                })
                // Maps -5 to 0 and 115 to 100 linearly, so 55 gives 50; values outside are clamped
                // below.
                val barPos: Float = ((amp + 5) * 100 / 120)
                setProgress(when {
                    barPos < 0 -> 0.0f
                    barPos > 100 -> 100.0f
                    else -> barPos
                })
            }
        }
    }
}
