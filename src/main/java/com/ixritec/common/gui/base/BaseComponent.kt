package com.ixritec.common.gui.base

import android.app.Activity
import android.os.Bundle
import android.view.View

/**
 * Base class to split screen on parts (as Activity or Fragment)
 */
abstract class BaseComponent {

    /**
     * Call when [Activity] was started and is active.
     */
    abstract fun attach(activity: Activity, view: View, savedInstanceState: Bundle?)

    /**
     * Call when [Activity] stopped.
     */
    abstract fun detach()

    /**
     * Call when [Activity] sends request to save content.
     */
    open fun onSaveInstanceState(bundle: Bundle) {
    }
}
