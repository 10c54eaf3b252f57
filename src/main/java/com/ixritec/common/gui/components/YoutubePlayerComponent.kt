/*
 * Plays a YouTube live stream inside a screen. attach wires the player view into the activity;
 * once the player is ready, onInitFinish either restores a state or, when no video id is set,
 * searches the YouTube Data API for a live video matching the configured query. The error, ready
 * and playing states only switch which views are visible, and they always run on the UI thread.
 * Player callbacks move between states: pausing returns to the ready state, and tapping the play
 * button loads the found video.
 */
package com.ixritec.common.gui.components

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.youtube.YouTube
import com.google.common.io.BaseEncoding
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.appName
import com.ixritec.common.util.hide
import com.ixritec.common.util.show
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * The player reference is only set by onInitFinish, so nothing can be loaded or paused until the
 * view reports that it is ready.
 */
class YoutubePlayerComponent : BasePlayerComponent() {

  private var youTubeView: YouTubePlayerView? = null
  private var player: YouTubePlayer? = null

  override fun attach(activity: Activity, view: View, savedInstanceState: Bundle?) {
    super.attach(activity, view, savedInstanceState)

    // для проигрывания видео используются 3 класса:
    // YouTubePlayerView - представление, в котором проигрывается видео.
    // YouTubePlayer - управление видео.
    // YouTube - поиск видео на youtube.

    youTubeView = findViewById(R.id.youtubeHeader) as YouTubePlayerView

    (activity as? BaseActivity)?.lifecycle?.addObserver(youTubeView!!)

    // The play button is found in the parent layout, not in this component's own view.
    findParentViewById(R.id.ivPlay)?.setOnClickListener { setPlayerStartState() }

    youTubeView?.addYouTubePlayerListener(object: AbstractYouTubePlayerListener() {
      override fun onReady(youTubePlayer: YouTubePlayer) {
        onInitFinish(youTubePlayer)
      }

      override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        super.onError(youTubePlayer, error)
        setPlayerErrorState()
      }
    })

  }

  override fun detach() {
    super.detach()

    youTubeView = null
  }

  override fun stop() {
    player?.pause()
  }

  /**
   * Hides the player and the play button and shows the top panels, so only the static header stays
   * visible.
   */
  private fun setPlayerErrorState() {
    activity?.runOnUiThread {
      youTubeView!!.hide()
      findParentViewById(R.id.playerContainer)?.hide()
      findParentViewById(R.id.panel_top)?.show()
      findParentViewById(R.id.panelTop)?.show()
      findParentViewById(R.id.ivPlay)?.hide()
    }
  }

  /**
   * Differs from the error state only by showing the play button and sending the metric.
   */
  private fun setPlayerInitedState() {
    activity?.runOnUiThread {
      IxriTecUtil.reportEventMetric("youtube_play_enabled")
      youTubeView!!.hide()
      findParentViewById(R.id.playerContainer)?.hide()
      findParentViewById(R.id.panel_top)?.show()
      findParentViewById(R.id.panelTop)?.show()
      findParentViewById(R.id.ivPlay)?.show()
    }
  }

  /**
   * Requires onInitFinish to have run, because the player is accessed with !!. Playback always
   * starts at second 0 of the video.
   */
  private fun setPlayerStartState() {
    activity?.runOnUiThread {
      IxriTecUtil.reportEventMetric("youtube_play_pressed")
      youTubeView!!.show()
      findParentViewById(R.id.playerContainer)?.show()

      findParentViewById(R.id.panel_top)?.hide()
      findParentViewById(R.id.panelTop)?.hide()
      findParentViewById(R.id.ivPlay)?.hide()

      try {
        if (videoId != null) {
          player!!.loadVideo(videoId!!, 0f)
        }
      } catch (e: Exception) {
      }
    }
  }

  fun onInitFinish(youTubePlayer: YouTubePlayer) {
    if (activity != null) {
      initialized = true
      player = youTubePlayer
      // A PAUSED state sends the user back to the screen with the play button, but only when a
      // video has already been found.
      player!!.addListener(object : AbstractYouTubePlayerListener() {
        override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
          if (state === PlayerConstants.PlayerState.PLAYING) {
            playing = true
          } else if (state === PlayerConstants.PlayerState.PAUSED) {
            playing = false
            if (videoId != null) {
              setPlayerInitedState()
            }
          }
        }
      })
      // The region comes from the activity's configuration locale, while the relevance language
      // comes from the JVM default locale. These two values can differ.
      val countryCode = activity!!.resources.configuration.locale.country
      val languageCode = Locale.getDefault().language
      if (videoId == null) {
        // The search is a blocking network call, so it runs on a separate thread. The state
        // methods then post their view changes back to the UI thread.
        Thread {
          try {
            val search = getYouTubeService().search()
              .list(java.util.Arrays.asList("snippet"))
              .setKey(youtubeApiKey)
              .setRelevanceLanguage(languageCode)
              .setRegionCode(countryCode)
              .setEventType("live")
              .setQ(youtubeRequest)
              .setType(java.util.Arrays.asList("video"))
              .execute()

            // Only the first live result is used. An empty result list throws here, and the catch
            // below handles it by showing the error state.
            videoId = search.items[0].id.videoId
            setPlayerInitedState()
          } catch (e: Exception) {
            setPlayerErrorState()
            e.printStackTrace()
          }
        }.start()
      } else if (initialized && playing) {
        setPlayerStartState()
      } else if (initialized) {
        setPlayerInitedState()
      }
    }
  }

  @Throws(GeneralSecurityException::class, IOException::class)
  fun getYouTubeService(): YouTube {
    return YouTube.Builder(
      NetHttpTransport(),
      JSON_FACTORY,
      object : HttpRequestInitializer {
        // Runs for every API request. It attaches the package name and the signing-certificate
        // hash, so the API key can be checked against the app.
        override fun initialize(request: HttpRequest) {
          val packageName = activity!!.packageName
          val sha1 = getSHA1(packageName)

          request.headers["X-Android-Package"] = packageName
          request.headers["X-Android-Cert"] = sha1
        }
      }).setApplicationName(appName())
      // The system property "ixritec.youtubeRootUrl", when set, points the search at another host.
      .apply { System.getProperty("ixritec.youtubeRootUrl")?.let { setRootUrl(it) } }.build()
  }

  /**
   * Returns the SHA-1 of the first signing certificate as uppercase hex. It returns null when
   * there are no signatures or the lookup fails.
   */
  private fun getSHA1(packageName: String): String? {
    try {
      val info = activity!!.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
      val signatures = info.signatures
      if (signatures.isNotEmpty()) {
        val signature = signatures[0]
        val md = MessageDigest.getInstance("SHA-1")
        md.update(signature.toByteArray())
        return BaseEncoding.base16().encode(md.digest())
      }
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    }

    return null
  }

  companion object {
    /**
     * These values are read from AppConfig once, when the class is first loaded, and are shared by
     * all instances.
     */
    private val youtubeApiKey = AppConfig.youtubeStream.youtubeApiKey
    private val youtubeRequest = AppConfig.youtubeStream.request
    private val JSON_FACTORY: JsonFactory = JacksonFactory.getDefaultInstance()
  }

  override val playerName: String
    get() = "youtube"
}
