package com.ixritec.common.util

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM (Firebase Cloud Messaging) service; incoming messages and new tokens are ignored.
 */
class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    /**
     * Refreshed tokens are dropped; nothing here stores them.
     */
    override fun onNewToken(token: String) {
    }
}
