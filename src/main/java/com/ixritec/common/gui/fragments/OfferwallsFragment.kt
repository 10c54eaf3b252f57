/*
 * Shows a grid of up to eight offerwall tiles, one for each initialized provider known to the
 * shared OfferProviderManager, and opens a provider's offerwall when its tile is tapped. The
 * manager is fetched in onCreate, receives every lifecycle event from this fragment, and holds
 * this fragment as its offer callback from onStart until onDestroy. Provider events (init done,
 * offerwall available, content ready) either start preparation or rebuild the grid through
 * updateOfferwalls, which also runs on first layout, on resume and on swipe refresh. A tap goes
 * through showOfferWall, which for PRIVONOR may first show a warning dialog that re-enters it with
 * force set.
 */
package com.ixritec.common.gui.fragments

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.activities.WebviewActivity
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.util.alert
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.asString
import com.ixritec.common.util.fullCurrencyStr
import com.ixritec.common.util.hide
import com.ixritec.common.util.inflateLayout
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.safeGet
import com.ixritec.common.util.show
import com.ixritec.common.util.showIf
import com.ixritec.common.util.to
import com.ixritec.common.util.toast
import com.ixritec.common.util.preferences.UserPreferences

import kotlinx.android.synthetic.main.dialog_checkbox.view.*
import kotlinx.android.synthetic.main.fragment_offerwall.*

import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.OfferProviderManager
import me.gld4.offerwalls.common.base.OfferProviderBaseController
import me.gld4.offerwalls.common.controllers.UnityAdsController
import me.gld4.offerwalls.common.interfaces.UnityAdsListener

import timber.log.Timber

/**
 * Implements both provider callback interfaces so the manager can report initialization,
 * availability and content readiness straight to this fragment.
 */
class OfferwallsFragment : BaseFragment(
  layoutId = R.layout.fragment_offerwall,
  titleText = Bindings.BString.offersButtonTextString(),
), OfferProviderBaseController.OfferCallback,
  OfferProviderBaseController.ContentReadyListener {
  private lateinit var offerManager: OfferProviderManager

  /**
   * Snapshot copy of the manager's initialized providers, retaken on every grid rebuild; tile i
   * always shows providers[i].
   */
  private var providers: List<OfferProviderBaseController> = listOf()


  /**
   * Needs offerManager, so it relies on onCreate having run first; the Unity listener registered
   * here is removed again in onDestroy.
   */
  override fun initUI(view: View, savedInstanceState: Bundle?) {
    uifcs.addAll(UIFlavorConfig.offerwallsUifc)
    unityAdsController =
      offerManager.getProviderController(OfferProvider.UNITYADS) as UnityAdsController
    unityAdsController?.addExternalListener(unityAdsListener)
    updateOfferwalls()

    offerwall_swipe_refresh?.setOnRefreshListener {
      updateOfferwalls()
      // The spinner is cleared right away because updateOfferwalls rebuilds the grid
      // synchronously.
      offerwall_swipe_refresh?.isRefreshing = false
    }
  }

  private fun openYoutubeVideo(url: String) {
    val videoIntent = Intent(requireContext(), WebviewActivity::class.java)
    videoIntent.putExtra("WEBVIEW_EXTRA_URL", url)
    startActivity(videoIntent)
  }

  /**
   * force skips the PRIVONOR warning and is passed only by the dialog's play button, after the
   * user has seen it.
   */
  internal fun showOfferWall(offersProvider: OfferProviderBaseController, force: Boolean = false) {
    when {
      force.not() && !checkPrivonorWarning(offersProvider) -> Unit
      else -> {
        val offerWallIntent = offersProvider.getOfferWallIntent(activity)
        if (offersProvider.isInitialized) {
          when (offerWallIntent) {
            null
            -> when (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
              true -> {
                offersProvider.showOfferWall(requireActivity())
              }
              false -> Unit
            }
            else -> context?.startActivity(offerWallIntent)
          }
          IxriTecUtil.reportEventMetric("show_offers_${offersProvider.name}")
        } else {
          IxriTecUtil.reportEventMetric("show_offers_${offersProvider.name}_error")
          context?.toast(R.string.event_offer_not_initialized)
        }
      }
    }
  }

  /**
   * Returns true when the caller may open the offerwall, and false after it has shown the warning
   * dialog instead; a missing preference counts as not yet seen.
   */
  private fun checkPrivonorWarning(provider: OfferProviderBaseController): Boolean {
    val doNotShowPrivonorMessage = UserPreferences.isUserWatchedPrivonorWarning.getBoolean() ?: false

    if (provider.offerwallKind == OfferProvider.PRIVONOR && !doNotShowPrivonorMessage) {
      alert(R.style.DialogStyle) {
        // Captured through onShow so that the play button can close the dialog it lives in.
        var dialog: AlertDialog? = null
        inflateLayout(R.layout.dialog_checkbox).also { view ->
          view.checkbox.text = asString(R.string.dialog_do_not_show_again)
          view.alertTitle.text = asString(R.string.privonor_warning_title)
          view.message.text =
            asString(R.string.privonor_warning_text, fullCurrencyStr(), fullCurrencyStr())
          view.button2.text = asString(R.string.play)
          view.button2.setOnClickListener {
            // Stores the checkbox state, so leaving it unchecked writes false and the warning
            // appears again on the next tap.
            UserPreferences.isUserWatchedPrivonorWarning.putBoolean(view.checkbox.isChecked)
            showOfferWall(provider, true)
            dialog?.dismiss()
          }
          this.customView = view
          onShow = { dialog = it }
        }
      }.show()
      return false
    }
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Assigned before super.onCreate; the !! throws if the manager singleton has not been created
    // yet.
    offerManager = OfferProviderManager.instance!!
    super.onCreate(savedInstanceState)
  }

  override fun onStart() {
    super.onStart()
    // Paired with setOfferCallback(null, true) in onDestroy.
    offerManager.setOfferCallback(this, true)
    offerManager.onStart(requireActivity())
  }

  override fun onResume() {
    super.onResume()
    offerManager.onResume(requireActivity())
    offerManager.dismissContentShowingTJ()
    // Rebuilds the grid and then asks idle providers to load, covering state that changed while
    // the fragment was paused.
    updateOfferwalls()
    prepareUnusedOfferwalls()
  }

  override fun onStop() {
    offerManager.onStop(requireActivity())
    super.onStop()
  }

  override fun onPause() {
    offerManager.onPause(requireActivity())
    super.onPause()
  }

  override fun onDestroy() {
    if (unityAdsController?.disabled == false) {
      unityAdsController?.removeExternalListener(unityAdsListener)
    }
    offerManager.setOfferCallback(null, true)
    offerManager.onDestroy()
    super.onDestroy()
  }

  /**
   * Iterates over a copy so the manager's list may change during the loop; only providers that are
   * initialized, not loading and without an available offerwall are asked to prepare.
   */
  private fun prepareUnusedOfferwalls() {
    val availableOfferProviders = offerManager.initedOfferProviders
    for (availableOfferProvider in ArrayList(availableOfferProviders)) {
      if (availableOfferProvider.isInitialized && !availableOfferProvider.isOfferwallLoading && !availableOfferProvider.isOfferwallAvailable()) {
        availableOfferProvider.prepareOfferwall(requireActivity())
      }
    }
  }

  /**
   * Set in initUI; its listener is removed in onDestroy only when the controller is not disabled.
   */
  private var unityAdsController: UnityAdsController? = null
  private val unityAdsListener = object : UnityAdsListener {
    override fun onUnityAdsSuccessfullyFinish() {
      onUnityAdsFinish()
    }
  }

  private fun onUnityAdsFinish() {}

  fun showUnityVideo() {
    // Requires initUI to have run, since the controller is null before that.
    unityAdsController!!.showVideo(requireActivity())
  }

  /**
   * On success the provider starts loading both offerwall and video; a failure is only logged.
   */
  override fun onInitDone(opc: OfferProviderBaseController, success: Boolean) {
    Timber.d("initialization one of provider(${opc.prettyName}) done with success=$success")
    if (success) {
      Timber.d("provider(${opc.prettyName}) starts preparing")
      opc.prepareOfferwall(requireActivity())
      opc.prepareVideo(requireActivity())
    }
  }

  override fun onOfferwallAvailable(opc: OfferProviderBaseController, available: Boolean) {
    Timber.d("provider(${opc.prettyName}) has available offerwall")
    // The available flag is ignored, so any change rebuilds the whole grid through doOnUi.
    doOnUi { updateOfferwalls() }
  }

  override fun onVideoAvailable(opc: OfferProviderBaseController, available: Boolean) {
  }

  override fun onContentReady(opc: OfferProviderBaseController) {
    Timber.d("provider(${opc.prettyName}) send onContentReady")
    doOnUi { updateOfferwalls() }
  }

  /**
   * Progress bar is visible while no provider is initialized; title and content show once at least
   * one exists.
   */
  private fun updateOfferwalls() {
    providers = ArrayList(offerManager.initedOfferProviders)

    progress_bar?.showIf(providers.isEmpty())

    //visible title if there is a minimum 1 provider
    offerwall_title_tv?.showIf(providers.isNotEmpty())
    offerwall_main_content_cl?.showIf(providers.isNotEmpty())

    //visible tip
    offerwall_hint_tv?.showIf(
      providers.isNotEmpty() && !AppConfig.offerwallTipVideoId.isNullOrBlank()
    )
    offerwall_hint_tv?.setOnClickListener {
      AppConfig.offerwallTipVideoId?.let { id ->
        if (id.isNotBlank()) {
          openYoutubeVideo(asFormattedString(R.string.youtube_video_url_mask, id))
        }
      }
    }

    //first task
    val firstTask: List<View> = listOf(
      first_task_cl,
      first_task_title_tv,
      first_task_icon_iv,
      first_task_pb
    )
    //second task
    val secondTask: List<View> = listOf(
      second_task_cl,
      second_task_title_tv,
      second_task_icon_iv,
      second_task_pb
    )
    //third task
    val thirdTask: List<View> = listOf(
      third_task_cl,
      third_task_title_tv,
      third_task_icon_iv,
      third_task_pb
    )
    //fourth task
    val fourthTask: List<View> = listOf(
      fourth_task_cl,
      fourth_task_title_tv,
      fourth_task_icon_iv,
      fourth_task_pb
    )
    //fifth task
    val fifthTask: List<View> = listOf(
      fifth_task_cl,
      fifth_task_title_tv,
      fifth_task_icon_iv,
      fifth_task_pb
    )
    //sixth task
    val sixthTask: List<View> = listOf(
      sixth_task_cl,
      sixth_task_title_tv,
      sixth_task_icon_iv,
      sixth_task_pb
    )
    //seventh task
    val seventhTask: List<View> = listOf(
      seventh_task_cl,
      seventh_task_title_tv,
      seventh_task_icon_iv,
      seventh_task_pb
    )
    //eleventh task
    val eleventhTask: List<View> = listOf(
      eleventh_task_cl,
      eleventh_task_title_tv,
      eleventh_task_icon_iv,
      eleventh_task_pb
    )
    //any task
    val taskViews = listOf(
      /*first*/firstTask,/*second*/secondTask,/*third*/thirdTask,
      /*fourth*/fourthTask,/*fifth*/fifthTask, /*sixth*/sixthTask,
      /*seventh*/seventhTask,/*eleventh*/eleventhTask
    )

    // more than six providers with content need a denser grid
    when {
      // Only providers with a map entry count. For example, seven mapped providers set the
      // guidelines to 0.25, 0.5 and 0.75, while six or fewer use 0.33, 0.66 and 1.
      providers.count { OFFERWALL_CONTENT_MAP[it.offerwallKind] != null } > 6 -> {
        guideline_first_hor_center.setGuidelinePercent(0.25f)
        guideline_second_hor_center.setGuidelinePercent(0.5f)
        guideline_third_hor_center.setGuidelinePercent(0.75f)
      }
      else -> {
        guideline_first_hor_center.setGuidelinePercent(0.33f)
        guideline_second_hor_center.setGuidelinePercent(0.66f)
        guideline_third_hor_center.setGuidelinePercent(1f)
      }
    }

    // Tiles pair with providers by index, and safeGet yields null past the end. An unmapped
    // provider leaves its tile hidden without shifting later ones: [AYET, unmapped, TAPJOY] fills
    // tile 0, hides tile 1 and fills tile 2. Providers beyond the eighth get no tile.
    for (taskViewIndx in taskViews.indices) {
      val taskView = taskViews[taskViewIndx]
      val provider = providers.safeGet(taskViewIndx)
      when {
        provider != null &&
            OFFERWALL_CONTENT_MAP[provider.offerwallKind] != null -> {
          OFFERWALL_CONTENT_MAP[provider.offerwallKind]?.let { pairValues ->
            if (taskViews.size > taskViewIndx) { // pretty inner crutch
              taskView[0].show()
              // A tile stays disabled until its provider reports an available offerwall, and
              // onOfferwallAvailable or onContentReady re-enables it by rebuilding.
              taskView[0].isEnabled = provider.isOfferwallAvailable()
              taskView[0].invalidate()
              taskView[0].setOnClickListener { showOfferWall(provider) }
              (taskView[1] as? TextView)?.text = asString(pairValues.first)
              (taskView[2] as? ImageView)?.setImageResource(pairValues.second)
              // The loading indicator shows only while the offerwall is unavailable and the screen
              // is not in landscape.
              taskView[3].showIf(
                !provider.isOfferwallAvailable() &&
                    resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
              )
            }
          }
        }
        else -> {
          // Resets the tile fully, so a slot whose provider disappeared keeps no stale title, icon
          // or click handler.
          taskView[0].hide()
          taskView[0].isEnabled = true
          taskView[0].setOnClickListener(null)
          (taskView[1] as? TextView)?.text = ""
          (taskView[2] as? ImageView)?.setImageResource(0)
          taskView[3].show()
        }
      }
    }
  }

  companion object {

    const val TAG = "OFFERWALLS"

    /**
     * Maps a provider kind to its tile title and icon; POLLFISH and ADGEM share the same pair, and
     * any kind missing here never gets a tile.
     */
    private val OFFERWALL_CONTENT_MAP =
      mapOf(
        OfferProvider.AYET to (R.string.magic_tasks to R.drawable.onb_ic_magical_task),
        OfferProvider.ADGATE to (R.string.royal_tasks to R.drawable.onb_ic_royal_task),
        OfferProvider.POLLFISH to (R.string.more_tasks to R.drawable.onb_ic_platinum_task),
        OfferProvider.TAPJOY to (R.string.diamond_tasks to R.drawable.onb_ic_diamond_task),
        OfferProvider.TAPRESEARCH to (R.string.special_tasks to R.drawable.onb_ic_bronze_task),
        OfferProvider.FYBER to (R.string.silver_tasks to R.drawable.onb_ic_silver_task),
        OfferProvider.ADGEM to (R.string.more_tasks to R.drawable.onb_ic_platinum_task),
        OfferProvider.INBRAIN to (R.string.pearl_tasks to R.drawable.onb_ic_pearl_task),
        OfferProvider.PRIVONOR to (R.string.emerald_tasks to R.drawable.onb_ic_emerald_task)
      )

    /**
     * Builds the fragment through its public no-argument constructor by reflection.
     */
    fun create(): OfferwallsFragment = OfferwallsFragment::class.java.getConstructor().newInstance()
  }
}
