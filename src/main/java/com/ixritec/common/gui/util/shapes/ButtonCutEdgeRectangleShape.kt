/*
 * Button outline with the top-left and bottom-right corners cut, corner 12 and stroke 2 through
 * asPx, no inner fill, and a stroke color the caller can override.
 */
package com.ixritec.common.gui.util.shapes

import com.ixritec.common.R
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asPx

class ButtonCutEdgeRectangleShape(frameColor: Int = R.color.highlightMainColor.asColor()) : CutEdgeRectangleShape(
        cutParams = DiagonalCutCornersShape(),
        showRectangleInside = false,
        strokeColor = frameColor,
        cornerSize = 12.asPx(),
        strokeSize = 2.asPx(),
        rectInsideColor = R.color.panelTopColor.asColor())
