package com.ixritec.common.config

/**
 * Thrown when the app config asks for something it has not set up, such as a stream player while
 * AppConfig.streamType is neither a Twitch nor a YouTube stream.
 */
object WrongAppConfigException : IllegalStateException("Wrong app config: no supported stream type")
