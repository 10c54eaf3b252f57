/*
 * Drives the app's start through the AppDriver rule against the shared local backend from
 * TestBackend, with Google sign-in controlled by fields on Auth.GoogleSignInApi. Each test gets a
 * new random email before it runs, and sign-in is set back to allowed and signed in after it.
 * Tests that skip onboarding clear the first-run flag before launch. The others follow the
 * onboarding pager, the agreement, the invite code and the promo offer to the main menu, or check
 * refused sign-in, session refresh, disagree and logout.
 */
package com.ixritec.common.gui.activities

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.auth.api.Auth
import com.ixritec.common.R
import com.ixritec.common.gui.fragments.MainMenuFragment
import com.ixritec.common.network.TestBackend
import com.ixritec.common.network.newUserToPromoOffer
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.AppDriver

/** The start: from the launcher through onboarding, sign-in, agreement and invite code. */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * A JUnit rule, so it is set up before and torn down after each test; the tests act through
     * tap by view id name and read the front activity from top.
     */
    @get:Rule
    val app = AppDriver()

    @Before
    fun newUser() {
        // Reading baseUrl starts the shared backend and sets the API host before anything touches
        // Network; the value itself is unused.
        TestBackend.baseUrl
        // A random address signs in a new user on the shared server, so no profile or agreement
        // carries over from an earlier test.
        Auth.GoogleSignInApi.email = "${UUID.randomUUID()}@localhost"
    }

    @After
    fun signInAgain() {
        // Puts back signed-in and not refused, which two tests turn off.
        Auth.GoogleSignInApi.signInRefused = false
        Auth.GoogleSignInApi.signedIn = true
    }

    /**
     * With the first-run flag false, launch skips the onboarding pager.
     */
    private fun skipOnboarding() = UserPreferences.isFirstRun.putBoolean(false)

    @Test
    fun firstRunShowsOnboardingAndNextMovesOn() {
        app.launch()
        val pager = app.top.findViewById<ViewPager2>(R.id.onboarding_vp)
        // A first run starts the pager on page 0, and one tap on next moves it by one page.
        assertEquals(0, pager.currentItem)
        app.tap("next_btn")
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun lastOnboardingPageLeadsToSignIn() {
        app.launch()
        // Three taps reach page 3, so the fourth tap below leaves onboarding.
        repeat(3) { app.tap("next_btn") }
        // Sign-in is refused here so the sign-in screen stays up
        Auth.GoogleSignInApi.signedIn = false
        Auth.GoogleSignInApi.signInRefused = true
        app.tap("next_btn")
        // Leaving the last page clears the first-run flag, so a later launch skips onboarding.
        assertFalse(UserPreferences.isFirstRun.getBoolean()!!)
        assertTrue(app.top is AuthorizeActivity)
    }

    @Test
    fun signInAgreementAndInviteCodeReachMainMenuWithProfile() {
        skipOnboarding()
        app.launch()
        // With sign-in not refused and a new email, launch passes sign-in without a screen and
        // stops at the agreement.
        assertTrue(app.top is AgreementActivity)
        val agree = app.top.findViewById<Button>(R.id.button_agree)
        // Agree stays disabled until the agreement checkbox is ticked.
        assertFalse(agree.isEnabled)
        app.top.findViewById<CheckBox>(R.id.checkbox_agreement).isChecked = true
        assertTrue(agree.isEnabled)
        app.tap("button_agree")

        assertTrue(app.top is InviteCodeActivity)
        // Pressed with no code typed, the button only shows a dialog, which is dismissed before
        // the code is entered.
        app.tap("refCodeBtn")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        app.top.findViewById<EditText>(R.id.refCode).setText("FRIEND1")
        app.tap("refCodeBtn")

        // The profile's promo offer shows on top of the main menu
        assertTrue(app.top is PromoActivity)
        app.tap("cancelBtn")
        assertTrue(app.top is MainActivity)
        assertTrue(app.screen().contains(MainMenuFragment::class.java.name))
        // The entered code is kept as the play referrer, and the profile has a user id.
        assertEquals("FRIEND1", Preferences.playReferrer.getString())
        assertNotNull(UserPreferences.user.getUser()?.userId)
        assertTrue(Preferences.gdprConsent.getBoolean())
    }

    @Test
    fun refusedSignInShowsErrorDialogWithHelp() {
        skipOnboarding()
        // Refused before launch, sign-in stops at AuthorizeActivity instead of going on to the
        // agreement.
        Auth.GoogleSignInApi.signedIn = false
        Auth.GoogleSignInApi.signInRefused = true
        app.launch()
        assertTrue(app.top is AuthorizeActivity)
        app.tap("google_sign_in_btn")
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The neutral button is the help choice; after follow the test expects SupportActivity in
        // front.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        app.follow()
        assertTrue(app.top is SupportActivity)
    }

    @Test
    fun expiredSessionIsRefreshedSilently() {
        skipOnboarding()
        // A session id the backend does not know; launch must swap it for a new one and reach the
        // agreement without the sign-in screen.
        Preferences.activeSessionId.putString("expired")
        app.launch()
        assertTrue(app.top is AgreementActivity)
        assertFalse(Preferences.activeSessionId.getString() == "expired")
    }

    @Test
    fun refreshFailingAtTheServerShowsTheSignInButton() {
        // The backend is out of reach while the launcher's refresh signs in again
        TestBackend.server.stop()
        // Built directly with the refresh intent rather than through the driver, so the test owns
        // its lifecycle and destroys it at the end.
        val refresh = Robolectric.buildActivity(AuthorizeActivity::class.java, AuthorizeActivity.refreshSessionIntent).setup()
        try {
            // Polls up to 100 times, 50 ms apart, running the main looper each time, because the
            // failing request answers on another thread.
            for (wait in 1..100) {
                if (ShadowDialog.getLatestDialog()?.isShowing == true) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        } finally {
            // Restarted in finally so later tests in the same JVM still reach the server even if
            // the wait throws.
            TestBackend.server.start()
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(refresh.get().findViewById<Button>(R.id.google_sign_in_btn).isShown)
        refresh.pause().stop().destroy()
    }

    @Test
    fun disagreeClosesTheApp() {
        skipOnboarding()
        app.launch()
        app.tap("button_disagree")
        // Disagreeing finishes every activity, leaving the driver's stack empty.
        assertTrue(app.stack.isEmpty())
    }

    @Test
    fun logoutReturnsToSignedOutSignIn() {
        app.newUserToPromoOffer()
        app.tap("cancelBtn")
        assertTrue(app.top is MainActivity)
        app.tap("menu_account")
        // Logout must clear the session id, sign out of Google and show AuthorizeActivity with the
        // sign-in button.
        app.tap("logoutButton")
        assertTrue(app.top is AuthorizeActivity)
        assertTrue(Preferences.activeSessionId.getString().isNullOrBlank())
        assertTrue(app.top.findViewById<Button>(R.id.google_sign_in_btn).isShown)
        assertFalse(Auth.GoogleSignInApi.signedIn)
    }
}
