package com.ixritec.common.config

/**
 * The live stream the main menu header plays: AppConfig.streamInit picks one, and
 * StreamPlayerFragment chooses its layout and player by the subclass.
 */
sealed class StreamType
