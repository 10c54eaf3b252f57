/*
 * Carries a YouTube API key and request string as a StreamType.
 */
package com.ixritec.common.config

data class YoutubeStream(val youtubeApiKey: String, val request: String) : StreamType() {
}
