/*
 * Shows a full-screen dialog whose WebView loads a fixed URL and then works through a list of
 * scripts before the page is shown to the user. The host calls attach first; showWebView then
 * builds the dialog, binds its views and installs ScriptWebClient. On the first page that finishes
 * loading, the client clears localStorage, and StorageClearCallback reloads the page; after that
 * the scripts run one at a time. Scripts are evaluated in the page or typed as key events, and
 * each reports back through a shared loopCallback. When the scripts end, fail or stall,
 * initWebView hides the progress bar and shows the page, with optional tips that copy the player
 * id and code.
 */
package com.ixritec.common.gui.components

import android.app.Activity
import android.app.Dialog
import android.app.Instrumentation
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.base.BaseComponent
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.hide
import com.ixritec.common.util.show
import com.ixritec.common.util.toast
import timber.log.Timber

/**
 * The client takes the scripts list when showWebView creates it, so a later reassignment of
 * scripts does not reach a client that already exists.
 */
class WebViewComponent(private val url: String, private var scripts: List<Script>) : BaseComponent() {

    /**
     * Null before attach and after detach; the client and its typing thread check it before they
     * touch the UI.
     */
    private var activity: Activity? = null
    private var dialog: Dialog? = null
    private var dialogWindow: Window? = null

    private var progressBar: ProgressBar? = null
    private var llUserData: LinearLayout? = null
    private var btnOk: Button? = null
    private var btnBrowser: Button? = null
    private var tvFirstData: TextView? = null
    private var tvSecondData: TextView? = null
    /**
     * These stay null until initViews runs inside showWebView; the client reaches them with !!, so
     * it must only be called after showWebView has run.
     */
    private var webView: WebView? = null

    override fun attach(activity: Activity, view: View, savedInstanceState: Bundle?) {
        this.activity = activity
    }

    override fun detach() {
        // The dialog and its page go with the screen.
        dialog?.dismiss()
        webView?.destroy()
        activity = null
    }

    /**
     * Takes effect on the next showWebView, because a running ScriptWebClient keeps its own
     * reference.
     */
    fun setScripts(scripts: List<Script>) {
        this.scripts = scripts
    }

    /**
     * Needs attach to have set activity; playerId and code are passed only for the tips that
     * initWebView may show.
     */
    fun showWebView(playerId: String?, code: String?) {
        dialog = Dialog(activity, R.style.fullScreeDialog)
        dialogWindow = dialog!!.window
        dialog!!.setContentView(R.layout.web_view_dialog)
        dialog!!.show()

        // Runs after setContentView so that findViewById can find the layout's views.
        initViews()

        btnOk!!.setOnClickListener { dialog!!.dismiss() }
        btnBrowser!!.setOnClickListener { openUrlInBrowser() }

        webView!!.loadUrl(url)
        // loadUrl returns before the page finishes loading, so the client is in place in time for
        // onPageFinished.
        webView!!.webViewClient = ScriptWebClient(scripts, playerId, code)
    }

    private fun initViews() {
        progressBar = dialog!!.findViewById<View>(R.id.pbWebProgress) as ProgressBar
        llUserData = dialog!!.findViewById<View>(R.id.llUserData) as LinearLayout
        btnOk = dialog!!.findViewById<View>(R.id.btnOk) as Button
        btnBrowser = dialog!!.findViewById<View>(R.id.btnBrowser) as Button
        tvFirstData = dialog!!.findViewById<View>(R.id.tvFirstData) as TextView
        tvSecondData = dialog!!.findViewById<View>(R.id.tvSecondData) as TextView
        webView = dialog!!.findViewById<View>(R.id.webViewDialog) as WebView

        webView!!.clearFormData()

        val settings = webView!!.settings

        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app.
        CookieManager.getInstance().setAcceptCookie(false)
        settings.saveFormData = false
        settings.setSavePassword(false)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = false
        settings.setAppCacheEnabled(false)
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Hands the same URL to whatever app handles ACTION_VIEW; if no app can handle it, the error
     * is logged, and the dialog closes in either case.
     */
    private fun openUrlInBrowser() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "no browser for $url")
        }
        dialog!!.dismiss()
    }

    /**
     * script holds the JavaScript source for JS and JS_ASYNC entries; text holds the characters
     * that a NATIVE entry types.
     */
    class Script(val type: ScriptFillType, val script: String?, val text: String?)

    enum class ScriptFillType {
        JS, //синхронно
        JS_ASYNC, //асинхронно
        NATIVE //через нативный ввод
    }

    /**
     * Holds the progress of the script run for the page that is currently loaded; every method
     * here runs on the UI thread except the typing thread in executeNativeScript.
     */
    @Suppress("INACCESSIBLE_TYPE")
    inner class ScriptWebClient(private val scripts: List<Script>,
                                private val playerId: String?,
                                private val code: String?) : WebViewClient() {
        /**
         * Starts at -1 because executeNextScript increments before it reads, so the first script
         * run is the one at index 0.
         */
        private var scriptIndex = -1
        /**
         * Internal so that StorageClearCallback can set it; once it is true, every later
         * onPageFinished goes straight to the scripts.
         */
        internal var wasStorageCleared = false
        private var isViewInited = false
        /**
         * Shared by the JS runners, the native typer and the page bridge; it is rebuilt on each
         * onPageFinished that reaches the scripts.
         */
        private var loopCallback: ValueCallback<String>? = null

        /**
         * Every navigation stays inside this WebView and restarts the scripts from index 0, with
         * the bridge registered again for the new page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            isViewInited = false
            scriptIndex = -1
            addJsCallback(view)
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // The failing URL is loaded again, so each error starts a new attempt.
            view.loadUrl(failingUrl)
        }

        override fun onPageFinished(view: WebView, finalUrl: String) {
            super.onPageFinished(view, finalUrl)
            // With zero content height the page is treated as not loaded: nothing is revealed, and
            // the progress bar stays up until a later finish.
            if (view.contentHeight == 0) { //страница не прогрузилась
                return
            }

            // evaluateJavascript needs KitKat, so on older devices, or with no scripts, the page
            // is shown straight away and the tips may appear.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || scripts == null || scripts.isEmpty()) {
                initWebView(false)
                return //скрипты не прогрузятся
            }

            if (!wasStorageCleared) {
                // The page sees the bridge from its next load on: the reload below and later ones.
                addJsCallback(view)
                //чистим хранилище
                val script =
                        ("(function() {\n" +
                                "\t                        localStorage.clear();\n" +
                                "\t                        return 'ok';\n" +
                                "                        })();")
                // The callback sets wasStorageCleared and reloads finalUrl, so this method runs
                // again and goes on to the scripts.
                executeJsScript(view, script, StorageClearCallback(this, view, finalUrl))
                return
            }

            val handler = Handler()
            loopCallback = object : ValueCallback<String> {
                override fun onReceiveValue(result: String) {
                    val script = scripts.getOrNull(scriptIndex)
                    // evaluateJavascript delivers results JSON-encoded, so a script that returns
                    // 'state_ok' arrives as "\"state_ok\"". Any other result from a JS_ASYNC
                    // script means waiting for the page bridge; if scriptIndex still has the same
                    // value 5000 ms later, the page is shown with the tips.
                    if ("\"state_ok\"" != result && script?.type == ScriptFillType.JS_ASYNC) { //сценарий еще выполняется
                        val currentScriptIndex = scriptIndex
                        //по таймеру проверяем - находимся ли мы еще в том же сценарии или его уже пора прервать
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                if (currentScriptIndex == scriptIndex) { //мы не сменили сценарий
                                    initWebView(false) //принудительно отменяем сценарий
                                }
                            }
                        }, 5000)
                    } else { //ок, сценарий завершился штатно, двигаем дальше
                        // A 1000 ms pause separates each script from the next one.
                        if ("\"state_ok\"" == result) { //двигаемся к следующему сценарию
                            handler.postDelayed({ executeNextScript(view) }, 1000)
                        } else { //"finish" - сценарии кончились
                            // When the scripts run out, initWebView(true) keeps the tips hidden;
                            // any other result, such as "\"state_error\"" or an unexpected value
                            // from a JS script, shows them.
                            val needClickLogIn = "finish" == result
                            initWebView(needClickLogIn)
                        }
                    }
                }
            }

            executeNextScript(view)
        }

        /**
         * Example with two scripts: the calls run indices 0 and 1, and the third call reaches
         * index 2 and reports "finish".
         */
        private fun executeNextScript(view: WebView) {
            scriptIndex++
            if (scripts.size <= scriptIndex) { //сценарии закончились
                loopCallback!!.onReceiveValue("finish")
                return
            }

            val script = scripts[scriptIndex]
            if (script.type == ScriptFillType.JS) {
                executeJsScript(view, script.script, loopCallback)
            } else if (script.type == ScriptFillType.JS_ASYNC) {
                executeAsyncJsScript(view, script.script, loopCallback)
            } else if (script.type == ScriptFillType.NATIVE) {
                // A null text types nothing and reports "\"state_ok\"" after the 200 ms wait.
                executeNativeScript(view, if (script.text == null) "" else script.text, loopCallback)
            }
        }

        private fun executeJsScript(view: WebView, script: String?, callback: ValueCallback<String>?) {
            // The page's last expression value reaches the callback on the UI thread.
            view.evaluateJavascript(script, callback)
        }

        /**
         * This is the same call as the synchronous runner; the only difference is that
         * loopCallback treats a result other than ok as waiting rather than as done.
         */
        private fun executeAsyncJsScript(view: WebView, script: String?, callback: ValueCallback<String>?) {
            view.evaluateJavascript(script, callback)
        }

        private fun addJsCallback(view: WebView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.addJavascriptInterface(object : Any() {
                    @JavascriptInterface
                    @Suppress(
                            "UNUSED_PARAMETER",
                            "WeakerAccess",
                            "DeprecatedCallableAddReplaceWith"
                    )
                    @android.annotation.TargetApi(Build.VERSION_CODES.KITKAT)
                    fun jsCallback(result: String) {
                        // Called on the bridge's own thread: the WebView and the scripts go on
                        // on the UI thread. The interface removes itself on its first call, so one
                        // async script reports completion only once. The name must match the
                        // string passed to addJavascriptInterface.
                        view.post {
                            view.removeJavascriptInterface("jsCallback")
                            // The page's result argument is ignored, and completion is always
                            // reported as "\"state_ok\"".
                            loopCallback!!.onReceiveValue("\"state_ok\"")
                        }
                    }
                }, "jsCallback")
            }
        }

        private fun executeNativeScript(view: WebView, text: String, callback: ValueCallback<String>?) {
            // Native typing needs the WebView visible and focused. skipUserData = true keeps the user
            // data panel hidden.
            if (!isViewInited) {
                initWebView(true)
            }

            //преобразуем текст для ввода
            val codeList = ArrayList<Int>()
            // Digits and letters become key codes; anything else is dropped. '5' gives 53 - 49 +
            // KEYCODE_1 (8) = 12, which is KEYCODE_5. '0' gives 7, which is KEYCODE_0. 'c' and 'C'
            // both give 31, which is KEYCODE_C.
            for (c in text.toCharArray()) {
                val charCode = c.toInt()
                if (Character.isDigit(c)) {
                    codeList.add(charCode - '1'.toInt() + KeyEvent.KEYCODE_1)
                } else if (Character.isAlphabetic(charCode)) {
                    codeList.add(charCode - if (Character.isLowerCase(c)) 'a'.toInt() - KeyEvent.KEYCODE_A else 'A'.toInt() - KeyEvent.KEYCODE_A)
                }
            }

            view.requestFocus(View.FOCUS_DOWN)

            // Instrumentation's synchronous key injection cannot run on the main thread, so the
            // typing uses its own thread: 200 ms for focus to settle, then 20 ms between keys.
            val instrumentation = Instrumentation()
            Thread(object : Runnable { //вводим в отдельном потоке
                override fun run() {
                    try {
                        Thread.sleep(200)
                        for (keyCode in codeList) {
                            //вводим синхронно
                            instrumentation.sendCharacterSync(keyCode)
                            Thread.sleep(20)
                        }
                        // If the component has been detached, no result is posted and the script
                        // run stops here.
                        if (activity != null) {
                            activity!!.runOnUiThread(object : Runnable {
                                override fun run() { //на главном потоке
                                    hideKeyboard(view)
                                    callback!!.onReceiveValue("\"state_ok\"")
                                }
                            })
                        }
                    } catch (ex: InterruptedException) {
                        if (activity != null) {
                            activity!!.runOnUiThread(object : Runnable {
                                override fun run() { //на главном потоке
                                    // loopCallback treats "\"state_error\"" as a failure and shows
                                    // the page with the tips.
                                    callback!!.onReceiveValue("\"state_error\"")
                                }
                            })
                        }
                    }
                }
            }).start()
        }

        private fun hideKeyboard(view: View) {
            if (activity != null) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        /**
         * Does nothing after detach. Otherwise it shows the page and marks the view as ready, so
         * native typing will not call this again for the same page.
         */
        private fun initWebView(skipUserData: Boolean) {
            if (activity == null) {
                return
            }

            // The tips appear only when scripts ended without skipUserData and both playerId and
            // code exist. Tapping a tip copies its value.
            if (!skipUserData && playerId != null && code != null) {
                tvFirstData!!.text = Bindings.BString.webViewPlayerIdTipString(playerId)
                tvSecondData!!.text = Bindings.BString.webViewRedeemCodeTipString(code)
                tvFirstData!!.setOnClickListener {
                    IxriTecUtil.copyToBuffer(activity!!, playerId)
                    activity!!.toast(R.string.text_copied)
                }
                tvSecondData!!.setOnClickListener {
                    IxriTecUtil.copyToBuffer(activity!!, code)
                    activity!!.toast(R.string.text_copied)
                }

                llUserData!!.show()
            }
            progressBar!!.hide()
            webView!!.show()
            webView!!.requestFocus(View.FOCUS_DOWN)
            isViewInited = true
        }

    }

    /**
     * Ignores the value returned by the localStorage script; any completion counts as cleared.
     */
    internal class StorageClearCallback(private val client: ScriptWebClient, private val view: WebView, private val url: String) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            //хранилище очищено, загружаем страницу заново
            client.wasStorageCleared = true
            view.loadUrl(url)
        }
    }

}
