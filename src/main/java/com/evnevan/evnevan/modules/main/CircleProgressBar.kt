/*
 * Draws a faint full ring, then a round-capped coral arc over it whose sweep is proportional to
 * progress. Each change to progress triggers a redraw.
 */
package com.evnevan.evnevan.modules.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.evnevan.evnevan.R

/**
 * A ring that fills clockwise from the top as [progress] goes from 0 to 100.
 */
class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var progress: Float = 0f
        set(value) {
            field = value
            // Without invalidate, the ring would keep showing the old value until something else
            // caused a redraw.
            invalidate()
        }

    /**
     * Six density-independent pixels, for example 6 × 3 = 18 px on a screen of density 3.
     */
    private val strokeWidth = 6 * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        color = resources.getColor(R.color.white)
        alpha = 90
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = resources.getColor(R.color.coral)
    }

    private val ring = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A stroke is centred on its path, so insetting by half its width keeps the whole ring
        // inside the padding.
        val inset = strokeWidth / 2
        ring.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        canvas.drawArc(ring, 0f, 360f, false, trackPaint)
        // Starts at -90°, the top, and sweeps clockwise; progress 25 gives 360 × 25 / 100 = 90°, a
        // quarter ring.
        canvas.drawArc(ring, -90f, 360f * progress / 100f, false, progressPaint)
    }
}
