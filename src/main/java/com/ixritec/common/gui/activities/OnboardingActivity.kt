/*
 * Shows a four-page onboarding pager. When the user finishes it, the first run is marked done and
 * control passes to LaunchActivity. Each page model carries its texts, images and a click
 * callback. The first three callbacks move the pager on by one page. The last callback writes the
 * preference, starts LaunchActivity and finishes this screen, in that order.
 */
package com.ixritec.common.gui.activities

import android.content.Intent
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.adapters.OnboardingViewPagerAdapter
import com.ixritec.common.gui.adapters.models.OnboardingDefaultPage
import com.ixritec.common.gui.adapters.models.OnboardingPage
import com.ixritec.common.gui.adapters.models.OnboardingTasksPage
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.util.asString
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.safeStartActivity
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import timber.log.Timber

class OnboardingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        Timber.i("show onboarding")

        // The list order is the page order shown. The tasks page pairs each task label from
        // resources with its reward text from Bindings.BString. The callbacks look up the pager
        // with findViewById when clicked, not when the list is built. The last callback sets
        // isFirstRun to false before starting LaunchActivity, so the stored flag already reads
        // false when that activity starts.
        val onboardingPages: List<OnboardingPage> =
            listOf(
                OnboardingDefaultPage(
                    titleText = asString(R.string.onb_title_first),
                    actionBtnCaption = asString(R.string.onb_btn_caption_first),
                    titleBackgroundRes = R.drawable.onb_title_background,
                    imageRes = R.drawable.onb_img_1,
                    onActionBtnClicked = {
                        Timber.i("go to onboarding next page")
                        goNext(findViewById(R.id.onboarding_vp))
                    }
                ),
                OnboardingTasksPage(
                    titleText = asString(R.string.onb_title_second),
                    actionBtnCaption = asString(R.string.onb_btn_caption_second),
                    titleBackgroundRes = R.drawable.onb_title_background,
                    exampleTasks = listOf(
                        asString(R.string.onb_diamond_task) to Bindings.BString.onbDiamondTaskRewardString(),
                        asString(R.string.onb_platinum_task) to Bindings.BString.onbPlatinumTaskRewardString(),
                        asString(R.string.onb_royal_task) to Bindings.BString.onbRoyalTaskRewardString(),
                        asString(R.string.onb_magic_task) to Bindings.BString.onbMagicTaskRewardString()
                    ),
                    onActionBtnClicked = {
                        Timber.i("go to onboarding next page")
                        goNext(findViewById(R.id.onboarding_vp))
                    }
                ),
                OnboardingDefaultPage(
                    titleText = asString(R.string.onb_title_third),
                    actionBtnCaption = asString(R.string.onb_btn_caption_third),
                    titleBackgroundRes = R.drawable.onb_title_background,
                    imageRes = R.drawable.onb_img_3,
                    onActionBtnClicked = {
                        Timber.i("go to onboarding next page")
                        goNext(findViewById(R.id.onboarding_vp))
                    }
                ),
                OnboardingDefaultPage(
                    titleText = asString(R.string.onb_title_fourth),
                    actionBtnCaption = asString(R.string.onb_btn_caption_fourth),
                    titleBackgroundRes = R.drawable.onb_title_background,
                    imageRes = R.drawable.onb_img_4,
                    onActionBtnClicked = {
                        Timber.i("finish onboarding")
                        UserPreferences.isFirstRun.putBoolean(false)
                        safeStartActivity(Intent(this, LaunchActivity::class.java))
                        finish()
                    }
                )
            )
        // The adapter receives the list in this order, so index 0 is the first default page, index
        // 1 is the tasks page and index 3 is the finishing page.
        findViewById<ViewPager2>(R.id.onboarding_vp).adapter = OnboardingViewPagerAdapter(onboardingPages)

        // The indicator is bound to the same pager after the pager has its adapter, so its dots
        // follow the four pages.
        findViewById<ScrollingPagerIndicator>(R.id.indicator).attachToPager(findViewById<ViewPager2>(R.id.onboarding_vp))
    }

    /**
     * Advances by exactly one page, for example from index 1 to 2. Only pages 0 to 2 call it, so
     * the target index never passes 3.
     */
    private fun goNext(onboardingVp: ViewPager2) {
        onboardingVp.setCurrentItem(onboardingVp.currentItem + 1);
    }
}
