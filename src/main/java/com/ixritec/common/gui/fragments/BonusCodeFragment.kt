/*
 * Shows the user's referral code from private preferences, lets the user copy it or share an
 * invitation text, and describes the referral reward with its percentage highlighted. The fragment
 * is built through create, which stores the invite bonus and the referrer percentage in its
 * arguments. initUI reads these back with defaults of 1000 and 20. Preferences are opened in
 * onAttach, so initUI and its click handlers depend on attach having already run.
 */
package com.ixritec.common.gui.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.util.appName
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asString
import com.ixritec.common.util.fullCurrencyStr
import com.ixritec.common.util.gameName
import com.ixritec.common.util.isGooglePlayCards
import com.ixritec.common.util.toast
import com.ixritec.common.util.withArgs
import com.ixritec.common.util.IxriTecUtil

class BonusCodeFragment : BaseFragment(R.layout.invite, Bindings.BString.menuInviteLabelString()) {

  companion object {
    const val TAG = "BONUS_CODE"
    private const val BUNDLE_REFERRAL_INVITE_BONUS = "BUNDLE_REFERRAL_INVITE_BONUS"
    private const val BUNDLE_REFERRER_PERCENT = "BUNDLE_REFERRER_PERCENT"

    fun create(
      referrerCompletionPercent: Long,
      referralInviteBonus: Long
    ) = BonusCodeFragment().withArgs(
      BUNDLE_REFERRAL_INVITE_BONUS to referralInviteBonus,
      BUNDLE_REFERRER_PERCENT to referrerCompletionPercent
    )
  }

  /**
   * Opened in onAttach from the "conf" file, which supplies user_id.
   */
  private lateinit var settings: SharedPreferences

  override fun onAttach(context: Context) {
    super.onAttach(context)
    settings = context.getSharedPreferences("conf", Context.MODE_PRIVATE)
  }

  override fun initUI(view: View, savedInstanceState: Bundle?) {
    uifcs += UIFlavorConfig.inviteUifc

    val userId = settings.getString("user_id", "")
    requireView().findViewById<TextView>(R.id.tv_invite_code).text = userId
    view.findViewById<View>(R.id.layout_invite_code).setOnClickListener {
      // Reads the preference again at click time instead of reusing userId captured above.
      IxriTecUtil.copyToBuffer(requireContext(), settings.getString("user_id", ""))
      toast(R.string.refcode_copied)
    }

    view.findViewById<View>(R.id.btn_invite_share).setOnClickListener {
      // The bonus is read per click, so it is included in the share text.
      val bonus = requireArguments().getLong(BUNDLE_REFERRAL_INVITE_BONUS, 1000)
      val sendIntent = Intent()

      sendIntent.action = Intent.ACTION_SEND
      sendIntent.putExtra(Intent.EXTRA_TEXT, Bindings.BString.shareTextString(userId!!, bonus))
      sendIntent.type = "text/plain"
      startActivity(sendIntent)

    }

    // Padded with spaces, so 20 gives " 20% ". The same padded string is searched for when
    // highlighting, which puts the spaces inside the coloured span.
    val reward = " ${requireArguments().getLong(BUNDLE_REFERRER_PERCENT, 20)}% "
    val currency = fullCurrencyStr(0, false)
    val inviteDescriptionFormat = asString(R.string.invitation_tip)
    // Arguments go in the order game name, reward, app name, currency. Where each one lands
    // depends on the format specifiers in invitation_tip.
    val invitationDescription = inviteDescriptionFormat.format(gameName(), reward, appName(), currency)

    requireView().findViewById<TextView>(R.id.tv_invite_description).text =
      getHighlightSpannable(invitationDescription, reward)
  }

  /**
   * Wraps the first occurrence of hightlightString in a highlight background, and also in a
   * foreground colour when isGooglePlayCards() is true. Returns null when the string is absent,
   * which leaves the description TextView empty.
   */
  private fun getHighlightSpannable(str: String, hightlightString: String): Spannable? {
    val highlightIndex = str.indexOf(hightlightString)
    if (highlightIndex == -1) return null
    val spanString = SpannableString(hightlightString)
    // Exclusive at both ends, so text inserted at either edge does not take the highlight colour.
    spanString.setSpan(BackgroundColorSpan(asColor(R.color.highlight)), 0, hightlightString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (isGooglePlayCards()) spanString.setSpan(ForegroundColorSpan(asColor(R.color.backgroundMainColor)), 0, hightlightString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    // The highlight is used as a regex pattern. The pieces before and after the match are then
    // rejoined around the coloured copy.
    val parts = str.split(hightlightString.toRegex())
    val ssb = SpannableStringBuilder()
    ssb.append(parts[0]).append(spanString).append(parts[1])
    return ssb
  }

}
