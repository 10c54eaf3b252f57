/*
 * Supplies empty repeat and start handlers, so subclasses only need to implement onAnimationEnd.
 */
package com.ixritec.common.util

import android.view.animation.Animation

abstract class SimpleAnimationListener : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
