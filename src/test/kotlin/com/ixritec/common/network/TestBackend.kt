package com.ixritec.common.network

import android.os.Looper
import com.google.android.gms.auth.api.Auth
import com.ixritec.common.util.preferences.UserPreferences
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import start.AppDriver
import stubs.backend.BackendServer

/**
 * One backend stand-in for the test JVM (per Robolectric sandbox). Api reads "ixritec.apiHost" once,
 * when Network is first used, so touch this before anything touches Network.
 */
object TestBackend {
    val server = BackendServer(7)
    val baseUrl: String = server.start().also { System.setProperty("ixritec.apiHost", it) }
}

/** A new user through the launcher: signs in, agrees and skips the invite code, to the profile's promo offer on the menu. */
fun AppDriver.newUserToPromoOffer() {
    TestBackend.baseUrl
    Auth.GoogleSignInApi.email = "${UUID.randomUUID()}@localhost"
    UserPreferences.isFirstRun.putBoolean(false)
    launch()
    tap("checkbox_agreement")
    tap("button_agree")
    tap("refCodeCancelBtn")
}

/** The requests and the stand-ins answer on other threads: runs the main looper until [found] gives a value. */
fun <T> await(found: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        found()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
