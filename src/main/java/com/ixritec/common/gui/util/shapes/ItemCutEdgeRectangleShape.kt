/*
 * Item outline with only the top-right corner cut, a white stroke, corner 22, stroke 2 and no
 * inner fill.
 */
package com.ixritec.common.gui.util.shapes

import com.ixritec.common.R
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asPx

class ItemCutEdgeRectangleShape : CutEdgeRectangleShape(
        CutCornersShape(cutTopRightEdge = true),
        false,
        android.R.color.white.asColor(),
        22.asPx(),
        2.asPx(),
        R.color.panelTopColor.asColor())
