/*
 * Tests the offerwalls screen and the chooser dialog. Each test starts from LaunchActivity with a
 * new user who has already agreed on the local backend, so OfferProviderManager is set up as the
 * app sets it up. start builds the launcher, waits for the intent it starts for MainActivity and
 * builds that activity from it. Every controller goes into opened, so close can pause, idle, stop
 * and destroy them in that order. credentials narrows the manager to chosen providers before the
 * screen opens. tiles waits until every shown tile is enabled, and opened walls are checked
 * through started intents and the placements the SDK classes record.
 */
package com.ixritec.common.gui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.ayetstudios.publishersdk.AyetSdk
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.activities.LaunchActivity
import com.ixritec.common.gui.activities.MainActivity
import com.ixritec.common.gui.activities.WebviewActivity
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.gui.components.OfferwallsComponent
import com.ixritec.common.network.Network
import com.ixritec.common.network.TestBackend
import com.ixritec.common.network.await
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.tapjoy.Tapjoy
import io.privonor.sdk.Privonor
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.OfferProviderManager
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The offerwalls screen and the chooser dialog, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfferwallsFragmentTest {

    /**
     * A getter, so the application is looked up on each use rather than kept from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller built by start, so close can tear them all down.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * Prefixes of the tile view ids, such as first_task_cl, in the order tiles reads them.
     */
    private val slots = listOf("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eleventh")


    /** A signed-in user who accepted the agreement, through the launcher to the main menu. */
    private fun start(): MainActivity {
        TestBackend.baseUrl
        runBlocking {
            Preferences.activeSessionId.putString(Network.auth(null, "offers-${UUID.randomUUID()}")!!.body()!!.sessionId)
            // Accepting the agreement over the network lets the launcher go past the agreement
            // screen.
            Network.acceptAgreement()
        }
        // Android creates the manifest's providers as the app starts, Robolectric only on first use
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        UserPreferences.isFirstRun.putBoolean(false)
        // Both flags are off, so the launcher takes its non-first-run path.
        Preferences.firstStart.putBoolean(false)
        opened += Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // LaunchActivity only asks for MainActivity to start; the test waits for that intent and
        // builds the activity from it, keeping its extras.
        val main = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name } }
        return Robolectric.buildActivity(MainActivity::class.java, main).setup().also { opened += it }.get()
    }

    /** Closes the activities as Android would, so the process lifecycle is stopped before the next test. */
    @After
    fun close() {
        opened.forEach { it.pause() }
        // All activities are paused before any is stopped, and a second of looper time in between
        // lets work posted during the pause run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        opened.forEach { it.stop().destroy() }
    }

    /** Gives the manager, as LaunchActivity does, the profile's credentials of [keep] only and empty ones for TAPJOY. */
    private fun credentials(main: MainActivity, vararg keep: String) {
        val offerwalls = runBlocking { Network.getProfile(false, null)!!.body()!!.offerwalls!! }
        val user = UserPreferences.user.getUser()!!
        // Only the named providers keep their credentials and TAPJOY gets an empty map, so the
        // providers left out lose their tiles.
        OfferProviderManager.instance!!.updateCredentials(main, offerwalls.filterKeys { it in keep } + ("TAPJOY" to emptyMap()),
            null, user.userId!!, user.refCode!!)
    }

    /**
     * Looks ids up by name at runtime because the tile ids are built from strings.
     */
    private fun Activity.view(name: String): View = findViewById(resources.getIdentifier(name, "id", packageName))

    private fun MainActivity.offerwalls(): MainActivity {
        // The menu entry's click goes to its content view, which carries the entry's id too
        findViewById<ViewGroup>(R.id.menu_offerwalls).getChildAt(0).performClick()
        // Waits until the container holds the OfferwallsFragment.
        await { supportFragmentManager.findFragmentById(R.id.container) as? OfferwallsFragment }
        return this
    }

    /** The titles of the tiles shown, once every shown tile can be opened. */
    private fun MainActivity.tiles(): List<String> = await {
        val shown = slots.filter { view("${it}_task_cl").isShown }
        // Null, so await polls again, while no tile is shown or any shown tile is still disabled.
        if (shown.isEmpty() || shown.any { !view("${it}_task_cl").isEnabled }) null
        else shown.map { (view("${it}_task_title_tv") as TextView).text.toString() }
    }

    /**
     * Null unless the next started activity has that action; reading the intent consumes it.
     */
    private fun started(action: String): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.action == action }

    @Test
    fun tilesOfSeveralProvidersOpenTheirWalls() {
        val main = start()
        // Set before opening the screen so the hint links to this video id.
        AppConfig.offerwallTipVideoId = "tip-id"
        main.offerwalls()
        assertFalse(main.view("progress_bar").isShown)
        // Seven tiles in slot order, with more_tasks appearing twice.
        assertEquals(listOf(R.string.diamond_tasks, R.string.more_tasks, R.string.royal_tasks, R.string.magic_tasks,
            R.string.silver_tasks, R.string.more_tasks, R.string.special_tasks).map { app.getString(it) }, main.tiles())
        main.view("first_task_cl").performClick()
        // The first tile must show the Tapjoy placement named offerwall.
        await { Tapjoy.shownPlacements.lastOrNull()?.takeIf { it == "offerwall" } }
        assertTrue(main.view("offerwall_hint_tv").isShown)
        main.view("offerwall_hint_tv").performClick()
        val tip = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == WebviewActivity::class.java.name } }
        // The hint opens WebviewActivity with the video URL built from the tip id.
        assertEquals(app.getString(R.string.youtube_video_url_mask, "tip-id"), tip.getStringExtra(WebviewActivity.WEBVIEW_EXTRA_URL))
    }

    @Test
    fun backFromTheWallsKeepsOneOfferwallsComponentOnTheMenu() {
        val main = start().offerwalls()
        main.onBackPressed()
        val menu = await { (main.supportFragmentManager.findFragmentById(R.id.container) as? MainMenuFragment)?.takeIf { it.view != null } }
        // components is private, so reflection reads it; going back must not add a second
        // OfferwallsComponent to the menu.
        val components = BaseFragment::class.java.getDeclaredField("components").apply { isAccessible = true }.get(menu) as List<*>
        assertEquals(1, components.count { it is OfferwallsComponent })
    }

    @Test
    fun providerWithoutCredentialsIsLeftOut() {
        val main = start()
        credentials(main, "ADGATE", "INBRAIN")
        val tiles = main.offerwalls().tiles()
        // With credentials for only ADGATE and INBRAIN, two tiles remain: royal, then pearl.
        assertEquals(listOf(R.string.royal_tasks, R.string.pearl_tasks).map { app.getString(it) }, tiles)
    }

    @Test
    fun privonorWarningUntilDoNotShowAgain() {
        val main = start()
        credentials(main, "PRIVONOR")
        main.offerwalls().tiles()
        val tile = main.view("first_task_cl")
        // An unticked box lets the warning return on the next tap; once it is ticked, the third
        // tap below opens the wall with no dialog.
        for (doNotShowAgain in listOf(false, true)) {
            tile.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.findViewById<CheckBox>(R.id.checkbox).isChecked = doNotShowAgain
            // button2 closes the warning and opens the wall.
            dialog.findViewById<View>(R.id.button2).performClick()
            await { started(Privonor.ACTION_OFFER_WALL) }
            assertFalse(dialog.isShowing)
        }
        tile.performClick()
        await { started(Privonor.ACTION_OFFER_WALL) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun chooserDialogListsProviders() {
        val main = start()
        val providers = OfferProviderManager.instance!!.initedOfferProviders
        // Waits until Ayet reports its wall available, so choosing it can show the wall.
        await { providers.takeIf { it.first { it.offerwallKind == OfferProvider.AYET }.isOfferwallAvailable() } }
        val chooser = OfferwallsComponent()
        // Attached straight to the main activity's container rather than through the menu.
        chooser.attach(main, main.view("container"), null)
        chooser.setProviders(providers)
        chooser.showOfferWallChooseDialog()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.offers_lv)
        // The chooser must list ten providers in this order.
        assertEquals(listOf("Tapjoy", "Adgem", "Adgate", "Ayet", "Fyber", "Pollfish", "Tapresearch", "Unityads", "Inbrain", "Privonor"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 3 is Ayet; choosing it must show placement 1 and close the chooser.
        list.performItemClick(null, 3, 3)
        assertEquals("1", AyetSdk.lastShownPlacement)
        assertFalse(chooser.isShowing())
        // A profile without an offer provider disables the manager
        OfferProviderManager.instance!!.setOfferProvider(null)
        assertTrue(OfferProviderManager.instance!!.disabled)
    }
}
