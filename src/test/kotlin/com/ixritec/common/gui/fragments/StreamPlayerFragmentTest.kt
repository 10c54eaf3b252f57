/*
 * Tests the stream header on MainActivity's main menu. Twitch and YouTube searches are answered by
 * local servers whose addresses reach the app through system properties. Each test starts its
 * server, sets the property and calls AppConfig.streamInit before building the activity. tearDown
 * stops both servers, clears both properties and restores the locale and stream type for the next
 * test. Playback is checked through what the WebViews load: the Twitch page's HTML and base URL,
 * or the javascript call the YouTube player gets once its bridge reports ready.
 */
package com.ixritec.common.gui.fragments

import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.gui.components.BasePlayerComponent
import com.ixritec.common.network.await
import com.ixritec.common.util.models.TwitchConfig
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.stream.TwitchStreamsServer
import stubs.stream.YoutubeSearchServer

/** The stream header of the main menu, against the search stand-ins on local ports. */
@RunWith(RobolectricTestRunner::class)
class StreamPlayerFragmentTest {

    /**
     * The default locale at construction, restored in tearDown because one test changes it.
     */
    private val locale = Locale.getDefault()
    private val twitch = TwitchStreamsServer()
    private val youtube = YoutubeSearchServer()

    @After
    fun tearDown() {
        twitch.stop()
        youtube.stop()
        System.clearProperty("ixritec.twitchHost")
        System.clearProperty("ixritec.youtubeRootUrl")
        Locale.setDefault(locale)
        // Cleared so the stream type chosen by streamInit does not carry into the next test.
        AppConfig.streamType = null
    }

    private fun mainMenu() = Robolectric.buildActivity(MainActivity::class.java).setup().get()


    private fun startTwitch() {
        // start returns the server's address, which the app reads as its Twitch host.
        System.setProperty("ixritec.twitchHost", twitch.start())
        // The query is already URL-encoded.
        AppConfig.streamInit(TwitchConfig(request = "War%20Thunder", clientId = "local-client"))
    }

    @Test
    fun twitchPlaysTheMostFollowedChannelFallingBackToEnglish() {
        startTwitch()
        Locale.setDefault(Locale.GERMAN) // the only German stream is for mature audiences
        val activity = mainMenu()
        // ivPlay appears only once the search has answered.
        await { activity.findViewById<View>(R.id.ivPlay).takeIf { it.isShown } }.performClick()
        // The Twitch page is loaded as HTML with a base URL, not as a plain URL.
        val page = await { shadowOf(activity.findViewById<WebView>(R.id.twitchHeader)).lastLoadDataWithBaseURL }
        assertEquals("https://player.twitch.tv/", page.baseUrl)
        // skyace_wt is the English channel the player falls back to; the trailing & makes the
        // match exact.
        assertTrue(page.data, page.data.contains("channel=skyace_wt&"))
        assertTrue(activity.findViewById<View>(R.id.twitchPlayerHeader).isShown)

        // Stopped, the player leaves the stream and offers play again
        val fragment = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<StreamPlayerFragment>().single()
        // playerComponent is private, so reflection reaches it to call stop.
        val player = StreamPlayerFragment::class.java.getDeclaredField("playerComponent").apply { isAccessible = true }
        (player.get(fragment) as BasePlayerComponent).stop()
        await { activity.findViewById<View>(R.id.ivPlay).takeIf { it.isShown } }
        assertFalse(activity.findViewById<View>(R.id.twitchPlayerHeader).isShown)
    }

    @Test
    fun twitchWithoutStreamsShowsTheErrorState() {
        // With no War Thunder streams, the header must be GONE, play hidden and the top panel
        // shown.
        twitch.endStreams("War Thunder")
        startTwitch()
        val activity = mainMenu()
        await { activity.findViewById<View>(R.id.twitchHeader).takeIf { it.visibility == View.GONE } }
        assertFalse(activity.findViewById<View>(R.id.ivPlay).isShown)
        assertTrue(activity.findViewById<View>(R.id.panelTop).isShown)
    }

    @Test
    fun youtubeFindsALiveVideo() {
        System.setProperty("ixritec.youtubeRootUrl", youtube.start())
        // A null Twitch config; the test then expects the YouTube header to play.
        AppConfig.streamInit(null)
        val app = RuntimeEnvironment.getApplication()
        // An installed app is signed: the search sends its certificate's fingerprint
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        val activity = mainMenu()
        // The connectivity broadcast tells the player view it is online, and it loads its page
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // The WebView sits inside youtubeHeader, so it is found by searching the view tree.
        val player = webView(activity.findViewById(R.id.youtubeHeader))!!
        // What the player page reports once the IFrame API has loaded
        val bridge = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // Sends the two events the page would send, API ready and then player ready, before play
        // is pressed.
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        await { activity.findViewById<View>(R.id.ivPlay).takeIf { it.isShown } }.performClick()
        // Play must load the live video the search found, from position 0.0.
        assertEquals("javascript:loadVideo('skyaceLive03', 0.0)", await { shadowOf(player).lastLoadedUrl })
    }

    /**
     * Returns the view if it is a WebView; otherwise searches its children depth first and returns
     * the first WebView found, or null.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { webView((view as ViewGroup).getChildAt(it)) }
}
