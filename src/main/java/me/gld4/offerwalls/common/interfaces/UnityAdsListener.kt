package me.gld4.offerwalls.common.interfaces

import com.unity3d.ads.UnityAds

/**
 * Empty defaults let implementers override only the events they need.
 */
interface UnityAdsListener {
    fun onUnityAdsStart(s: String) {}
    fun onUnityAdsSuccessfullyFinish() {}
    fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError, s: String) {}
    fun onUnityAdsReady(s: String) {}
}
