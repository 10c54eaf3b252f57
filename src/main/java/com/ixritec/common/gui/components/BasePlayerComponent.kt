/*
 * Base class for video player components: it keeps the host view and activity passed to attach,
 * and tracks a video id plus initialized and playing flags. These three values are written to the
 * saved-state bundle under keys prefixed with playerName, so several players can share one bundle,
 * and attach reads them back through setData. Subclasses use the lookup helpers to find views
 * inside or above the attached view.
 */
package com.ixritec.common.gui.components

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.ixritec.common.gui.base.BaseComponent

abstract class BasePlayerComponent : BaseComponent() {
    protected var view: View? = null
    protected var activity: Activity? = null
    abstract val playerName: String

    protected var videoId: String? = null
    protected var initialized: Boolean = false
    protected var playing = false

    abstract fun stop()

    /**
     * The saved flags are restored only when a bundle is given; with a null bundle the current
     * fields are left unchanged.
     */
    override fun attach(activity: Activity, view: View, savedInstanceState: Bundle?) {
        this.view = view
        this.activity = activity
        savedInstanceState?.run {
            setData(
                getString("${playerName}VideoId", null),
                getBoolean("${playerName}Initialized", false),
                getBoolean("${playerName}Playing", false)
            )
        }
    }

    /**
     * The view is kept, so findViewById still works after detach, while findParentViewById now
     * takes the two-level branch because the null activity never matches portrait.
     */
    override fun detach() {
        activity = null
        initialized = false
        playing = false
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putString("${playerName}VideoId", videoId)
        bundle.putBoolean("${playerName}Initialized", initialized)
        bundle.putBoolean("${playerName}Playing", playing)
        super.onSaveInstanceState(bundle)
    }

    fun setData(videoId: String?, initialized: Boolean, playing: Boolean) {
        this.videoId = videoId
        this.initialized = initialized
        this.playing = playing
    }

    protected fun findViewById(id: Int): View = view!!.findViewById<View>(id)

    /**
     * Climbs four ancestors in portrait and two otherwise, then searches that subtree. Returns
     * null if any ancestor is not a ViewGroup or the id is absent, and throws if attach was never
     * called.
     */
    protected fun findParentViewById(id: Int): View? {
        val v = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            view!!
                .parentVG()?.parentVG()?.parentVG()?.parentVG()
        } else {
            view!!
                .parentVG()?.parentVG()
        }
        return v?.findViewById(id)
    }

    private fun View.parentVG() = parent as? ViewGroup
}
