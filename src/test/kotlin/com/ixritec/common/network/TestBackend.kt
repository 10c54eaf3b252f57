package com.ixritec.common.network

import stubs.backend.BackendServer

/**
 * One backend stand-in for the test JVM (per Robolectric sandbox). Api reads "ixritec.apiHost" once,
 * when Network is first used, so touch this before anything touches Network.
 */
object TestBackend {
    val server = BackendServer(7)
    val baseUrl: String = server.start().also { System.setProperty("ixritec.apiHost", it) }
}
