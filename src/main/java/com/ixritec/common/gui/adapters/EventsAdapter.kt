package com.ixritec.common.gui.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.base.BaseRecyclerAdapter
import com.ixritec.common.gui.holder.EventHolder
import com.ixritec.common.network.models.withdrawal.WithdrawalDto
import com.ixritec.common.network.models.withdrawal.WithdrawalStateDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.showDialog
import com.ixritec.common.util.toast

/**
 * The user's withdrawals in EventHolder rows. Taking and confirming a code are left to the screen:
 * takeCode and activateCode get the withdrawal id.
 */
class EventsAdapter(
    private val takeCode: (Long) -> Unit,
    private val activateCode: (Long) -> Unit,
) : BaseRecyclerAdapter<WithdrawalDto, EventHolder>() {

    /**
     * Receives the code of the first READY withdrawal; with none, it does nothing.
     */
    val receiveOnClick: () -> Unit = {
        items.find { it.state == WithdrawalStateDto.READY }?.id?.let(takeCode)
    }

    fun confirmOnClick(id: Long) = activateCode(id)

    override fun getViewType(position: Int): Int = 0

    override fun bindHolder(holder: EventHolder, position: Int) {
        holder.setEventData(getItem(position))
    }

    /**
     * EventHolder keeps the withdrawal id in the tags of the get, confirm and help buttons and the
     * code in those of copy and share; the receive button acts on its own row.
     */
    override fun prepareViewHolder(parent: ViewGroup, viewType: Int): EventHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_event, parent, false)
        val holder = EventHolder(view)
        view.findViewById<View>(R.id.receive_code_btn).setOnClickListener {
            items.getOrNull(holder.bindingAdapterPosition)?.id?.let(takeCode)
        }
        view.findViewById<View>(R.id.get_code_btn).setOnClickListener {
            takeCode((it.tag as String).toLong())
        }
        view.findViewById<View>(R.id.confirmCodeButton).setOnClickListener(CodeRedeemClickListener(this, context))
        view.findViewById<View>(R.id.redeem_code_btn).setOnClickListener(RedeemPayoutClickListener(this, context))
        view.findViewById<View>(R.id.copy_code_btn).setOnClickListener {
            IxriTecUtil.copyToBuffer(context, it.tag as String)
            context.toast(R.string.text_copied)
        }
        view.findViewById<View>(R.id.share_code_btn).setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, it.tag as String)
            sendIntent.type = "text/plain"
            context.startActivity(sendIntent)
        }
        view.findViewById<View>(R.id.withdraw_help_iv).setOnClickListener { help ->
            // A failed state has its own text; NOT_READY has none and shows its reason's.
            val item = items.find { it.id.toString() == help.tag } ?: return@setOnClickListener
            val message = item.state?.errorString
                ?: item.notReadyReason?.let { with(Bindings.BString) { it.getWithdrawErrorMessageString() } }
            message?.let { context.showDialog(it) }
        }
        return holder
    }
}
