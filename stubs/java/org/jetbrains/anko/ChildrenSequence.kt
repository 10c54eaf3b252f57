// Stand-in for Anko's childrenSequence, which can't be had here (Anko is not served): the direct
// children of a ViewGroup, in index order.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
