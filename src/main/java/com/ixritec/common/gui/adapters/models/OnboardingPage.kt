package com.ixritec.common.gui.adapters.models

import androidx.annotation.DrawableRes

/**
 * One onboarding page: its title, the image behind the title, and the action button with its
 * caption. OnboardingViewPagerAdapter binds each kind below to the shared item layout.
 */
sealed class OnboardingPage(
    val title: String,
    val btnText: String,
    @DrawableRes val topImageRes: Int,
    val onClick: () -> Unit
)
