/*
 * Turns progress into a triangle wave: 0.25 gives 0.5, 0.5 gives 1, and 0.75 gives 0.5.
 */
package com.ixritec.common.util

import android.view.animation.Interpolator

class ReverseInterpolator : Interpolator {

    override fun getInterpolation(input: Float): Float {
        return if (input > .5)
            (1 - input) * 2f
        else
            input * 2f
    }
}
