/*
 * Groups fbToken with fcmToken and advertisingId; only the last two may be null.
 */
package com.ixritec.common.network.models.withdrawal

data class FbAuthCredentials(val fbToken: String,
                             val fcmToken: String?,
                             val advertisingId: String?)
