/*
 * Draws a translucent dark overlay with a circular hole in the middle, plus a green arc just
 * outside the hole whose sweep shows progress. progress runs from 0 to 1, and updateProgress
 * animates it from its current value to a new target over 300 ms, redrawing on each frame.
 */
package com.selrivia.torletro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class AnalyzeView : View {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    /**
     * A value of 1.0 is a full circle. Assigning it directly skips the animation.
     */
    var progress: Float = 0.0f
    var animator = ValueAnimator()

    fun updateProgress(progress: Float) {
        // Cancel any running animation and drop old listeners, so a new call starts from the
        // current value and no stale listener keeps writing progress.
        animator.cancel()
        animator.removeAllUpdateListeners()
        animator.setFloatValues(this.progress, progress)
        animator.duration = 300L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
        animator.addUpdateListener {
            this.progress = animator.animatedValue as Float
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {
            // For example, a view 1080 px wide gives a hole radius of 540 − 70 = 470.
            val radius = width / 2f - 70
            val x = width / 2f
            val y = height / 2f

            // Gray area
            // Pre-create a shape outside
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = Color.argb(180, 0, 0, 0)
            val outerShape = Path()
            outerShape.addRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), Path.Direction.CW)
            outerShape.addCircle(x, y, radius, Path.Direction.CW)
            // With EVEN_ODD, the circle inside the rectangle becomes a hole, so only the area
            // outside it is darkened.
            outerShape.fillType = Path.FillType.EVEN_ODD
            // Draw
            canvas.drawPath(outerShape, paint)

            // Progress bar
            val startAngle = 270.0f
            val strokeWidth = 5.0f
            val delta = 30.0f
            val arc = Path()
            // The arc's bounds sit 30 px outside the hole. 270° is the top of the circle, and
            // angles grow clockwise, so progress 0.5 sweeps 180° from the top down to the bottom.
            arc.addArc(RectF(x-radius-delta, y-radius-delta, x+radius+delta, y+radius+delta), startAngle, progress*360)
            paint.style = Paint.Style.STROKE
            paint.color = Color.rgb(0, 255, 178)
            paint.strokeWidth = strokeWidth
            // Draw progress bar
            canvas.drawPath(arc, paint)
        }
    }
}
