/*
 * Dims the whole view with translucent black except a centred circular hole, then draws four short
 * teal arcs just outside the hole's edge. Every size is recomputed from the view's width and
 * height on each draw, so nothing is kept between calls.
 */
package torletro.cryptosoft.com.torletro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CameraMaskView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            // A 1080 px wide view gives 540 - 70 = 470, so the hole leaves 70 px at each side.
            val circleRadius = width / 2f - 70
            val xCenter = width / 2f
            val yCenter = height / 2f

            val overlayPaint = Paint()
            overlayPaint.isAntiAlias = true
            // Alpha 180 of 255 makes the black about 71% opaque.
            overlayPaint.color = Color.argb(180, 0, 0, 0)

            // Even-odd fill leaves the circle transparent and dims the rest of the view
            val outercircle = Path()
            outercircle.addRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), Path.Direction.CW)
            outercircle.addCircle(xCenter, yCenter, circleRadius, Path.Direction.CW)
            outercircle.fillType = Path.FillType.EVEN_ODD
            it.drawPath(outercircle, overlayPaint)

            val innerCirclePath = Path()
            // The arcs' bounds are 30 px larger in radius than the hole, so they sit 30 px outside
            // its edge.
            val rectBound = RectF(xCenter - circleRadius - 30,
                    yCenter - circleRadius - 30,
                    xCenter + circleRadius + 30,
                    yCenter + circleRadius + 30)
            // Angles run clockwise from three o'clock, so each 30° arc is centred on bottom (90°),
            // left (180°), top (270°) or right (360°).
            innerCirclePath.addArc(rectBound, 75f, 30f)
            innerCirclePath.addArc(rectBound, 165f, 30f)
            innerCirclePath.addArc(rectBound, 255f, 30f)
            innerCirclePath.addArc(rectBound, 345f, 30f)
            // The same paint is reused, so the fill must be drawn before it switches to stroke.
            overlayPaint.style = Paint.Style.STROKE
            overlayPaint.color = Color.rgb(0, 255, 178)
            overlayPaint.strokeWidth = 5f
            it.drawPath(innerCirclePath, overlayPaint)

        }
    }

}
