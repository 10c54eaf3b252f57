/*
 * Embeds a Twitch live player in a WebView. On attach, `initComponent` binds the views and sets up
 * the WebView, then either fetches a channel in the background or restores a saved state. That
 * saved state is held in the base-class fields `initialized`, `videoId` and `playing`. The channel
 * lookup asks `Network` for streams in the device language and falls back to "en"; it keeps
 * non-mature channels, sorts them by followers and takes the first name. Pressing play fills an
 * HTML asset template with the WebView size and the channel and loads it. An exit URL from the
 * page, or `stop`, clears `playing` and reruns `initComponent`.
 */
package com.ixritec.common.gui.components

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.ixritec.common.R.id
import com.ixritec.common.config.AppConfig
import com.ixritec.common.network.Network
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.hide
import com.ixritec.common.util.invisible
import com.ixritec.common.util.show
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TwitchPlayerComponent : BasePlayerComponent() {

    /**
     * Coroutines from `loadStreams` run in this scope on `Dispatchers.Default`, under `parentJob`;
     * the scope reads the context getter once.
     */
    private val parentJob = Job()
    private val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
    private var progressBar: ProgressBar? = null
    private var webView: WebView? = null

    companion object {
        private const val TWITCH_BASE_URL = "https://player.twitch.tv/"
        private val TWITCH_REQUEST = AppConfig.twitchStream.request
        private val TWITCH_CLIENT_ID = AppConfig.twitchStream.twitchClientId
        /**
         * Divisor for the WebView pixel size put into the template; with 1, a 1080-pixel-wide
         * WebView gives "1080" unchanged.
         */
        private const val PLAYER_SIZE_MULTIPLICATOR = 1
    }

    override fun attach(activity: Activity, view: View, savedInstanceState: Bundle?) {
        super.attach(activity, view, savedInstanceState)
        webView = findViewById(id.twitchHeader) as WebView
        progressBar = findViewById(id.pbPlayer) as ProgressBar
        // The play button lives in the parent layout, and a click goes straight to the start
        // state.
        findParentViewById(com.ixritec.common.R.id.ivPlay)?.setOnClickListener { setPlayerStartState() }
        initComponent()
    }

    override fun detach() {
        super.detach()
        webView = null
    }

    override val playerName = "twitch"

    /**
     * Set to true by the touch listener and back to false 500 ms later, so only exit URLs that
     * follow a recent touch reset the player.
     */
    private var wasWebViewTouched: Boolean = false
    private fun initComponent() {
        wasWebViewTouched = false
        initWebView()
        // With no channel yet, one is fetched; otherwise the saved `playing` flag picks the
        // playing or inited state, so reattaching keeps the state the base class holds.
        if (!initialized || videoId == null) {
            loadStreams()
        } else if (playing) {
            setPlayerStartState()
        } else {
            setPlayerInitedState()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // This Handler uses the calling thread's looper, which runs the delayed reset of
        // `wasWebViewTouched`.
        val handler = Handler()
        webView?.clearFormData()
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The "https://exitme" URL signals that the player should be reset.
                return if (url != null && url.startsWith("https://exitme")) {
                    // The reset happens only after a touch in the last 500 ms or for a URL ending
                    // in ".end". Returning true still swallows every exit URL, so the WebView
                    // never navigates to it.
                    if (wasWebViewTouched || url.endsWith(".end")) {
                        playing = false
                        initComponent()
                    }
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Only the player page, loaded under `TWITCH_BASE_URL`, swaps the progress bar for
                // the WebView; the "about:blank" from `stop` does not.
                if (url == TWITCH_BASE_URL) {
                    progressBar?.hide()
                    webView?.show()
                }
            }

        }

        webView?.setInitialScale(100)
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false
        webView?.setOnTouchListener { view, event ->
            wasWebViewTouched = true
            handler.postDelayed({ wasWebViewTouched = false }, 500)
            // Returning true for `ACTION_MOVE` consumes drags so the page cannot scroll, while
            // taps and other actions still reach it.
            event.action == MotionEvent.ACTION_MOVE
        }
        // `!!` needs `attach` to have bound `webView` before this runs.
        val ws = webView!!.settings
        // `CookieManager` is process-wide, so this turns cookies off for every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(false)
        ws.setSaveFormData(false)
        ws.setSavePassword(false)
        ws.javaScriptEnabled = true
        ws.domStorageEnabled = true
        ws.databaseEnabled = false
        ws.setAppCacheEnabled(false)
        ws.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Returns null when `Network` returns null. Otherwise it keeps stream objects whose channel
     * has "mature" false, sorts them by channel "followers" from high to low and returns the
     * channel names. For example, A (not mature, 500), B (mature) and C (not mature, 900) give
     * ["C", "A"].
     */
    internal suspend fun getFilteredStreams(language: String): List<String>? {
        return Network.getTwitchStreams(TWITCH_CLIENT_ID, TWITCH_REQUEST, language)?.let { res ->
            res.getAsJsonArray("streams")
                .mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
                .filter { stream ->
                    stream.has("channel") && stream.get("channel").isJsonObject &&
                            stream.get("channel").asJsonObject.has("mature") &&
                            !stream.get("channel").asJsonObject.get("mature").asBoolean
                }
                .sortedByDescending { stream ->
                    stream.get("channel").asJsonObject.get("followers").asInt
                }
                .map { stream -> stream.get("channel").asJsonObject.let { if (it.has("name")) it.get("name").asString else null } }
                .filterNotNull()
        }
    }

    private fun loadStreams() {
        scope.launch {
            // A null or empty result in the device language triggers a retry with "en"; if that is
            // empty too, the error state is shown.
            val streams = getFilteredStreams(Locale.getDefault().language) ?: listOf()
            val videoIds = if (streams.isNotEmpty()) streams
            else getFilteredStreams("en") ?: listOf()
            // Views and the base-class fields are touched only on the main thread.
            withContext(Dispatchers.Main) {
                if (videoIds.isEmpty()) {
                    setPlayerErrorState()
                } else {
                    // The first name is the channel with the most followers.
                    videoId = videoIds.first()
                    initialized = true
                    setPlayerInitedState()
                }
            }
        }
    }

    override fun stop() {
        // The app's own loadUrl does not pass shouldOverrideUrlLoading, so the player page is left
        // and the player reset here, as the page's exit URL does.
        webView?.loadUrl("about:blank")
        playing = false
        initComponent()
    }

    /**
     * A channel is ready: the player is hidden and the play button and both top panels are shown.
     * The metric is reported on each call.
     */
    private fun setPlayerInitedState() {
        activity?.runOnUiThread {
            IxriTecUtil.reportEventMetric("twitch_play_enabled")
            webView?.hide()
            findViewById(id.twitchPlayerHeader).hide()
            findParentViewById(id.playerContainer)?.hide()
            findParentViewById(com.ixritec.common.R.id.ivPlay)?.show()
            findParentViewById(id.panel_top)?.show()
            findParentViewById(com.ixritec.common.R.id.panelTop)?.show()
        }
    }

    private fun setPlayerStartState() {
        // Copied to a local so the posted lambdas see a non-null String.
        val videoId = this.videoId
        if (videoId == null) {
            setPlayerErrorState()
        } else {
            activity?.runOnUiThread {
                IxriTecUtil.reportEventMetric("twitch_play_pressed")
                webView?.invisible()
                findViewById(id.twitchPlayerHeader).show()
                findParentViewById(id.playerContainer)?.show()
                findParentViewById(com.ixritec.common.R.id.ivPlay)?.hide()
                findParentViewById(com.ixritec.common.R.id.panelTop)?.hide()
                findParentViewById(id.panel_top)?.hide()
                progressBar?.show()
                // `post` runs after layout, so width and height are measured; `return@post` quits
                // if the WebView is gone.
                webView?.post {
                    try {
                        val player = activity?.assets?.open("html/twitchPlayer.html")?.readBytes()
                        player?.let {
                            val height = webView?.height ?: return@post
                            val width = webView?.width ?: return@post
                            // The template's "mWidth", "mHeight" and "mVideoId" text is replaced
                            // in place. A 1080×608 WebView gives "1080" and "608".
                            val videoHtml = String(player)
                                .replace("mWidth", (width / PLAYER_SIZE_MULTIPLICATOR).toString())
                                .replace("mHeight", (height / PLAYER_SIZE_MULTIPLICATOR).toString())
                                .replace("mVideoId", videoId)
                            webView?.loadDataWithBaseURL(
                                TWITCH_BASE_URL,
                                videoHtml,
                                "text/html",
                                "utf-8",
                                null
                            )
                            // `playing` becomes true only once the load is issued; on an exception
                            // it keeps its old value.
                            playing = true
                        }
                    } catch (e: Exception) {
                        // Loading the player page is best effort.
                    }
                }
            }
        }
    }

    /**
     * No channel is available: the player, header and play button are hidden while the top panels
     * stay visible.
     */
    private fun setPlayerErrorState() {
        activity?.runOnUiThread {
            webView!!.hide()
            findViewById(id.twitchPlayerHeader).hide()
            findParentViewById(id.playerContainer)?.hide()
            findParentViewById(com.ixritec.common.R.id.ivPlay)?.hide()
            findParentViewById(id.panel_top)?.show()
            findParentViewById(com.ixritec.common.R.id.panelTop)?.show()
        }
    }

}
