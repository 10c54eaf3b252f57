/*
 * Callbacks that callers register through the controller. Each has an empty default, so
 * implementers override only what they need.
 */
package me.gld4.offerwalls.common.interfaces

import com.unity3d.ads.UnityAds

interface UnityAdsListener {
    fun onUnityAdsStart(placementId: String) {}
    fun onUnityAdsSuccessfullyFinish() {}
    fun onUnityAdsError(unityAdsError: UnityAds.UnityAdsError, message: String) {}
    fun onUnityAdsReady(placementId: String) {}
}
