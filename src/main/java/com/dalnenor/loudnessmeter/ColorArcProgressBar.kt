/*
 * Draws a loudness gauge from five observable properties: three colour strings and two floats.
 * Every assignment goes through the redrawing delegate, which calls invalidate, so the next onDraw
 * picks up the new value. The floats have private setters, so callers change them only through
 * setProgress and setSeparateInnerVal. Tests read them through the internal getters. onDraw sizes
 * everything from the smaller half-dimension and paints, in order, the background arc, the filled
 * arc, the ticks and the centred text.
 */
package com.dalnenor.loudnessmeter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * The gauge: a 270° arc filled to the progress (0..100), tick marks around it and the dB value
 * in the middle. Colours are strings such as "#303f9f". Each change redraws the view.
 */
class ColorArcProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Delegates.observable runs the callback after every assignment, even one equal to the old
     * value, so each set schedules a redraw.
     */
    private fun <T> redrawing(initial: T) = Delegates.observable(initial) { _, _, _ -> invalidate() }

    /**
     * Colours are parsed only in onDraw by Color.parseColor, so a malformed string is accepted
     * here and throws at draw time.
     */
    var longDegreeColor by redrawing("#000000")
    var shortDegreeColor by redrawing("#000000")
    var bgArcColor by redrawing("#cccccc")
    /**
     * The view does not clamp this value; it only scales the sweep, so keeping it in 0..100 is up
     * to the caller.
     */
    internal var barPosition by redrawing(0f)
        private set
    internal var innerValue by redrawing(0f)
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setProgress(progress: Float) {
        barPosition = progress
    }

    fun setSeparateInnerVal(value: Float) {
        innerValue = value
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The factor 0.7 leaves room for the ticks. In a 400×600 view the radius is 140, and long
        // ticks end at 1.35 × 140 = 189, inside the half-width of 200.
        val radius = min(cx, cy) * 0.7f
        val arc = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val longColor = Color.parseColor(longDegreeColor)
        val shortColor = Color.parseColor(shortDegreeColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 6
        paint.color = Color.parseColor(bgArcColor)
        canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE, false, paint)
        paint.color = longColor
        // Android measures angles clockwise from three o'clock, so the arc starts at lower left
        // and ends at lower right. For example, progress 50 gives a 135° sweep.
        canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE * barPosition / 100, false, paint)

        // Every fifth tick is a long one.
        paint.strokeWidth = radius / 40
        // The range is inclusive, giving 41 ticks 6.75° apart, with one at each end of the arc.
        // Ticks 0, 5, …, 40 are long.
        for (tick in 0..TICKS) {
            val long = tick % 5 == 0
            paint.color = if (long) longColor else shortColor
            // Each tick is drawn horizontally to the right of centre and then rotated into place.
            // The save/restore pair stops rotations from accumulating across ticks.
            canvas.save()
            canvas.rotate(START_ANGLE + tick * SWEEP_ANGLE / TICKS, cx, cy)
            canvas.drawLine(cx + radius * 1.15f, cy, cx + radius * (if (long) 1.35f else 1.25f), cy, paint)
            canvas.restore()
        }

        paint.style = Paint.Style.FILL
        paint.textSize = radius / 3
        paint.color = longColor
        // String.format uses the default locale, so the decimal separator can be a comma. The
        // textSize/3 offset lowers the baseline so the digits sit about centred.
        canvas.drawText(String.format("%.1f dB", innerValue), cx, cy + paint.textSize / 3, paint)
    }

    private companion object {
        const val START_ANGLE = 135f
        const val SWEEP_ANGLE = 270f
        const val TICKS = 40
    }
}
