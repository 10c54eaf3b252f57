/*
 * Screen where the user enters a game name and picks a pay system, then registers both with the
 * server through a sign-up call. initSpecificUI wires up the spinner and text field,
 * updateSpecificUI refills them from a profile, and saveData checks the input and may ask for
 * confirmation before calling sendDataToServer. currentPaySystem is shared state: setPaySystem
 * sets it from the adapter, and isNewInput and sendDataToServer read it with !!, so it must hold a
 * value before either runs.
 */
package com.ixritec.common.gui.fragments.account

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.adapters.PaysystemListAdapter
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.profile.PaySystemDto
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.asFormattedString
import com.ixritec.common.util.asString
import com.ixritec.common.util.gameName
import com.ixritec.common.util.hideKeyboard
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.putIfNotNull
import com.ixritec.common.util.showDialog
import com.ixritec.common.util.toast
import com.ixritec.common.util.updateWidget
import com.ixritec.common.util.userNameType

open class AccountEmailServerCommonFragment : AccountBaseFragment() {

    protected var paysystemSpinner      : Spinner?              = null
    protected var adapter               : PaysystemListAdapter? = null
    protected var userName              : EditText?             = null
    protected var currentPaySystem      : PaySystemDto?         = null
    /**
     * Set only from the profile in updateSpecificUI. The gameName() calls in this class resolve to
     * the imported function, because a String? property cannot be invoked.
     */
    protected var gameName              : String?              = null

    // True when the entered name or the selected pay system differs from the saved ones
    private val isNewInput: Boolean
        get() {
            val oldGameName = UserPreferences.gameName.getString()
            val oldPs = UserPreferences.psId.getLong()
            // With no saved name, any non-empty input counts as new. A null saved name then
            // matches anything, so the pay system ids decide. For example, saved "abc" with pay
            // system 5 against input "abc" with pay system 5 gives false.
            return if (oldGameName == null && !userInput.isNullOrEmpty()) {
                true
            } else if ((oldGameName == null || oldGameName == userInput) && currentPaySystem!!.id == oldPs!!) {
                false
            } else {
                true
            }
        }

    /**
     * Null only until initSpecificUI finds the EditText.
     */
    private val userInput: String?
        get() = if (userName != null) userName!!.text.toString() else null

    override fun initSpecificUI(view: View, savedInstanceState: Bundle?) {

        adapter = PaysystemListAdapter(requireActivity())
        paysystemSpinner = view.findViewById(R.id.paysystem_spinner)
        val emailPrompt = view.findViewById<TextView>(R.id.email_prompt)

        emailPrompt.text = asFormattedString(
                R.string.username_input_text,
                gameName(), userNameType())
        paysystemSpinner?.adapter = adapter
        paysystemSpinner?.onItemSelectedListener =
                object: AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                        // The spinner's first layout and setPaySystem select the current one: no
                        // sign-up for those.
                        if (id == currentPaySystem?.id) return
                        // Choosing a different item re-renders the user and sends at once, with
                        // force skipping validation and the confirmation dialog.
                        setPaySystem(id, true)
                        saveData(true)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        // Requires a stored user; the !! throws if there is none.
        val userProfile = UserPreferences.user.getUser()!!

        userName = view.findViewById(R.id.user_name_et)
        // The field starts out holding hint text as its content, which updateSpecificUI may later
        // overwrite.
        userName?.setText(asFormattedString(R.string.account_info_email_hint, userNameType()))
        setPaySystem(userProfile.psId, true)
    }

    override fun updateSpecificUI(userProfile: UserProfile) {

        // Refills the list before setPaySystem so the profile's id can be found in the new items.
        userProfile.paySystemList?.apply {
            refreshPS(this)
        }

        setPaySystem(userProfile.psId, false)
        UserPreferences.userName.getString()?.apply {
            if (this.isNotBlank()) userName?.setText(this)
        }

        // Leaves the field alone while it has focus, so text being typed is not overwritten. A
        // blank profile name clears the field.
        if (userName?.hasFocus() == false) {
            if (userProfile.gameName == null || userProfile.gameName!!.isBlank()) {
                userName?.setText(null)
            } else {
                gameName = userProfile.gameName
                userName?.setText(userProfile.gameName)
            }
        }
    }

    override fun saveData(force: Boolean) {
        if (force) {
            userName?.clearFocus()
            sendDataToServer()
        } else if (userName != null && (userInput == null || userInput!!.isBlank())) {
            IxriTecUtil.showError(requireActivity(),
                    asFormattedString(R.string.email_not_valid_message,
                            gameName(), userNameType()))
        } else if (isNewInput) {
            // Positive click sends the data; negative click returns focus to the field for
            // editing.
            showDialog(
                    message = Bindings.BString.userDataEditingString(userInput),
                    title = R.string.warning_caption.asString(),
                    onNegativeClick = { userName?.requestFocus() }
            ) {
                userName?.clearFocus()
                sendDataToServer()
            }
        } else {
            // Unchanged input only shows a toast; no request is made.
            toast(asFormattedString(R.string.email_not_changed, gameName(), userNameType()))
        }
    }

    protected fun sendDataToServer() {
        val args = HashMap<String, String>().apply {
            putIfNotNull("gname", userInput)
            put("paysystem", currentPaySystem!!.id.toString())
        }
        // Preferences get the new values once the server has taken them.
        val paySystemId = currentPaySystem!!.id
        val newGameName = userInput
        // Disabled during the request and re-enabled on the UI thread whatever the outcome.
        userName?.isEnabled = false
        hideKeyboard()
        doAsync {
            val response = Network.signUp(args)
            doOnUi {
                userName!!.isEnabled = true

                if (response != null && response.isSuccessful) {
                    UserPreferences.psId.putLong(paySystemId)
                    UserPreferences.gameName.putString(newGameName)
                    // A successful response is assumed to carry a body.
                    IxriTecUtil.saveHasFreeLotteryAttempt(response.body()!!.hasFreeLotteryAttempt)
                    // A null next-attempt time keeps the previously stored value.
                    response.body()!!.nextFreeLotteryAttempt?.apply {
                        Preferences.millisToNextChest.putLong(this)
                    }
                    updateWidget()
                } else {
                    // Failure, including a null response, is reported and shown, and the
                    // preferences stay unchanged.
                    IxriTecUtil.reportRequestErrorMetric("Login Error", response)
                    toast(IxriTecUtil.getErrorMessage(requireContext(), response), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun refreshPS(paySystems: List<PaySystemDto>) {
        // Clears and re-adds every item, then notifies the adapter once at the end.
        adapter!!.clear()
        paySystems.forEach {
            adapter!!.add(it)
        }
        adapter!!.notifyDataSetChanged()
    }

    open fun setPaySystem(id: Long, updateUI: Boolean) {
        currentPaySystem = adapter!!.findItemById(id)
        paysystemSpinner?.setSelection(adapter!!.getPosition(currentPaySystem))
        // When updateUI is true, the stored user's psId is set to id and the user is passed to
        // updateUI for re-rendering.
        if (updateUI) {
            UserPreferences.user.getUser()!!.apply {
                psId = id
                updateUI(this)
            }
        }
        // Falls back to "default" when no pay system is selected.
        UserPreferences.psLabel.putString(currentPaySystem?.title ?: "default")
    }
}
