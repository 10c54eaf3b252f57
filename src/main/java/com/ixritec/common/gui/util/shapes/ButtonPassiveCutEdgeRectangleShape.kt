/*
 * Same cut-corner button outline as the default button shape, but with a fixed white stroke and no
 * inner fill.
 */
package com.ixritec.common.gui.util.shapes

import com.ixritec.common.R
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asPx

class ButtonPassiveCutEdgeRectangleShape : CutEdgeRectangleShape(
        DiagonalCutCornersShape(),
        false,
        android.R.color.white.asColor(),
        12.asPx(),
        2.asPx(),
        R.color.panelTopColor.asColor())
