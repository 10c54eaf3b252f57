package com.ixritec.common.gui.adapters.models

import androidx.annotation.DrawableRes

/**
 * A page listing example tasks, each as a title to reward pair, in the order the layout shows
 * them.
 */
class OnboardingTasksPage(
    titleText: String,
    actionBtnCaption: String,
    @DrawableRes titleBackgroundRes: Int,
    exampleTasks: List<Pair<String, String>>,
    onActionBtnClicked: () -> Unit
) : OnboardingPage(titleText, actionBtnCaption, titleBackgroundRes, onActionBtnClicked) {

    val tasksToRewardList: List<Pair<String, String>> = exampleTasks
}
