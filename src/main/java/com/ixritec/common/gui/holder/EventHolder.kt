/*
 * Binds one WithdrawalDto to a row of a RecyclerView list, choosing a visual state from the gift
 * code presence, the withdrawal state and the gift code status. setEventData decides the case and
 * calls one setup method. That setup method sets the visibility and colours of most widgets.
 * setEventData then fills in the account, time and code texts. It also writes the withdrawal id or
 * the code into view tags, so whoever reads those tags can tell which item a tapped view belongs
 * to.
 */
package com.ixritec.common.gui.holder

import android.graphics.PorterDuff
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixritec.common.R
import com.ixritec.common.network.models.profile.GiftCodeStatusDto
import com.ixritec.common.network.models.withdrawal.NotReadyReasonDto
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.network.models.withdrawal.WithdrawalStateDto
import com.ixritec.common.util.asColor
import com.ixritec.common.util.asDrawable
import com.ixritec.common.util.asString
import com.ixritec.common.util.hide
import com.ixritec.common.util.invisible
import com.ixritec.common.util.isPubcodes
import com.ixritec.common.util.show
import com.ixritec.common.util.shortCurrencyStr
import com.ixritec.common.util.IxriTecUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the views of one row, looked up once when the holder is built. The same holder is bound
 * again for other items, so each bind has to reset whatever the previous item changed.
 */
class EventHolder(eventView: View): RecyclerView.ViewHolder(eventView) {
    private val codeValue: TextView = eventView.findViewById(R.id.code_string_tv)
    private val codeBlur: ImageView = eventView.findViewById(R.id.code_string_blur_iv)
    private val codeAccount: TextView = eventView.findViewById(R.id.code_account_tv)
    private val processedTime: TextView = eventView.findViewById(R.id.processed_time_tv)
    private val collectView: TextView = eventView.findViewById(R.id.collect_tv)
    private val actionsLinearLayout: LinearLayout = eventView.findViewById(R.id.actions_ll)
    private val getButton: Button = eventView.findViewById(R.id.get_code_btn)
    private val receiveButton: Button = eventView.findViewById(R.id.receive_code_btn)
    private val confirmButton: Button = eventView.findViewById(R.id.confirmCodeButton)
    private val redeemButton: Button = eventView.findViewById(R.id.redeem_code_btn)
    private val shareButton: ImageButton = eventView.findViewById(R.id.share_code_btn)
    private val copyButton: ImageButton = eventView.findViewById(R.id.copy_code_btn)
    private val refreshImage: ImageView = eventView.findViewById(R.id.refresh_ibtn)
    private val helpButton: ImageView = eventView.findViewById(R.id.withdraw_help_iv)


    /**
     * The tint runs once per holder at construction, not on every bind. MULTIPLY darkens the icon
     * colours towards black.
     */
    init {
        with(copyButton) { setColorFilter(R.color.black.asColor(), PorterDuff.Mode.MULTIPLY) }
        with(shareButton) { setColorFilter(R.color.black.asColor(), PorterDuff.Mode.MULTIPLY) }
    }

    /**
     * The checks run in a fixed order. A missing gift code comes first, then a non-processed
     * withdrawal state, then the gift code status. A null state counts as PROCESSED, so only a
     * non-null, non-processed state reaches the receive branches.
     */
    fun setEventData(data: WithdrawalDto) {
        // With no gift code, only the Get button and its id tag are set. The return skips the tag
        // and code handling at the end.
        if (data.giftCode == null) {
            setupDefaultState()
            getButton.tag = "${data.id}"
            return
        }

        val withdrawalState = data.state ?: WithdrawalStateDto.PROCESSED

        if (withdrawalState != WithdrawalStateDto.PROCESSED) {
            // paySystem!! throws if the server sends a non-processed withdrawal without a pay
            // system.
            codeAccount.text = data.paySystem!!.title
            helpButton.tag = data.id.toString()

            if (withdrawalState == WithdrawalStateDto.INVALID_ACCOUNT
                || withdrawalState == WithdrawalStateDto.FAILED
                || withdrawalState == WithdrawalStateDto.BANNED
                || withdrawalState == WithdrawalStateDto.UNAVAILABLE
            ) {
                setupErrorReceiveState(data.processedTime)
                return
            }

            val notReadyReason = data.notReadyReason
            // NOT_READY with a null reason falls through to the default receive state below, like
            // any other state not listed above.
            if (withdrawalState == WithdrawalStateDto.NOT_READY && notReadyReason != null) {
                setupNotReadyReceiveState(notReadyReason)
                return
            }

            setupDefaultReceiveState(withdrawalState, data.processedTime)
            return
        }

        // From here on, giftCode is non-null. Each branch picks a setup method and then fills the
        // account and time texts for that status.
        if (data.giftCode!!.state == GiftCodeStatusDto.EMPTY) {
            setupEmptyState()
            // setupEmptyState has just written a default text into codeValue. A present payment
            // amount replaces it with its short currency form.
            data.paymentInCurrency?.let {
                codeValue.text = data.paymentInCurrency?.let { paymentInCurrency -> paymentInCurrency.shortCurrencyStr() }
            }

            val acc = data.account
            // A null or blank account clears the text. Otherwise the account is inserted into the
            // for_adj string.
            if (acc != null && acc.isNotBlank()) {
                codeAccount.text = R.string.for_adj.asString(data.account ?: "")
            } else {
                codeAccount.text = ""
            }
            val time = formatString(data.processedTime)
            // trimMargin strips the indentation up to the | character. The label therefore sits on
            // the first line and the formatted time on the second.
            processedTime.text = """${R.string.transfer_dated_text.asString()}
                    |$time""".trimMargin()
        } else if (data.giftCode!!.state == GiftCodeStatusDto.GIVEN) {
            setupDefaultState()
            codeAccount.text = data.paySystem!!.title
            processedTime.text = ""
        } else if (data.giftCode!!.state == GiftCodeStatusDto.TAKEN) {
            setupConfirmState()
            codeAccount.text = data.paySystem!!.title
        } else if (data.giftCode!!.state == GiftCodeStatusDto.EXPIRED) {
            setupExpiredState()
            codeAccount.text = data.paySystem!!.title
            // The label and expiry time are shown when an expireTime exists. Otherwise only the
            // processed time is shown, with no label.
            if (data.giftCode!!.expireTime != null) {
                val expiredAt = R.string.expired_at_text.asString()
                processedTime.text =  """$expiredAt ${formatString(data.giftCode!!.expireTime)}"""
            } else {
                processedTime.text = formatString(data.processedTime)
            }

        } else {
            // Covers any gift code status other than EMPTY, GIVEN, TAKEN and EXPIRED.
            setupConfirmedState()
            codeAccount.text = data.paySystem!!.title
            if (data.giftCode!!.expireTime != null) {
                val expiredAt = R.string.expired_at_text.asString()
                processedTime.text = """$expiredAt ${formatString(data.giftCode!!.expireTime)}"""
            } else {
                processedTime.text = formatString(data.processedTime)
            }
        }
        // The tag is cleared first because the holder is reused. It is set to the code again only
        // when the code is shown below.
        codeValue.tag = ""
        getButton.tag = "${data.id}"
        confirmButton.tag = "${data.id}"
        // The code appears only for TAKEN and the final else branch, and only when the code is
        // non-null. In those cases the share and copy buttons carry the code as their tag.
        if (data.giftCode!!.code != null && data.giftCode!!.state != GiftCodeStatusDto.EMPTY && data.giftCode!!.state != GiftCodeStatusDto.GIVEN && data.giftCode!!.state != GiftCodeStatusDto.EXPIRED) {
            shareButton.show()
            shareButton.tag = data.giftCode!!.code
            copyButton.show()
            copyButton.tag = data.giftCode!!.code
            codeValue.text = data.giftCode!!.code
            codeValue.tag = data.giftCode!!.code
        }
    }

    /**
     * The value is epoch milliseconds, as Date(Long) expects, and must not be null because the !!
     * throws. Russian locales get a fixed year-first pattern; all others use
     * IxriTecUtil.DATE_FORMAT.
     */
    private fun formatString(dateTime: Long?): String {
        val locale = Locale.getDefault()
        // The language check ignores case and country. For example, both ru_RU and ru_UA get the
        // year-first pattern.
        val format = if (locale.language.equals("ru", ignoreCase = true)) {
            SimpleDateFormat("yyyy.MM.dd HH:mm")
        } else {
            IxriTecUtil.DATE_FORMAT
        }
        // A new SimpleDateFormat is built per call for the Russian pattern. The other pattern is
        // the shared IxriTecUtil.DATE_FORMAT instance.
        return format.format(Date(dateTime!!))
    }

    /**
     * Shows a finished transfer: a framed code area without blur, the time in the alternate text
     * colour, and the collect caption with a check icon. No action buttons are shown.
     */
    private fun setupEmptyState() {
        codeValue.setText(R.string.event_withdrawal_default_data)
        codeValue.setBackgroundResource(R.drawable.event_layout_background)
        codeBlur.hide()
        processedTime.setTextColor(R.color.textAlterColor.asColor())
        processedTime.show()
        helpButton.hide()
        getButton.invisible()
        receiveButton.hide()
        confirmButton.hide()
        actionsLinearLayout.invisible()
        redeemButton.hide()
        collectView.show()
        collectView.setTextColor(R.color.taskButtonBackgroundColor.asColor())
        collectView.text = R.string.collect_button_text.asString()
        collectView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_check.asDrawable(),
            null,
            null,
            null
        )
        refreshImage.hide()
    }

    /**
     * Used for withdrawal states that are neither errors nor NOT_READY with a reason. The code
     * stays blurred and only the time and the receive or refresh control are shown.
     */
    private fun setupDefaultReceiveState(
        state: WithdrawalStateDto,
        processedTimeData: Long
    ) {

        codeValue.text = ""
        codeBlur.show()
        processedTime.setTextColor(R.color.expired_state_color.asColor())
        // Zero means no time and leaves the text blank; any other value is shown as a date.
        processedTime.text = if (processedTimeData == 0L) "" else formatString(processedTimeData)
        processedTime.show()
        helpButton.hide()
        // Only READY offers the receive button. Every other state shows the refresh image instead.
        if (state == WithdrawalStateDto.READY) {
            receiveButton.show()
            refreshImage.hide()
        } else {
            receiveButton.invisible()
            refreshImage.show()
        }
        getButton.invisible()
        confirmButton.hide()
        redeemButton.hide()
        actionsLinearLayout.invisible()
        collectView.invisible()
    }

    /**
     * Shows the error caption with a close icon and the help button, and hides the time. The
     * reason argument does not change what is displayed.
     */
    private fun setupNotReadyReceiveState(notReadyReasonDto: NotReadyReasonDto) {

        codeValue.text = ""
        codeBlur.show()
        val expiredStateColor = R.color.expired_state_color.asColor()
        processedTime.hide()
        helpButton.show()
        receiveButton.hide()
        getButton.invisible()
        confirmButton.hide()
        redeemButton.hide()
        actionsLinearLayout.invisible()
        collectView.show()
        collectView.text = R.string.error_caption.asString()
        collectView.setTextColor(expiredStateColor)
        collectView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close.asDrawable(), null, null, null)
        refreshImage.hide()
    }

    /**
     * Used for INVALID_ACCOUNT, FAILED, BANNED and UNAVAILABLE. The layout matches the not-ready
     * error layout, and the time view ends up hidden.
     */
    private fun setupErrorReceiveState(
        processedTimeData: Long
    ) {

        codeValue.text = ""
        codeBlur.show()
        val expiredStateColor = R.color.expired_state_color.asColor()
        processedTime.setTextColor(expiredStateColor)
        processedTime.text = if (processedTimeData != 0L) processedTimeData.toString() else ""
        processedTime.hide()
        helpButton.show()
        receiveButton.hide()
        getButton.invisible()
        confirmButton.hide()
        redeemButton.hide()
        actionsLinearLayout.invisible()
        collectView.show()
        collectView.text = R.string.error_caption.asString()
        collectView.setTextColor(expiredStateColor)
        collectView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close.asDrawable(), null, null, null)
        refreshImage.hide()
    }

    /**
     * Blurred code with the Get button visible. Used both when there is no gift code and for the
     * GIVEN status.
     */
    private fun setupDefaultState() {
        codeValue.text = ""
        codeBlur.show()
        processedTime.setTextColor(R.color.expired_state_color.asColor())
        processedTime.show()
        helpButton.hide()
        getButton.show()
        receiveButton.hide()
        confirmButton.hide()
        redeemButton.hide()
        actionsLinearLayout.invisible()
        collectView.invisible()
        refreshImage.hide()
    }

    /**
     * Shows the confirm button and the actions row for a TAKEN code, and hides the time.
     */
    private fun setupConfirmState() {
        codeValue.text = ""
        codeValue.setBackgroundResource(R.drawable.event_layout_background)
        codeBlur.hide()
        processedTime.hide()
        helpButton.hide()
        getButton.hide()
        receiveButton.hide()
        confirmButton.show()
        actionsLinearLayout.show()
        collectView.invisible()
        // When isPubcodes() is false, this method does not touch the redeem button. It keeps
        // whatever visibility the previous bind left.
        if (isPubcodes()) {
            redeemButton.show()
        }
        collectView.setTextColor(R.color.textMainColor.asColor())
        collectView.text = R.string.collect_button_text.asString()
        collectView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_check.asDrawable(),
            null,
            null,
            null
        )
        refreshImage.hide()
    }

    /**
     * An unblurred, framed code with the collect caption and check icon, and no action buttons.
     */
    private fun setupConfirmedState() {
        codeValue.text = ""
        codeValue.setBackgroundResource(R.drawable.event_layout_background)
        codeBlur.hide()
        processedTime.setTextColor(R.color.expired_state_color.asColor())
        processedTime.show()
        helpButton.hide()
        getButton.hide()
        receiveButton.hide()
        confirmButton.hide()
        actionsLinearLayout.invisible()
        redeemButton.hide()
        collectView.show()
        collectView.setTextColor(R.color.taskButtonBackgroundColor.asColor())
        collectView.text = R.string.collect_button_text.asString()
        collectView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_check.asDrawable(),
            null,
            null,
            null
        )
        refreshImage.hide()
    }

    /**
     * Keeps the code blurred and shows the expired caption with a close icon in the expired
     * colour. The Get button stays invisible.
     */
    private fun setupExpiredState() {
        codeValue.text = ""
        codeBlur.show()
        processedTime.setTextColor(R.color.expired_state_color.asColor())
        processedTime.show()
        helpButton.hide()
        getButton.invisible()
        receiveButton.hide()
        confirmButton.hide()
        actionsLinearLayout.invisible()
        redeemButton.hide()
        collectView.show()
        collectView.setTextColor(R.color.expired_state_color.asColor())
        collectView.text = R.string.expired_button_text.asString()
        collectView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_close.asDrawable(),
            null,
            null,
            null
        )
        refreshImage.hide()
    }

}
