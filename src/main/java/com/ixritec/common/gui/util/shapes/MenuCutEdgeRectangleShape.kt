/*
 * Menu outline with the top-left and bottom-right corners cut and a white stroke, with the inner
 * rectangle filled in panelTopColor.
 */
package com.ixritec.common.gui.util.shapes

import com.ixritec.common.R
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asPx

class MenuCutEdgeRectangleShape : CutEdgeRectangleShape(
        DiagonalCutCornersShape(),
        true,
        android.R.color.white.asColor(),
        22.asPx(),
        2.asPx(),
        R.color.panelTopColor.asColor())
