/*
 * Edit-text outline with the top-left and bottom-right corners cut, corner 22, stroke 2,
 * panelTopColor stroke and no inner fill.
 */
package com.ixritec.common.gui.util.shapes

import com.ixritec.common.R
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asPx

class EditTextCutEdgeRectangleShape : CutEdgeRectangleShape(
        DiagonalCutCornersShape(),
        false,
        R.color.panelTopColor.asColor(),
        22.asPx(),
        2.asPx(),
        R.color.panelTopColor.asColor())
