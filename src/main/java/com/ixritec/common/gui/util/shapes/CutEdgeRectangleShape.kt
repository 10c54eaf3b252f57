/*
 * Draws an outlined rectangle whose corners can each be cut diagonally, with an optional filled
 * rectangle beneath the outline. onResize rebuilds the outline path from the four corner flags and
 * stores the size. draw then fills the inner rectangle if it is enabled, and strokes the stored
 * path. draw relies on an earlier onResize, so before any resize the path it strokes is empty.
 */
package com.ixritec.common.gui.util.shapes

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.shapes.Shape

/**
 * Прямоугольная рамка со срезанными углами и, при необходимости, закрашенным прямоугольником внутри.
 */
open class CutEdgeRectangleShape @JvmOverloads constructor(cutParams: CutCornersShape,
                                                           showRectangleInside: Boolean,
                                                           strokeColor: Int,
                                                           cornerSize: Int,
                                                           strokeSize: Int,
                                                           rectInsideColor: Int) : Shape() {
    /**
     * Stroke paint that draw uses in place of the paint it receives, configured once in init.
     */
    private val border = Paint()
    private val path = Path()
    private val CORNER = cornerSize.toFloat()
    private val STROKE_COLOR = strokeColor
    private val STROKE_WIDTH = strokeSize.toFloat()
    private val RECT_INSIDE_COLOR = rectInsideColor

    private val CUT_TOP_LEFT_EDGE = cutParams.cutTopLeftEdge
    private val CUT_TOP_RIGHT_EDGE = cutParams.cutTopRightEdge
    private val CUT_BOTTOM_LEFT_EDGE = cutParams.cutBottomLeftEdge
    private val CUT_BOTTOM_RIGHT_EDGE = cutParams.cutBottomRightEdge
    private val SHOW_RECTANGLE_INSIDE = showRectangleInside

    init {
        border.color = STROKE_COLOR
        border.style = Paint.Style.STROKE
        border.strokeWidth = STROKE_WIDTH
        border.isAntiAlias = true
        border.isDither = true
        border.strokeJoin = Paint.Join.ROUND
        border.strokeCap = Paint.Cap.ROUND
    }

    private var thatWidth = 0f
    private var thatHeight = 0f

    override fun onResize(width: Float, height: Float) {
        super.onResize(width, height)
        thatWidth = width
        thatHeight = height
        // The outline is inset by two stroke widths from each edge, so width 100 with stroke 2
        // gives x from 4 to 96.
        val _0 = STROKE_WIDTH * 2
        val _0top = STROKE_WIDTH * 2
        val _100 = width - _0
        val _100top = height - _0top
        path.reset()
        // With the top-left corner cut, the path starts past the cut, so the last segments below
        // draw the diagonal back to this point.
        if (CUT_TOP_LEFT_EDGE) {
            path.moveTo(_0 + CORNER, _0top)
        } else {
            path.moveTo(_0, _0top)
        }

        if (CUT_TOP_RIGHT_EDGE) {
            path.lineTo(_100 - CORNER, _0top)
            path.lineTo(_100, _0top + CORNER)
        } else {
            path.lineTo(_100, _0top)
        }

        if (CUT_BOTTOM_RIGHT_EDGE) {
            path.lineTo(_100, _100top - CORNER)
            path.lineTo(_100 - CORNER, _100top)
        } else {
            path.lineTo(_100, _100top)
        }

        if (CUT_BOTTOM_LEFT_EDGE) {
            path.lineTo(_0 + CORNER, _100top)
            path.lineTo(_0, _100top - CORNER)
        } else {
            path.lineTo(_0, _100top)
        }
        // This closes the left side: with a cut, the path climbs to CORNER below the top, then
        // runs diagonally to the start point.
        if (CUT_TOP_LEFT_EDGE) {
            path.lineTo(_0, _0top + CORNER)
            path.lineTo(_0 + CORNER, _0top)
        } else {
            path.lineTo(_0, _0top)
        }
        path.close()
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        if (SHOW_RECTANGLE_INSIDE) {
            // The fill is inset by four stroke widths, twice the outline's inset, and keeps square
            // corners, so stroke 2 fills from 8 to width minus 8.
            val _0 = STROKE_WIDTH * 4
            val _100 = thatWidth - _0
            val _100top = thatHeight - _0
            val rectInsidePaint = Paint()
            rectInsidePaint.color = RECT_INSIDE_COLOR
            canvas.drawRect(_0, _0, _100, _100top, rectInsidePaint)
        }
        canvas.drawPath(path, border)
    }

    /**
     * Each flag cuts one corner; all false, the default, leaves a plain rectangle.
     */
    open class CutCornersShape(val cutTopLeftEdge: Boolean = false, val cutTopRightEdge: Boolean = false, val cutBottomLeftEdge: Boolean = false, val cutBottomRightEdge: Boolean = false)

    /**
     * Without reversal this cuts top-left and bottom-right; with reversal it cuts top-right and
     * bottom-left.
     */
    class DiagonalCutCornersShape @JvmOverloads constructor(reversal: Boolean = false) : CutCornersShape(!reversal, reversal, reversal, !reversal)
}
