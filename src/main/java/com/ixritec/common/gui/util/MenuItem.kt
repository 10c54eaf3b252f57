/*
 * A FrameLayout that reads styled XML attributes, inflates one of three item layouts into itself,
 * and finds the caption, subcaption, icon and optional action views. The default and active colors
 * are fixed once in init, and setActive later switches the text and action tint between them.
 * Click listeners and backgrounds go to the inner main_content layout, not to the frame itself.
 * The flavor attributes can swap the background for a cut-edge shape. When the default layout is
 * turned off, the icon is reordered and padding and margins are adjusted.
 */
package com.ixritec.common.gui.util

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.IUiFlavorConfigurable
import com.ixritec.common.gui.util.shapes.MenuCutEdgeRectangleShape
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asColorStateList
import com.ixritec.common.util.asDp
import com.ixritec.common.util.asPx
import com.ixritec.common.util.hide
import com.ixritec.common.util.show

class MenuItem(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Holds a color resource id, not a resolved color. It is converted with asColorStateList or
     * asColor wherever it is used, and the same holds for subCaptionDefaultColor.
     */
    private val captionDefaultColor: Int
    private val subCaptionDefaultColor: Int
    /**
     * Resolved at construction. Used to tint an ImageView action when the item becomes inactive.
     */
    private val iconDefaultColor: Int = R.color.highlightIconColor.asColor()

    /**
     * Already a resolved color int, unlike the default colors, so setActive applies it directly.
     */
    private val activeColor: Int
    private val subCaptionActiveColor: Int

    // Views ------------------------
    private val icon: ImageView
    private val caption: TextView
    private val subCaption: TextView
    /**
     * Nullable because findViewById returns null when the inflated layout has no view with this
     * id. Every later use is guarded.
     */
    private val action: View?
    private val main: LinearLayout

    private val uifcs: MutableList<IUiFlavorConfigurable> = mutableListOf()

    init {
        // The returned TypedArray must be recycled once all reads are done, which happens below
        // before inflation.
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.MenuItem, 0, 0)

        // Indices into the R.styleable.MenuItem attribute array
        val captionText = attributes.getResourceId(R.styleable.MenuItem_m22Caption, 0)
        // A value of 0 means the attribute was not set. The checks after inflation skip setting
        // the icon, caption or background in that case.
        val iconDrawable: Int = attributes.getResourceId(R.styleable.MenuItem_m25Icon, 0)
        val backgroundDrawable = attributes.getResourceId(R.styleable.MenuItem_m21ItemBackground, 0)
        captionDefaultColor = attributes.getResourceId(
            R.styleable.MenuItem_m34CaptionColor,
            R.color.textHighlightColor2
        )
        subCaptionDefaultColor = attributes.getResourceId(
            R.styleable.MenuItem_m32SubCaptionColor,
            R.color.textAlterColor
        )

        // textLayout takes precedence over iconLayout in the layout selection. If neither is set,
        // the plain menu_item layout is used.
        val textLayout = attributes
            .getBoolean(R.styleable.MenuItem_m33TextLayout, false)
        val iconLayout = attributes
            .getBoolean(R.styleable.MenuItem_m26IconLayout, false)
        val wTeamsFlavor = attributes
            .getBoolean(R.styleable.MenuItem_m28TeamsFlavor, false)
        val nHCirFlavor = attributes
            .getBoolean(R.styleable.MenuItem_m30CutEdgeFlavor, false)
        val nHStdFlavor = attributes
            .getBoolean(R.styleable.MenuItem_m29StdFlavor, false)
        // Defaults to true. Setting it to false triggers the icon reordering and padding block at
        // the end of init.
        val defaultLayout = attributes
            .getBoolean(R.styleable.MenuItem_m27DefaultLayout, true)

        val actionVisible = attributes.getBoolean(R.styleable.MenuItem_m31ActionVisible, true)
        activeColor = attributes.getResourceId(
            R.styleable.MenuItem_m20ActiveColor,
            R.color.highlightActiveColor
        ).asColor()
        subCaptionActiveColor = attributes.getResourceId(
            R.styleable.MenuItem_m23SubCaptionActiveColor,
            R.color.highlightActiveColor
        ).asColor()

        attributes.recycle()

        // Select Layout
        when {
            // Inflating with this frame as the root attaches the children, so the findViewById
            // calls below find them.
            textLayout -> inflate(context, R.layout.menu_item_text, this)
            iconLayout -> inflate(context, R.layout.menu_item_icon, this)
            else       -> inflate(context, R.layout.menu_item, this)
        }

        icon = findViewById(R.id.item_icon)
        caption = findViewById(R.id.item_caption)
        subCaption = findViewById(R.id.item_subcaption)
        action = findViewById<View?>(R.id.action)
        main = findViewById(R.id.main_content)

        // The inner clickable layout takes the id that the XML declared on this item.
        main.id = id
        caption.setTextColor(captionDefaultColor.asColorStateList())
        subCaption.setTextColor(subCaptionDefaultColor.asColorStateList())

        if (iconDrawable != 0) {
            setIcon(iconDrawable)
        }
        if (captionText != 0) {
            setCaption(captionText)
        }
        if (backgroundDrawable != 0) {
            // The cut-edge flavor replaces the resource background with a ShapeDrawable. This only
            // happens when a background attribute was given at all.
            if (nHCirFlavor) {
                setItemBackground(ShapeDrawable(MenuCutEdgeRectangleShape()))
            } else {
                setItemBackground(backgroundDrawable)
            }
        }
        if (action != null) {
            // GONE rather than INVISIBLE, so a hidden action takes no space.
            action.visibility = if (actionVisible) View.VISIBLE else View.GONE
        }

        if (!defaultLayout) {
            // Removing the icon and adding it back places it last among main's children, after the
            // text views.
            main.removeView(icon)
            main.addView(icon)

            val pad = context.resources.getDimensionPixelSize(R.dimen.lol_menu_item_vertical_padding)
            // pad is in pixels. When its asDp value exceeds 14, 12.asPx() is cut from the top
            // padding only. For example, if pad is 40, asDp gives 20 and 12.asPx() gives 24, the
            // top padding is 16 and the bottom stays 40.
            val topPaddingCut = if (pad.asDp() > 14) 12.asPx() else 0
            main.setPadding(32.asPx(), pad - topPaddingCut, 16.asPx(), pad)

            (main.layoutParams as LayoutParams).setMargins(22.asPx(), 0, 22.asPx(), 0)
        }
    }

    /**
     * Taps are handled by main, which also carries the background, rather than by the outer frame.
     */
    override fun setOnClickListener(clickListener: View.OnClickListener) {
        main?.setOnClickListener(clickListener)
    }

    /**
     * The active state applies resolved color ints directly, while the inactive state resolves the
     * stored resource ids with asColor. Only an ImageView action is tinted.
     */
    fun setActive(active: Boolean) {
        if (active) {
            caption?.setTextColor(activeColor)
            subCaption?.setTextColor(subCaptionActiveColor)
            action?.let {
                if (it is ImageView) it.setColorFilter(activeColor)
            }
        } else {
            caption?.setTextColor(captionDefaultColor.asColor())
            subCaption?.setTextColor(subCaptionDefaultColor.asColor())
            action?.let {
                if (it is ImageView) it.setColorFilter(iconDefaultColor)
            }
        }
    }

    fun setCaption(caption: String?) {
        this.caption?.text = caption
    }

    /**
     * Null hides the subcaption view, and non-null text shows it.
     */
    fun setSubCaption(subCaption: String?) {
        this.subCaption?.apply {
            text = subCaption
            if (subCaption != null) show() else hide()
        }
    }

    /**
     * This private overload takes a string resource id and is used by init. The public overload
     * takes plain text.
     */
    private fun setCaption(caption: Int) {
        this.caption?.setText(caption)
    }

    private fun setIcon(drawable: Int) {
        icon?.setImageResource(drawable)
    }

    /**
     * After a 100 ms delay, the subcaption fades in and out endlessly, each direction taking 1000
     * ms. It is also shown, so the effect is visible even if setSubCaption hid it. Any exception
     * hides it instead.
     */
    fun animateSubCaption() {
        postDelayed({
            try {
                val animation = AlphaAnimation(0.0F, 1.0F)
                // REVERSE combined with INFINITE makes the alpha run 0 to 1, then 1 to 0, over and
                // over.
                animation.repeatMode = Animation.REVERSE
                animation.repeatCount = Animation.INFINITE
                animation.duration = 1000

                subCaption.startAnimation(animation)
                subCaption.show()
            } catch (ex: Exception) {
                subCaption.hide()
            }
        }, 100)
    }

    private fun applyUifcs(
        activity: Activity?,
        view: View,
        savedInstanceState: Bundle?
    ) = uifcs.forEach { it.applyFlavorUiConfig(activity, view, savedInstanceState) }

    /**
     * Backgrounds are set on main, the same view that receives clicks.
     */
    private fun setItemBackground(resId: Int) {
        main?.setBackgroundResource(resId)
    }

    private fun setItemBackground(drawable: Drawable) {
        main?.setBackground(drawable)
    }

}
