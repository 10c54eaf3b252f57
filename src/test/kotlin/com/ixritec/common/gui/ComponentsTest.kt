/*
 * Builds components directly on a bare AppCompatActivity: the web view dialog with its scripts, dp
 * and px conversion at a fractional density, the cashback progress bar, swipe detection in
 * TapListener and the offers dialog's list. Each test creates its object, drives it with calls or
 * made-up touch events, and then checks the views, intents or callbacks that result.
 */
package com.ixritec.common.gui

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ixritec.common.R
import com.ixritec.common.gui.adapters.OfferwallAdapter.OfferwallData
import com.ixritec.common.gui.components.WebViewComponent
import com.ixritec.common.gui.components.WebViewComponent.Script
import com.ixritec.common.gui.components.WebViewComponent.ScriptFillType
import com.ixritec.common.gui.util.OffersDialog
import com.ixritec.common.gui.util.views.CashbackProgressbar
import com.ixritec.common.util.PUBGJSScripts
import com.ixritec.common.util.TapListener
import com.ixritec.common.util.asDp
import com.ixritec.common.util.asPx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The components nothing in the app uses yet, driven as a caller would. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    /**
     * JUnit makes a new instance of the class for each test, so every test gets its own activity.
     * setup() brings the activity to resumed.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun webViewComponentLoadsThePageAndOpensItInTheBrowser() {
        val url = "https://redeem.example/code"
        val component = WebViewComponent(url, listOf(
            Script(ScriptFillType.JS, PUBGJSScripts.jsClickCheckScript, null),
            Script(ScriptFillType.JS, PUBGJSScripts.getJsCodeScript("it's"), null)))
        // Attaches with a plain View and null for the last argument, which is enough to show the
        // dialog.
        component.attach(activity, View(activity), null)
        component.showWebView("player", "it's")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(url, shadowOf(dialog.findViewById<WebView>(R.id.webViewDialog)).lastLoadedUrl)
        // The code is placed in single quotes with its apostrophe escaped, so "it's" cannot end
        // the JS string early.
        assertTrue(PUBGJSScripts.getJsCodeScript("it's").contains("'it\\'s'"))

        // The browser button sends ACTION_VIEW for the page URL and dismisses the dialog.
        dialog.findViewById<View>(R.id.btnBrowser).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
        assertFalse(dialog.isShowing)

        // The page the scripts run on is loaded with the bridge its async scripts report through
        val page = dialog.findViewById<WebView>(R.id.webViewDialog)
        // Calling the client directly stands for a navigation inside the dialog. The check that
        // follows only needs the jsCallback interface to be registered afterwards.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "$url/next")
        assertTrue(shadowOf(page).getJavascriptInterface("jsCallback") != null)
    }

    @Test
    @Config(qualifiers = "ldpi") // density 0.75
    fun sizesFollowAFractionalDensity() {
        // At 0.75, 40 dp is 30 px and 30 px is 40 dp, so each conversion lands on an exact
        // integer.
        assertEquals(30, 40.asPx())
        assertEquals(40, 30.asDp())
    }

    @Test
    fun cashbackProgressbarCountsFromItsMinimum() {
        // Min 2 and max 5 give three cells. Progress 3 is one step above the minimum, so only the
        // first cell is active.
        val bar = CashbackProgressbar(activity)
        bar.setMinMax(2, 5)
        bar.setProgress(3)
        val active = (0 until bar.childCount).map { shadowOf((bar.getChildAt(it) as ImageView).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.item_cashback_progress_active, R.drawable.item_cashback_progress_passive,
            R.drawable.item_cashback_progress_passive), active)
    }

    @Test
    fun tapListenerTellsSwipesFromTaps() {
        val slides = mutableListOf<String>()
        val listener = TapListener(object : TapListener.TapCallback {
            override fun onBackSlide() { slides.add("back") }
            override fun onForwardSlide() { slides.add("forward") }
        })
        fun gesture(fromX: Float, toX: Float): Boolean {
            // The arguments are down time, event time, action, x, y and meta state. Only x changes
            // between down and up, so each gesture is a horizontal drag.
            listener.onTouch(activity.window.decorView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 0f, 0))
            return listener.onTouch(activity.window.decorView, MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, toX, 0f, 0))
        }
        // A drag of 190 px to the right counts as a back slide and 200 px to the left as a forward
        // slide. A 50 px drag returns false and calls neither callback.
        assertTrue(gesture(10f, 200f))
        assertTrue(gesture(300f, 100f))
        assertFalse(gesture(100f, 150f))
        assertEquals(listOf("back", "forward"), slides)
    }

    @Test
    fun offersDialogListsOffersAndReportsTheChosenOne() {
        var chosen = -1
        // The data and the listener are set before show(), then the list is read from the shown
        // dialog.
        val dialog = OffersDialog.Builder().setTitle("Offers").build(activity)
        dialog.setData(listOf(OfferwallData("First", true), OfferwallData("Second", false)))
        dialog.setOnItemClickListener(object : OffersDialog.OnItemClickListener {
            override fun onClick(which: Int) { chosen = which }
        })
        dialog.show()
        val list = dialog.findViewById<ListView>(R.id.offers_lv)
        assertEquals(2, list.adapter.count)
        // Clicking position 1 must reach the listener as which = 1, the second offer.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(1, chosen)
    }
}
