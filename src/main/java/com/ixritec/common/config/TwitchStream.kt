/*
 * Twitch stream choice carrying its client id and request.
 */
package com.ixritec.common.config

data class TwitchStream(val twitchClientId: String, val request: String) : StreamType()
