/*
 * Base screen for a user's account: it shows the balance, the amount still needed before a
 * withdrawal, the gained text and a progress bar toward the minimum. initUI binds the views and
 * loads the format strings, wires the save and logout buttons, lets the subclass build its own
 * views, then fills everything from the stored user through updateUI. updateUI can be called again
 * with a fresh profile; it ends by handing over to updateSpecificUI. updateWithdrawInfoText turns
 * marker syntax in the withdraw hint into styled and clickable spans.
 */
package com.ixritec.common.gui.fragments.account

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.activities.LaunchActivity
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asString
import com.ixritec.common.util.getFromHtml
import com.ixritec.common.util.invisible
import com.ixritec.common.util.isCrossout
import com.ixritec.common.util.show
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.UserPreferences

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

import kotlinx.coroutines.delay

/**
 * Subclasses supply saving and their own view setup and refresh; this class owns the shared
 * account views and their refresh order.
 */
abstract class AccountBaseFragment : BaseFragment(R.layout.account, asString(R.string.menu_account_label)) {

    companion object {
        const val TAG = "BASE_ACCOUNT_FRAGMENT"
    }

    private var userBalance: TextView? = null
    protected var minSum: TextView? = null
    private var gainedInfo: TextView? = null

    private var progressBar: ProgressBar? = null
    private var withdrawInfo: TextView? = null
    private var withdrawInfoPopup: View? = null

    /**
     * Both format strings stay null until initUI loads them, and updateUI dereferences them with
     * !!, so updateUI must not run before initUI.
     */
    protected var balanceFormat: String? = null
    private var gainedInfoFormat: String? = null

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        uifcs.addAll(UIFlavorConfig.accountUifc)

        userBalance = view.findViewById<View>(com.ixritec.android.wt.R.id.userBalance) as TextView
        minSum = view.findViewById<View>(com.ixritec.android.wt.R.id.minSum) as TextView
        gainedInfo = view.findViewById<View>(R.id.gainedInfo) as TextView
        progressBar = view.findViewById<View>(me.gld4.offerwalls.R.id.progressBar) as ProgressBar
        withdrawInfoPopup = view.findViewById(R.id.withdrawInfoPopup)
        withdrawInfo = view.findViewById<View>(R.id.withdraw_info_tv) as TextView

        balanceFormat = asString(R.string.balance_format_big)
        gainedInfoFormat = asString(R.string.info_text_gained)

        this.view!!.findViewById<Button>(R.id.start_login_btn).text =
            Bindings.BString.saveUserDataString()
        view.findViewById<View>(com.ixritec.android.wt.R.id.start_login_btn)
            .setOnClickListener { saveData() }
        view.findViewById<View>(R.id.logoutButton).setOnClickListener {
            // The flags clear the current task so the logout screen starts as the only activity.
            val intent = LaunchActivity.getLogoutIntent(requireContext(), LaunchActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // Runs before the first updateUI, so subclass views exist by the time updateSpecificUI is
        // reached.
        initSpecificUI(view, savedInstanceState)
        updateUI(UserPreferences.user.getUser()!!)
    }

    //region updating
    protected fun updateUI(userProfile: UserProfile) {
        // The balance is held in hundredths: 1234 becomes "12.34". A null balance throws here.
        val balance = userProfile.balance!!
        val balanceStr = (balance / 100.0).toString()
        if (balanceStr.isNotBlank()) userBalance!!.text =
            String.format(balanceFormat!!, balanceStr.toDouble())

        val minSumStr = (UserPreferences.minSum.getString())
        // The amount still needed is never negative: a minimum of 5.0 with a balance of 12.34
        // gives 0.0. A missing or blank minimum counts as 0.0.
        val neededSum = max((minSumStr?.toDoubleOrNull() ?: 0.0) - balanceStr.toDouble(), 0.0)

        // With no stored minimum, the minSum text is left as it was.
        if (!minSumStr.isNullOrBlank()) minSum!!.text = "${asString(R.string.min_sum_text)} " +
            String.format(balanceFormat!!, neededSum)
        val userGained = String.format(gainedInfoFormat!!, userProfile.gainedStr)
        // The gained string is inserted into the format first, and the result is then parsed as
        // HTML.
        gainedInfo!!.text = getFromHtml(userGained)
        updateWithdrawInfoText(
            Bindings.BString.infoTextWithdraw(
                String.format(balanceFormat!!, minSumStr?.toDoubleOrNull() ?: 0.0)
            )
        )
        // With a minimum of "20.5" and a balance of 12.34, the bar gets a maximum of 21 and a
        // progress of 12.
        progressBar!!.max = ceil(minSumStr?.toDoubleOrNull() ?: 0.0).toInt()
        progressBar!!.progress = floor(balanceStr.toDouble()).toInt()
        updateSpecificUI(userProfile)
    }

    /**
     * Sets special formatted text to the information TextView
     *
     * For example, you can highlight some part of text like that: **some text**
     * or make it as popup string like that: ##some text##
     *
     * @param useBackgroundSpan: If true, will apply highlighted background
     * @param text: Source text for formatting
     */
    protected fun updateWithdrawInfoText(text: String, useBackgroundSpan: Boolean = isCrossout()) {
        val spanText = SpannableStringBuilder(text)
        val popupSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                if (withdrawInfoPopup != null) {
                    withdrawInfoPopup!!.show()
                    // Hide the popup again after three seconds
                    doAsync {
                        delay(3000)
                        doOnUi { withdrawInfoPopup!!.invisible() }
                    }
                }
            }
        }

        // When no "##" is found, indexOf gives -1, so the start becomes 1; the check below treats
        // 1 as "not found". For "ab ##cd## ef" the start is 5 and the end is 7.
        val popupTextIndexStart = text.indexOf("##") + "##".length
        val popupTextIndexEnd = text.indexOf("##", popupTextIndexStart)
        // Only the first "##" pair is handled; any later pairs stay as literal text.
        if (popupTextIndexStart != 1 && popupTextIndexEnd != -1) {
            val noUnderlineSpan: UnderlineSpan = object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }

            // The click, the colour and the removed underline all cover the same range between the
            // markers, so the tapped text looks highlighted rather than like a link.
            spanText.setSpan(
                popupSpan,
                popupTextIndexStart,
                popupTextIndexEnd,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            spanText.setSpan(
                noUnderlineSpan,
                popupTextIndexStart,
                popupTextIndexEnd,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            spanText.setSpan(
                ForegroundColorSpan(asColor(R.color.highlightTextSpanColor)),
                popupTextIndexStart,
                popupTextIndexEnd,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            // The closing marker is removed first so the opening marker's indices stay valid. The
            // builder shifts existing spans along with the deletions, so "ab ##cd## ef" ends up as
            // "ab cd ef" with the spans on "cd".
            spanText.delete(popupTextIndexEnd, popupTextIndexEnd + 2)
            spanText.delete(popupTextIndexStart - 2, popupTextIndexStart)
        }

        // Handles every "**" pair in turn. Each pass removes four marker characters, and the loop
        // stops once no complete pair is left. The search runs on spanText, which already has the
        // "##" markers removed.
        while (true) {
            val boldTextIndexStart = spanText.indexOf("**") + "**".length
            val boldTextIndexEnd = spanText.indexOf("**", boldTextIndexStart)
            if (boldTextIndexStart != 1 && boldTextIndexEnd != -1) {
                // The background highlight uses exclusive bounds, while bold and colour use
                // inclusive ones. This affects only text inserted at the span edges later.
                if (useBackgroundSpan) {
                    spanText.setSpan(
                        BackgroundColorSpan(asColor(R.color.highlight)),
                        boldTextIndexStart,
                        boldTextIndexEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } else {
                    spanText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        boldTextIndexStart,
                        boldTextIndexEnd,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spanText.setSpan(
                        ForegroundColorSpan(asColor(R.color.highlightTextSpanColor)),
                        boldTextIndexStart,
                        boldTextIndexEnd,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                spanText.delete(boldTextIndexEnd, boldTextIndexEnd + 2)
                spanText.delete(boldTextIndexStart - 2, boldTextIndexStart)
            } else break
        }
        withdrawInfo!!.text = spanText
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        withdrawInfo!!.movementMethod = LinkMovementMethod.getInstance()
    }

    //endregion

    abstract fun saveData(force: Boolean = false)

    /**
     * Called from initUI after the common views and buttons are set up, and before the first
     * updateUI.
     */
    abstract fun initSpecificUI(view: View, savedInstanceState: Bundle?)
    /**
     * Called at the end of every updateUI, after the shared views are refreshed from the same
     * profile.
     */
    abstract fun updateSpecificUI(userProfile: UserProfile)
}
