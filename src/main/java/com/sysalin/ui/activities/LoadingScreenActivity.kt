/*
 * Shows a loading screen while the app config and the surveys, ads and offers content load, then
 * opens MainActivity with the sections that received data. onCreate starts the three section
 * fetches, blanks the stored global config, and builds a MainViewModel from the stored config and
 * a VPN check. When MainViewModel publishes a loading result, the config is saved, and each
 * enabled section with items is handed to its view model and counted in pendingCount. Each
 * section's loadedCount observer then reports to onSectionReady, which navigates once
 * shownSections reaches pendingCount. A broadcast received while the screen is resumed closes it.
 */
package com.sysalin.ui.activities

import viewmodels.AdsViewModel
import viewmodels.MainViewModel
import viewmodels.OffersViewModel
import viewmodels.SurveysViewModel
import app.R
import app.Repositories
import serialization.ConfigSerializer
import settings.PrefsConfig
import utils.PrefsHelper
import databinding.LoadingScreenBinding
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import kotlin.concurrent.thread

class LoadingScreenActivity : AppCompatActivity() {
    private lateinit var binding: LoadingScreenBinding
    /**
     * Gates the three loadedCount observers, so counts emitted before the loading result has set
     * pendingCount are dropped rather than recorded as shown sections.
     */
    private var configLoaded = false
    private lateinit var viewModel: MainViewModel
    private lateinit var prefs: SharedPreferences
    /**
     * Priority codes of the sections that reported data, in arrival order; MainActivity receives
     * them as the AVAILABLE_FRAGMENTS int array.
     */
    private val shownSections = ArrayList<Int>()
    /**
     * Because it starts at -1, no size of shownSections can match it until a loading result sets
     * the real number of sections to wait for.
     */
    private var pendingCount = -1

    /**
     * Each section view model is created by the viewModels delegate through its supplier object,
     * whose factory binds it to a repository from Repositories.
     */
    private val offersViewModel: OffersViewModel by viewModels(factoryProducer = OffersFactorySupplier)
    private val adsViewModel: AdsViewModel by viewModels(factoryProducer = AdsFactorySupplier)
    private val surveysViewModel: SurveysViewModel by viewModels(factoryProducer = SurveysFactorySupplier)

    /**
     * Only registered between onResume and onPause, so an end event sent while this screen is
     * paused does not reach it.
     */
    private val endActivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == "MONLIX_END_ACTIVITY_EVENT") {
                finish()
            }
        }
    }

    private fun fetchAll() {
        offersViewModel.fetch()
        adsViewModel.fetch()
        surveysViewModel.fetch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Glide's disk cache has to be cleared off the main thread
        thread { Glide.get(applicationContext).clearDiskCache() }
        // The fetches start before the layout is set; their counts only take effect after
        // configLoaded becomes true.
        fetchAll()
        binding = DataBindingUtil.setContentView(this, R.layout.monlix_loading_screen)
        binding.lifecycleOwner = this
        prefs = PrefsHelper.getPreferences(this, "MONLIX_SHARED_PREFERENCES")
        // The global config is written again only when a loading result carrying both surveys and
        // a config arrives.
        PrefsHelper.save(prefs, "MONLIX_APP_GLOBAL_CONFIG", "")
        val config = PrefsHelper.readConfig(prefs)
        // The VPN check runs once, on the main thread, and its result is fixed into the factory
        // for this view model.
        viewModel = ViewModelProvider(this, MainViewModelFactory(config, isVpnActive())).get(MainViewModel::class.java)
        binding.viewModel = viewModel
        observeViewModels()
    }

    private fun observeViewModels() {
        offersViewModel.loadedCount.observe(this) {
            if (configLoaded && it > 0) {
                onSectionReady(OFFER_PRIORITY)
            }
        }
        adsViewModel.loadedCount.observe(this) {
            if (configLoaded && it > 0) {
                onSectionReady(ADS_PRIORITY)
            }
        }
        surveysViewModel.loadedCount.observe(this) {
            if (configLoaded && it > 0) {
                onSectionReady(SURVEYS_PRIORITY)
            }
        }
        // A result missing surveys or config is ignored, and the screen keeps waiting for a later
        // emission.
        viewModel.loadingResult.observe(this) { result ->
            if (result.surveys != null && result.config != null) {
                val json = ConfigSerializer().serialize(result.config)
                PrefsHelper.save(prefs, "MONLIX_APP_GLOBAL_CONFIG", json)
                // With no sections configured (none or a null list) there is nothing to wait for, so
                // this opens the main screen with an empty AVAILABLE_FRAGMENTS array.
                if (result.config!!.sections.isNullOrEmpty()) {
                    navigateToMain()
                    return@observe
                }
                configLoaded = true
                // Example: sections ["surveys", "offers"] with 4 surveys, 2 ads and 0 offers gives
                // pendingCount 1, because ads is not listed and offers has no items; the first
                // surveys report then navigates with AVAILABLE_FRAGMENTS [0].
                pendingCount = 0
                // Count only the sections that have data and are enabled in the config
                if (result.surveys!!.size > 0 && result.config!!.sections != null &&
                    result.config!!.sections!!.contains("surveys")
                ) {
                    pendingCount++
                    surveysViewModel.setSurveys(result.surveys!!)
                }
                if (result.ads!!.items.size > 0 && result.config!!.sections != null &&
                    result.config!!.sections!!.contains("ads")
                ) {
                    pendingCount++
                    adsViewModel.setAds(result.ads!!.items)
                }
                if (result.offers!!.size > 0 && result.config!!.sections != null &&
                    result.config!!.sections!!.contains("offers")
                ) {
                    pendingCount++
                    offersViewModel.setOffers(result.offers!!)
                }
                // No listed section has items, so no report will come
                if (pendingCount == 0) {
                    navigateToMain()
                }
            }
        }
    }

    // Treats an active tun/ppp/pptp interface as a VPN connection
    private fun isVpnActive(): Boolean {
        try {
            var name = ""
            // The SocketException that getNetworkInterfaces can throw is caught below, and the
            // method then returns false.
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp) {
                    name = networkInterface.name
                }
                Log.d("DEBUG", "IFACE NAME: $name")
                // The test is a substring match, so a name such as "tun0" counts as a VPN.
                if (name.contains("tun") || name.contains("ppp") || name.contains("pptp")) {
                    return true
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return false
    }

    // Opens the main screen once every expected section has reported data
    private fun onSectionReady(section: Int) {
        shownSections.add(section)
        // Uses equality: with pendingCount 2, the first report adds one entry and waits, and the
        // second calls finishLoading and navigates.
        if (shownSections.size == pendingCount) {
            viewModel.finishLoading()
            navigateToMain()
        }
    }

    private fun navigateToMain() {
        // Stops a second MainActivity from being started when navigation is triggered again after
        // finish() has already been called.
        if (isFinishing) {
            return
        }
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("AVAILABLE_FRAGMENTS", shownSections.toIntArray())
        startActivity(intent)
        // Swaps the default activity transition for a fade, and must follow startActivity to apply
        // to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(endActivityReceiver, IntentFilter("MONLIX_END_ACTIVITY_EVENT"))
    }

    override fun onPause() {
        // Unregisters before super.onPause so that each register in onResume is matched by exactly
        // one unregister.
        unregisterReceiver(endActivityReceiver)
        super.onPause()
    }

    /**
     * Inner so that create can read the activity's application. It ignores modelClass and returns
     * a MainViewModel, so it only fits requests for MainViewModel.
     */
    private inner class MainViewModelFactory(
        private val config: PrefsConfig,
        private val vpn: Boolean
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MainViewModel(config, application, vpn) as T
        }
    }

    /**
     * The supplier objects act as the factoryProducer lambdas; each factory ignores modelClass and
     * returns its single view model type.
     */
    private object OffersFactorySupplier : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = OffersViewModelFactory()

        class OffersViewModelFactory : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return OffersViewModel(Repositories.offersRepository()) as T
            }
        }
    }

    private object AdsFactorySupplier : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = AdsViewModelFactory()

        class AdsViewModelFactory : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AdsViewModel(Repositories.adsRepository()) as T
            }
        }
    }

    private object SurveysFactorySupplier : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = SurveysViewModelFactory()

        class SurveysViewModelFactory : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SurveysViewModel(Repositories.surveysRepository()) as T
            }
        }
    }

    /**
     * These codes are both the entries in shownSections and the values MainActivity receives in
     * AVAILABLE_FRAGMENTS.
     */
    companion object {
        private const val SURVEYS_PRIORITY = 0
        private const val OFFER_PRIORITY = 1
        private const val ADS_PRIORITY = 2
    }
}
