package com.ixritec.common.gui.adapters.models

import androidx.annotation.DrawableRes

/**
 * A page with one central image under the title.
 */
class OnboardingDefaultPage(
    titleText: String,
    actionBtnCaption: String,
    @DrawableRes titleBackgroundRes: Int,
    @DrawableRes imageRes: Int,
    onActionBtnClicked: () -> Unit
) : OnboardingPage(titleText, actionBtnCaption, titleBackgroundRes, onActionBtnClicked) {

    @DrawableRes
    val centralImageRes: Int = imageRes
}
