/*
 * Gives activities shared behaviour: flavor-specific UI configurators, back navigation that also
 * handles the toolbar home button, and coroutine helpers bound to the activity lifecycle.
 * Subclasses fill uifcs and then call applyUifcs with their root view. The doAsync and doOnUi
 * helpers launch on lifecycleScope, so their work is cancelled when the activity is destroyed.
 */
package com.ixritec.common.gui.base

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixritec.common.config.IUiFlavorConfigurable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseActivity : AppCompatActivity() {

    protected val uifcs: MutableList<IUiFlavorConfigurable> = mutableListOf()

    open fun applyUifcs(activity: Activity, view: View, savedInstanceState: Bundle?) {
        // Configurators run in insertion order, and an empty list leaves the view unchanged.
        for (uifc in uifcs) {
            uifc.applyFlavorUiConfig(activity, view, savedInstanceState)
        }
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // With exactly one back-stack entry, only that fragment is popped and the activity stays
        // open; any other count falls through to default back handling.
        if (fragmentManager.backStackEntryCount == 1) {
            fragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    fun <P> doAsync(doOnAsyncBlock: suspend CoroutineScope.() -> P) {
        coroutineWork(doOnAsyncBlock, this.lifecycleScope, Dispatchers.IO)
    }

    fun <P> doOnUi(doOnAsyncBlock: suspend CoroutineScope.() -> P) {
        coroutineWork(doOnAsyncBlock, this.lifecycleScope, Dispatchers.Main)
    }

    /**
     * Launches [doOnAsyncBlock] in [coroutineScope], running it in [context].
     */
    private inline fun <P> coroutineWork(
        crossinline doOnAsyncBlock: suspend CoroutineScope.() -> P,
        coroutineScope: CoroutineScope,
        context: CoroutineContext
    ) {
        // The result P is discarded.
        coroutineScope.launch { withContext(context) { doOnAsyncBlock() } }
    }
}
