/*
 * Lets the user pick a pay system from a spinner and sends each new choice to the server.
 * initSpecificUI builds the adapter, hides the username entry and selects the stored user's pay
 * system, while updateSpecificUI reloads the list from a profile and reselects its pay system. A
 * choice the user makes goes through setPaySystem and then saveData, which stores the id locally
 * and calls Network.signUp, then applies the returned lottery data or shows an error toast.
 * currentPaySystem is the shared state that the listener, the save and the label preference all
 * read.
 */
package com.ixritec.common.gui.fragments.account

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.ixritec.common.R
import com.ixritec.common.gui.adapters.PaysystemListAdapter
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.profile.PaySystemDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.gameName
import com.ixritec.common.util.hide
import com.ixritec.common.util.hideKeyboard
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.putIfNotNull
import com.ixritec.common.util.toast
import com.ixritec.common.util.updateWidget
import com.ixritec.common.util.userNameType

/**
 * Request parameter name under which the chosen pay system id is sent to Network.signUp.
 */
private const val KEY_PAYSYSTEM = "paysystem"

open class AccountServerCommonFragment : AccountBaseFragment() {
    var adapter: PaysystemListAdapter? = null
    protected var paySystemSpinner: Spinner? = null
    protected var currentPaySystem: PaySystemDto? = null

    override fun initSpecificUI(view: View, savedInstanceState: Bundle?) {
        adapter = PaysystemListAdapter(requireActivity())
        paySystemSpinner = view.findViewById(R.id.paysystem_spinner)

        view.findViewById<TextView>(R.id.email_prompt).text =
                asFormattedString(R.string.username_input_text,gameName(),userNameType())

        view.findViewById<Button>(com.ixritec.android.wt.R.id.start_login_btn).hide()
        view.findViewById<EditText>(R.id.user_name_et).hide()
        view.findViewById<TextView>(R.id.email_prompt).hide()

        paySystemSpinner?.let {
            it.adapter = adapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    // The spinner's first layout and setPaySystem select the current one: no
                    // sign-up for those.
                    if (id == currentPaySystem?.id) return
                    setPaySystem(id, true)
                    saveData()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Passing true here writes the id back into the stored user and calls updateUI with it.
        val user = UserPreferences.user.getUser()!!

        setPaySystem(user.psId, true)
    }

    override fun updateSpecificUI(userProfile: UserProfile) {
        refreshPs(userProfile.paySystemList)
        setPaySystem(userProfile.psId, false)
    }

    /**
     * force is not read, so every save sends the current pay system to the server.
     */
    override fun saveData(force: Boolean) {
        sendDataToServer()
    }

    protected fun sendDataToServer() {
        val params: MutableMap<String, String> = HashMap()

        // The entry is left out of params when no pay system is selected.
        params.putIfNotNull(KEY_PAYSYSTEM, currentPaySystem?.id?.toString())

        UserPreferences.psId.putLong(currentPaySystem!!.id)

        hideKeyboard()

        // signUp is called inside doAsync, and its result is handled inside doOnUi because that
        // code shows toasts and updates the widget.
        doAsync {
            val response = Network.signUp(params)
            doOnUi {
                // A null response counts as a failure and is passed as it is to the metric and
                // message helpers.
                if (response != null && response.isSuccessful) {
                    IxriTecUtil.saveHasFreeLotteryAttempt(response.body()!!.hasFreeLotteryAttempt)
                    // The next attempt time is stored only when the server sends one; otherwise
                    // the earlier value stays.
                    response.body()!!.nextFreeLotteryAttempt?.let { Preferences.millisToNextChest.putLong(it) }
                    updateWidget()
                }
                else {
                    IxriTecUtil.reportRequestErrorMetric("Login Error", response)
                    toast(IxriTecUtil.getErrorMessage(requireContext(), response), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun refreshPs(paySystems: List<PaySystemDto>?) {
        // A null list leaves the adapter as it is, while an empty list clears it.
        paySystems ?: return
        adapter?.let {
            it.clear()
            for (paySystem in paySystems) {
                it.add(paySystem)
            }
            it.notifyDataSetChanged()
        }
    }

    protected fun setPaySystem(id: Long, updateUI: Boolean) {
        // If the id is not in the adapter, this is null, and the label below falls back to
        // "default"; for example, psId 7 missing from the list gives the label "default".
        currentPaySystem = adapter!!.findItemById(id)
        paySystemSpinner?.setSelection(adapter!!.getPosition(currentPaySystem))

        // updateSpecificUI passes false, so a profile refresh never rewrites the stored user's
        // psId and never calls updateUI.
        if (updateUI) {
            val user = UserPreferences.user.getUser()!!
            user.psId = id
            updateUI(user)
        }

        UserPreferences.psLabel.putString(currentPaySystem?.title ?: "default")
    }
}
