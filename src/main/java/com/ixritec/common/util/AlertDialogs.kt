/*
 * Builds a GldAlertBuilder for a context and runs the init block on it. The fragment variant
 * throws if no activity is attached.
 */
package com.ixritec.common.util

import android.content.Context
import androidx.fragment.app.Fragment

inline fun Fragment.alert(theme: Int? = null, init: GldAlertBuilder.() -> Unit): GldAlertBuilder = activity!!.alert(theme, init)

inline fun Context.alert(theme: Int? = null, init: GldAlertBuilder.() -> Unit): GldAlertBuilder = GldAlertBuilder(this, theme).apply { init() }
