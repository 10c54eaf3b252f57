/*
 * Lets a screen apply flavor-specific UI setup; extra parameters are ignored by default.
 */
package com.ixritec.common.config

import android.app.Activity
import android.os.Bundle
import android.view.View

interface IUiFlavorConfigurable {
    fun applyFlavorUiConfig(activity: Activity?, view: View?, savedInstanceState: Bundle?)

    fun putAdditionalParams(params: List<Any>) {}
}
