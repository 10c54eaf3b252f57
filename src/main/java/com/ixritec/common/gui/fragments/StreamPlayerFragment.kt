/*
 * Hosts a live-stream player picked by the configured stream type. The type chooses both the
 * layout and the player component, and any other type, including null, throws
 * WrongAppConfigException while the fragment is being built.
 */
package com.ixritec.common.gui.fragments

import android.os.Bundle
import android.view.View

import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.config.StreamType
import com.ixritec.common.config.TwitchStream
import com.ixritec.common.config.WrongAppConfigException
import com.ixritec.common.config.YoutubeStream
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.gui.components.BasePlayerComponent
import com.ixritec.common.gui.components.TwitchPlayerComponent
import com.ixritec.common.gui.components.YoutubePlayerComponent

class StreamPlayerFragment(
    val type: StreamType? = AppConfig.streamType
) : BaseFragment(
    when (type) {
        is YoutubeStream -> R.layout.youtube_fragment
        is TwitchStream -> R.layout.twitch_fragment
        else -> throw WrongAppConfigException
    },
    null
) {
    // Added to the base fragment's components in onCreate. retainInstance keeps this fragment, and
    // so the same component, across configuration changes.
    private val playerComponent: BasePlayerComponent =
        when (type) {
            is YoutubeStream -> YoutubePlayerComponent()
            is TwitchStream -> TwitchPlayerComponent()
            else -> throw WrongAppConfigException
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        components.add(playerComponent)
    }

    override fun initUI(view: View, savedInstanceState: Bundle?) = Unit

}
