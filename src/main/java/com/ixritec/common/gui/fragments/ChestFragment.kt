/*
 * Runs a chest lottery screen. On start it fetches chest info, then shows the jackpot chance,
 * opening price and jackpot sum, and either lets the user open a chest or locks the controls.
 * Opening a chest starts a network attempt and a chest scale animation together, sometimes after a
 * Unity video ad. The two flags loadingEnd and animationEnd make the prize reveal wait for both,
 * whichever ends last. The reveal's title animation then sets the result title and either arms the
 * open-new-chest flow or locks the screen. A failed attempt restores the click handler and plays
 * an error animation instead.
 */
package com.ixritec.common.gui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseOfferFragment
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.base.BaseResponse
import com.ixritec.common.network.models.chest.ChestInfoDto
import com.ixritec.common.network.models.chest.ChestPrizeDto
import com.ixritec.common.network.models.chest.ChestResultDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.ReverseInterpolator
import com.ixritec.common.util.SimpleAnimationListener
import com.ixritec.common.util.alert
import com.ixritec.common.util.asAnim
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asString
import com.ixritec.common.util.getFromHtml
import com.ixritec.common.util.hide
import com.ixritec.common.util.invisible
import com.ixritec.common.util.makeClickable
import com.ixritec.common.util.makeNonClickable
import com.ixritec.common.util.parseErrorBodyAsResponseOrNull
import com.ixritec.common.util.setSpannedText
import com.ixritec.common.util.shortCurrencyStr
import com.ixritec.common.util.show
import com.ixritec.common.util.toast
import com.ixritec.common.util.updateWidget
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences

import kotlinx.android.synthetic.main.fragment_chest.*

import okhttp3.ResponseBody

import retrofit2.Response

class ChestFragment : BaseOfferFragment(R.layout.fragment_chest, R.string.menu_chest_label.asString()) {

    companion object {

        const val TAG = "CHEST"

        const val DEFAULT_DURATION = 300L

        const val NO_PRIZE = "NO_PRIZE"
        const val SMALL_PRIZE = "SMALL_PRIZE"
        const val MEDIUM_PRIZE = "MEDIUM_PRIZE"
        const val BIG_PRIZE = "BIG_PRIZE"
        const val JACKPOT = "JACKPOT"

        /**
         * Each prize type maps to a title string and a chest image. Only the NO_PRIZE title is
         * read, in changeTitleState. onPrizeResult reads the images and falls back to
         * chest_some_money when a prize name is missing from the map.
         */
        private val prizeTypeResourceMap = hashMapOf(
                NO_PRIZE to (R.string.dont_be_sad to R.drawable.chest_empty),
                SMALL_PRIZE to (R.string.congratulations to R.drawable.chest_some_money),
                MEDIUM_PRIZE to (R.string.congratulations to R.drawable.chest_some_money),
                BIG_PRIZE to (R.string.congratulations to R.drawable.chest_some_money),
                JACKPOT to (R.string.congratulations to R.drawable.chest_jack_pot))
    }

    private lateinit var prizeTitleAnimation: AnimationSet
    private lateinit var chestChangeAnimation: Animation
    private lateinit var chestScaleAnimation: ScaleAnimation
    private lateinit var chestErrorAnimation: ScaleAnimation

    /**
     * loadingEnd is set after a successful prize response and animationEnd after the chest scale
     * animation ends. The second of the two to arrive starts the reveal and resets both flags.
     */
    private var loadingEnd = false
    private var animationEnd = false

    /**
     * Replaced by each info response and by each successful attempt response. The click listener
     * and changeTitleState dereference it with !!, so they rely on an info response having arrived
     * first.
     */
    private var chestInfoData: ChestInfoDto? = null
    private var lotteryPrizeData: ChestPrizeDto? = null


    override fun initUI(view: View, savedInstanceState: Bundle?) {
        super.initUI(view, savedInstanceState)
        uifcs.addAll(UIFlavorConfig.chestUifc)
        initClickListeners()
        initAnimations()
        // Balances are kept in hundredths, and formatAsMoney divides by 100 before display.
        balance_tv.text = UserPreferences.balance.getLong()!!.formatAsMoney()
    }

    private fun initClickListeners() {
        help_button_iv.setOnClickListener { toast(R.string.every_day_open) }
        help_iv.setOnClickListener {
            alert {
                setMessageResource(R.string.chest_help_info_text)
                cancelButton { }
                positiveButton(R.string.do_tasks) { showOfferwallFragment() }
                onShowDialog { it.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(android.R.color.darker_gray.asColor()) }
            }.show()
        }
        open_new_chest_btn.setOnClickListener(onOpenNewChestClickListener)
        chest_switcher.setOnClickListener(onChestClickListener)
    }

    private fun initAnimations() {
        chest_switcher.inAnimation = android.R.anim.fade_in.asAnim(DEFAULT_DURATION)
        main_title_tv.inAnimation = android.R.anim.fade_in.asAnim(DEFAULT_DURATION)
        chest_switcher.outAnimation = android.R.anim.fade_out.asAnim(DEFAULT_DURATION)
        main_title_tv.outAnimation = android.R.anim.fade_out.asAnim(DEFAULT_DURATION)

        chestChangeAnimation = R.anim.scale_hide.asAnim(DEFAULT_DURATION)
        chestChangeAnimation.interpolator = ReverseInterpolator()
        // fillAfter keeps the switcher at the animation's final frame once it finishes.
        chestChangeAnimation.fillAfter = true

        chestScaleAnimation = R.anim.scale_up.asAnim(DEFAULT_DURATION) as ScaleAnimation
        chestScaleAnimation.interpolator = ReverseInterpolator()
        // finishOpeningChest attaches this listener again, because the failure path in
        // onPrizeResult detaches it before cancelling.
        chestScaleAnimation.setAnimationListener(chestUpListener)

        chestErrorAnimation = R.anim.scale_down.asAnim(DEFAULT_DURATION) as ScaleAnimation
        chestErrorAnimation.fillAfter = true

        // The end of this animation applies the result title and the next state, so
        // changeTitleState only runs after a reveal.
        prizeTitleAnimation = R.anim.prize_title_anim.asAnim(DEFAULT_DURATION) as AnimationSet
        prizeTitleAnimation.setAnimationListener(object : SimpleAnimationListener() {
            override fun onAnimationEnd(animation: Animation) {
                changeTitleState()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Chest info is fetched again on every onStart, not only when the view is first created.
        doAsyncAndThenUi({ Network.getChestInfo() }, { onInfoResult(it) })
    }

    private fun onInfoResult(lotteryInfoResponse: Response<ChestInfoDto>?) {
        progress_bar.hide()
        lotteryInfoResponse.checkedBody()?.apply {
            chestInfoData = this
            // The next free attempt time is stored before updateWidget() is called.
            Preferences.millisToNextChest.putLong(chestInfoData!!.nextFreeLotteryAttempt)
            updateWidget()
            if (!canAttempt) {
                setCantOpenTodayState()
            } else {
                setInitedState(this)
            }
        }
    }

    /**
     * Once the video ad finishes, opening continues through the same path as the branch with no
     * ad.
     */
    override fun onUnityAdsFinish() {
        finishOpeningChest()
    }

    /**
     * The chest is made non-clickable first, so taps during the request and animation are ignored
     * until the result or error handling enables it again.
     */
    private fun finishOpeningChest() {
        chest_switcher.makeNonClickable()
        doAsyncAndThenUi({ Network.sendChestAttempt() }, { onPrizeResult(it) })
        chestScaleAnimation.setAnimationListener(chestUpListener)
        chest_switcher.startAnimation(chestScaleAnimation)
    }

    /**
     * Resets the screen for another round. It shows the closed chest, swaps the info panel back,
     * rebuilds the title from the cached info with ** markers around the amount for
     * setSpannedText, and installs onChestClickListener again.
     */
    private val onOpenNewChestClickListener = View.OnClickListener {
        open_new_chest_btn.makeNonClickable()
        chest_with_prize_iv.setImageResource(R.drawable.chest_closed)
        chest_switcher.startAnimation(chestChangeAnimation)
        chest_switcher.showNext()
        chestInfoData?.also {
            updateInfoViews(it)
            info_switcher.showNext()
            main_title_tv_text.setSpannedText(String.format(
                    R.string.open_chest_and_get_money.asString(),
                    "**${it.jackpotPaymentValue}",
                    "${shortCurrencyStr()}**"))
        }
        prize_text_view_fl.invisible()
        chest_switcher.makeClickable()
        chest_switcher.setOnClickListener(onChestClickListener)
    }

    private val onChestClickListener = View.OnClickListener {
        chest_switcher.makeNonClickable()
        // The balance and the expense are both in hundredths. Each rejecting branch makes the
        // chest clickable again, because the first line disabled it.
        if (UserPreferences.balance.getLong()!! < chestInfoData!!.expense) {
            toast(Bindings.BString.noBalanceForOpenString())
            chest_switcher.makeClickable()
        } else if (!IxriTecUtil.hasInternetConnection()) {
            toast(R.string.not_connect_message)
            chest_switcher.makeClickable()
        } else if (unityAdsAvailable) {
            showUnityVideo()
        } else {
            finishOpeningChest()
        }
    }

    private fun setCantOpenTodayState() {
        chest_cl.show()
        cant_open_today_tv.show()
        info_switcher.hide()
        open_new_chest_btn.makeNonClickable()
        chest_switcher.makeNonClickable()
    }

    private fun setInitedState(chestInfo: ChestInfoDto) {
        updateInfoViews(chestInfo)
        main_title_tv_text.setSpannedText(Bindings.BString.openChestAndGetMoneyString(chestInfo.jackpotPaymentValue))
        chest_cl.show()
    }

    private fun changeTitleState() {
        // A null or NO_PRIZE name shows the consolation string. Any other prize shows its name
        // with the payment in whole units, where a missing payment counts as 0. For example, a
        // payment of 2550 gives 25.
        lotteryPrizeData!!.name.let {
            if (it == null || it == NO_PRIZE) {
                main_title_tv_text.text = prizeTypeResourceMap[NO_PRIZE]!!.first.asString()
            } else {
                main_title_tv_text.text = Bindings.BString.prizeTypeString(lotteryPrizeData!!.name!!, (lotteryPrizeData!!.payment ?: 0L).toInt() / 100)
            }
        }
        chestInfoData!!.also {
            if (it.canAttempt) {
                info_switcher.showNext()
                listOf(open_new_chest_btn, chest_switcher).forEach { it.makeClickable() }
                chest_switcher.setOnClickListener(onOpenNewChestClickListener)
            } else {
                setCantOpenTodayState()
            }
        }
    }

    /**
     * If the prize data is already in, the reveal starts now. Otherwise the spinner stays visible
     * until onPrizeResult hides it and starts the reveal.
     */
    private val chestUpListener = object : SimpleAnimationListener() {
        override fun onAnimationEnd(animation: Animation) {
            animationEnd = true
            if (loadingEnd) {
                loadingEnd = false
                animationEnd = false
                startOpenAnimation()
            } else {
                chest_progress_bar.show()
            }
        }
    }

    private fun startOpenAnimation() {
        chest_switcher.showNext()
        prize_text_view_fl.startAnimation(prizeTitleAnimation)
        prize_text_view_fl.show()
    }

    private fun updateInfoViews(chestData: ChestInfoDto) {
        // Converts the rate to a percent, truncated to two decimals. For example, 0.012345 becomes
        // 123.45, toInt gives 123, and dividing by 100 shows 1.23%.
        val winRate = (chestData.jackpotWinRate * 10000).toInt() / 100.0f
        jackpot_chance_tv.text = "$winRate%"
        open_price_tv.text = chestData.expense.formatAsMoney()
        jackpot_sum_tv.text = chestData.jackpotPayment.formatAsMoney()
    }

    /**
     * Returns the body only when the response is successful and has a body. For a failed response
     * it shows the not-enough-balance message when the error type is NOT_ENOUGH_MONEY, and the
     * general error toast otherwise. A null response returns null and shows nothing.
     */
    private fun <T : BaseResponse> Response<T>?.checkedBody(): T? {
        if (this != null) {
            if (isSuccessful && body() != null) {
                return body()!!
            }
            if (errorBody().isNotEnoughCreditsExc()) {
                toast(Bindings.BString.noBalanceForOpenString())
            } else {
                IxriTecUtil.showErrorToast(requireContext(), this)
            }
        }
        return null
    }

    private fun ResponseBody?.isNotEnoughCreditsExc(): Boolean {
        // string() consumes the OkHttp error body, so each body can be checked this way only once.
        this ?: return false
        return string().parseErrorBodyAsResponseOrNull()?.exception?.type == "NOT_ENOUGH_MONEY"
    }

    /**
     * Integer division drops the hundredths, so 12345 shows as 123.
     */
    private fun Long.formatAsMoney(): Spanned = getFromHtml("<b>${(this.toInt() / 100).shortCurrencyStr()}</b>")

    private fun onPrizeResult(prizeResponse: Response<ChestResultDto>?) {
        chest_progress_bar.hide()
        prizeResponse.checkedBody()?.apply {
            // The attempt response carries updated chest info, so the next click checks against
            // the new expense and canAttempt.
            chestInfoData = lotteryInfoData
            lotteryPrizeData = prizeData
            UserPreferences.balance.putLong(userBalance!!)
            balance_tv.text = userBalance!!.formatAsMoney()

            val prizeBundle = prizeTypeResourceMap[lotteryPrizeData!!.name]
            chest_with_prize_iv.setImageResource(prizeBundle?.second ?: R.drawable.chest_some_money)

            // A nonzero payment shows "+amount"; a zero or missing one shows the sad image instead.
            if (lotteryPrizeData!!.payment != null && lotteryPrizeData!!.payment != 0L) {
                prize_tv.text = "+${lotteryPrizeData!!.payment!!.formatAsMoney()}"
                prize_tv.show()
                sad_iv.hide()
            } else {
                prize_tv.hide()
                sad_iv.show()
            }

            loadingEnd = true
            // The free-attempt flag is true when the next opening costs nothing, meaning an
            // expense of 0 or less.
            Preferences.hasFreeLotteryAttempt.putBoolean(chestInfoData!!.expense <= 0)
            Preferences.millisToNextChest.putLong(chestInfoData!!.nextFreeLotteryAttempt)
            updateWidget()
            // If the scale animation has already ended, the spinner is showing and the reveal
            // starts here. Otherwise chestUpListener starts it when the animation ends.
            if (animationEnd) {
                loadingEnd = false
                animationEnd = false
                startOpenAnimation()
            }
        } ?: run {
            // The next attempt waits for its own animation again
            animationEnd = false
            chest_switcher.makeClickable()
            chest_switcher.setOnClickListener(onChestClickListener)
            // The listener is detached first, so cancel() cannot run chestUpListener's end
            // callback, set animationEnd or show the spinner.
            chestScaleAnimation.setAnimationListener(null)
            chestScaleAnimation.cancel()
            chest_switcher.startAnimation(chestErrorAnimation)
        }
    }
}
