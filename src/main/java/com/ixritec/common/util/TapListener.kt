/*
 * Turns a horizontal swipe on a view into a back or forward callback by comparing the finger's x
 * position on press and on release. Example: down at 300 and up at 150 gives deltaX 150, which is
 * over 100, so onForwardSlide fires; up at 450 gives -150 and onBackSlide fires.
 */
package com.ixritec.common.util

import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View

class TapListener(private val callback: TapListener.TapCallback) : View.OnTouchListener {

    private var downX: Int = 0
    private var upX: Int = 0
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            ACTION_DOWN -> {
                downX = event.x.toInt()
                // Consuming the press is what lets the view receive the matching ACTION_UP.
                return true
            }
            ACTION_UP -> {
                upX = event.x.toInt()
                val deltaX = downX - upX
                // swipe horizontal?
                if (Math.abs(deltaX) > 100) {
                    // left or right
                    if (deltaX < 0) {
                        callback.onBackSlide()
                        return true
                    }
                    if (deltaX > 0) {
                        callback.onForwardSlide()
                        return true
                    }
                }
            }
        }
        // Drags of 100 pixels or less, and all other actions, are left unconsumed.
        return false
    }

    interface TapCallback {
        fun onBackSlide()
        fun onForwardSlide()
    }
}
