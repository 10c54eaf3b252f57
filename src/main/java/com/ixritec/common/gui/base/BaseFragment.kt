/*
 * Base for screens that inflate a layout by resource id and then run the subclass's initUI, after
 * which they attach every registered component. Components are then told to save state and, when
 * the fragment is destroyed, to detach. Once the activity exists, the support action bar is set up
 * from the title, and the UI flavor configurables are applied. Coroutine helpers run work on IO or
 * Main in the view lifecycle scope, and log any failure to start.
 */
package com.ixritec.common.gui.base

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ixritec.common.config.IUiFlavorConfigurable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

abstract class BaseFragment(
    private val layoutId: Int,
    private val titleText: String?
) : Fragment() {
    /**
     * Components are attached, saved and detached in list order.
     */
    protected val components = mutableListOf<BaseComponent>()
    protected val uifcs = mutableListOf<IUiFlavorConfigurable>()

    abstract fun initUI(view: View, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUI runs first, so components a subclass adds here are attached with the same view
        // and bundle.
        initUI(view, savedInstanceState)
        attachComponents(requireActivity(), view, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Components write their data into outState before the base Fragment saves its own.
        saveComponentsData(outState)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()

        detachComponents()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.let { actionBar ->
            configureActionBar(actionBar)

            view?.let { view ->
                applyUifcs(activity as AppCompatActivity, view, savedInstanceState)
            }
        }
    }

    open fun configureActionBar(actionBar: ActionBar) {
        // A null title hides the bar. Any non-null title, even an empty one, shows it with the up
        // arrow.
        titleText?.let {
            actionBar.title = it
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setShowHideAnimationEnabled(false)
            actionBar.show()
        } ?: run {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setShowHideAnimationEnabled(false)
            actionBar.hide()
        }
    }

    open fun applyUifcs(
        activity: Activity,
        view: View,
        savedInstanceState: Bundle?
    ) {
        uifcs.forEach { uifc -> uifc.applyFlavorUiConfig(activity, view, savedInstanceState) }
    }

    open fun attachComponents(activity: Activity, view: View, savedInstanceState: Bundle?) {
        components.forEach { it.attach(activity, view, savedInstanceState) }
    }

    open fun saveComponentsData(outState: Bundle) {
        components.forEach { it.onSaveInstanceState(outState) }
    }

    open fun detachComponents() {
        components.forEach { it.detach() }
    }

    /**
     * Runs loading on IO, then hands its result to then on Main. The UI step is
     * dropped if the fragment is no longer visible by then.
     */
    fun <P> doAsyncAndThenUi(
        loading: suspend CoroutineScope.() -> P,
        then: suspend CoroutineScope.(P) -> Unit
    ) = doAsync {
        // This runs on IO. doOnUi then launches a second coroutine for then, and that step is
        // skipped if the fragment is not visible.
        val result = loading()
        doOnUi {
            then(result)
        }
    }

    fun <P> doAsync(doOnAsyncBlock: suspend CoroutineScope.() -> P?) {
        try {
            // viewLifecycleOwner throws when the fragment has no view; the catch below logs that.
            // Exceptions inside the block are not caught here, because launch returns before the
            // block runs.
            coroutineWork(
                doOnAsyncBlock = {
                    return@coroutineWork doOnAsyncBlock()
                },
                coroutineScope = viewLifecycleOwner.lifecycleScope,
                context = Dispatchers.IO
            )
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    fun <P> doOnUi(doOnAsyncBlock: suspend CoroutineScope.() -> P?) {
        try {
            // When the fragment is hidden or detached, the block is skipped without any signal to
            // the caller. Checked on the main thread: read from the IO thread it can catch the view
            // INVISIBLE while its transaction is still adding it, and drop the block.
            coroutineWork(
                doOnAsyncBlock = {
                    return@coroutineWork if (isVisible) doOnAsyncBlock() else null
                },
                coroutineScope = viewLifecycleOwner.lifecycleScope,
                context = Dispatchers.Main
            )
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    private inline fun <P> coroutineWork(
        crossinline doOnAsyncBlock: suspend CoroutineScope.() -> P?,
        coroutineScope: CoroutineScope,
        context: CoroutineContext
    ) {
        try {
            // Both launch and withContext run inside the view lifecycle scope, so the work is
            // cancelled when the view is destroyed. withContext only switches the dispatcher the
            // block runs on.
            coroutineScope.launch {
                withContext(context) {
                    doOnAsyncBlock()
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }
}
