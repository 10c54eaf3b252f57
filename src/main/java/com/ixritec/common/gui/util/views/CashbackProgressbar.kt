/*
 * Shows progress as a horizontal row of equal-width image items and rebuilds the row each time the
 * bounds or progress change. setMinMax and setProgress store their value and call
 * initDefaultSettings. It replaces the children with max minus min passive items, or one item once
 * progress reaches max. setupProgressViews then switches the images to active or full. The
 * defaults give ten passive items.
 */
package com.ixritec.common.gui.util.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixritec.common.R
import com.ixritec.common.util.asPx
import org.jetbrains.anko.childrenSequence

/** крутой прогрессбар, в котором 3 вида прогресса: пассивное состояние, активное и состояние полный прогресс */
class CashbackProgressbar : LinearLayout {

    private var min = 0

    private var progress = 0

    private var max = 10

    constructor(context: Context) : super(context) {
        initDefaultSettings()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDefaultSettings()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initDefaultSettings()
    }

    /**
     * Kotlin runs these initializers right after the super call and before each constructor body,
     * so initDefaultSettings already sees them.
     */
    private var passiveItemResource = R.drawable.item_cashback_progress_passive
    private var activeItemResource = R.drawable.item_cashback_progress_active
    private var fullItemResource = R.drawable.item_cashback_progress_full

    /**
     * Weight 1 with MATCH_PARENT gives every item an equal share of the row, and each item starts
     * with the passive image.
     */
    private fun getItemView(): ImageView = ImageView(context).apply {
        adjustViewBounds = true
        setImageResource(passiveItemResource)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f).also {
            it.setMargins(4.asPx(), 4.asPx(), 4.asPx(), 4.asPx())
        }
    }

    private fun initDefaultSettings() {
        orientation = HORIZONTAL

        // Because the row is rebuilt from scratch, setupProgressViews only has to change images,
        // since every new item starts passive.
        if (childCount != 0) {
            removeAllViews()
        }

        // At or above max the row collapses into a single item, which setupProgressViews then
        // marks full.
        if (progress >= max) {
            addView(getItemView())
        } else {
            for (item in min until max) {
                addView(getItemView())
            }
        }

        setupProgressViews()
    }

    private fun setupProgressViews() {
        if (childCount == 0)
            return

        // The first `progress - min` children by index become active: with min 2, max 5 and
        // progress 3, one of the three items is active.
        if (progress >= max) {
            childrenSequence()
                .mapNotNull { it as? ImageView }
                .forEach {
                    it.setImageResource(fullItemResource)
                }
        } else {
            var num = 0
            childrenSequence()
                .mapNotNull { it as? ImageView }
                .forEach {
                    if (num < progress - min) {
                        it.setImageResource(activeItemResource)
                    }
                    num++
                }
        }
    }

    fun setMinMax(min: Int, max: Int, onError: (() -> Unit)? = null) {
        if (min >= max) {
            // The throw happens only when onError is null; a given callback runs and the new
            // bounds are still stored.
            onError?.invoke() ?: throw RuntimeException("min must be less than max")
        }

        this.min = min
        this.max = max

        initDefaultSettings()
    }

    fun setProgress(progress: Int, onError: (() -> Unit)? = null) {
        // Only the lower bound is checked: progress 12 with max 10 is accepted and shows one full
        // item.
        if (progress < min) {
            onError?.invoke() ?: throw RuntimeException("progress must be <= than max and >= min")
        }

        this.progress = progress

        initDefaultSettings()
    }
}
