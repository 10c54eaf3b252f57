/*
 * Lets the user view and change an account name from a form screen. initSpecificUI hides the
 * payment and instruction views and fills the field with a hint string. updateSpecificUI later
 * refills it from stored preferences and the profile. saveData validates the input and asks for
 * confirmation. sendDataToServer then posts the value as "gname" off the UI thread and stores the
 * lottery results back on it. Both later steps dereference the field with !!, so initSpecificUI
 * must run first.
 */
package com.ixritec.common.gui.fragments.account

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.network.Network
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.asString
import com.ixritec.common.util.gameName
import com.ixritec.common.util.hide
import com.ixritec.common.util.hideKeyboard
import com.ixritec.common.util.putIfNotNull
import com.ixritec.common.util.models.UserProfile
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import com.ixritec.common.util.showDialog
import com.ixritec.common.util.toast
import com.ixritec.common.util.updateWidget
import com.ixritec.common.util.userNameType

@Suppress("MemberVisibilityCanBePrivate")
open class AccountEmailCommonFragment : AccountBaseFragment() {

    private var userInputText: EditText? = null

    override fun initSpecificUI(view: View, savedInstanceState: Bundle?) {
        (view.findViewById<View>(R.id.email_prompt) as TextView).text = R.string.username_input_text.asString(
            gameName(), userNameType()
        )

        view.findViewById<View>(R.id.paysystem_spinner).hide()
        view.findViewById<View>(R.id.paysystem_caption).hide()
        view.findViewById<TextView>(R.id.instruction_tv).hide()

        // Stays null if the layout has no user_name_et view; the !! uses elsewhere then throw.
        userInputText = (view.findViewById<View>(R.id.user_name_et) as EditText?)?.also {
            it.setText(Bindings.BString.accountInfoEmailHintString())
        }
    }


    override fun updateSpecificUI(userProfile: UserProfile) {
        val userInput = UserPreferences.userName.getString()
        if (!userInput.isNullOrBlank()) {
            userInputText!!.setText(userInput)
        }

        // When the field is not focused, the profile's game name overwrites the stored user name
        // written just above, and a blank name clears the field. While the user is typing, the
        // text is left alone.
        if (userInputText?.hasFocus() == false) {
            if (userProfile.gameName.isNullOrBlank()) {
                userInputText!!.setText(null)
            } else {
                userInputText!!.setText(userProfile.gameName)
            }
        }
    }

    internal fun getUserInput() = userInputText?.text?.toString()

    private fun isNewInput(): Boolean {
        val prevUserInput = UserPreferences.gameName.getString()
        // With nothing stored, any input counts as new. With "bob" stored and "bob" typed, it
        // returns false and saveData only shows the not-changed toast.
        return (prevUserInput == null || prevUserInput != getUserInput())
    }

    override fun saveData(force: Boolean) {
        // Forced saves skip the blank check and the confirmation dialog.
        if (force) {
            sendDataToServer()
        } else {
            if (userInputText != null) {
                // The blank check only runs when the field exists; otherwise a null input goes on
                // to isNewInput.
                if (getUserInput().isNullOrBlank()) {
                    IxriTecUtil.showError(
                        requireActivity(),
                        R.string.email_not_valid_message.asString(gameName(), userNameType())
                    )
                    return
                }
            }
            if (isNewInput()) {
                // Choosing no refocuses the field for editing; choosing yes sends the value.
                showDialog(
                    Bindings.BString.userDataEditingString(getUserInput()),
                    R.string.warning_caption.asString(),
                    onNegativeClick = { userInputText?.requestFocus() },
                    onPositiveClick = { sendDataToServer() })
            } else {
                toast(R.string.email_not_changed.asString(gameName(), userNameType()))
            }
        }
    }

    private fun sendDataToServer() {
        userInputText!!.clearFocus()
        hideKeyboard()

        // The field is read here, on the UI thread, before the request goes off it
        val params = HashMap<String, String>().also {
            it.putIfNotNull("gname", getUserInput())
        }
        // The request runs off the UI thread, and its result is applied back on it.
        doAsync {
            val response = Network.signUp(params)

            doOnUi {
                if (response == null || !response.isSuccessful) {
                    IxriTecUtil.reportRequestErrorMetric("Login Error", response)
                    toast(IxriTecUtil.getErrorMessage(requireContext(), response))
                } else {
                    IxriTecUtil.saveHasFreeLotteryAttempt(response.body()!!.hasFreeLotteryAttempt)
                    // A missing next-attempt time leaves the stored chest countdown unchanged.
                    response.body()?.nextFreeLotteryAttempt?.let {
                        Preferences.millisToNextChest.putLong(it)
                    }
                    updateWidget()
                    IxriTecUtil.reportEventMetric("Login Success")
                }
            }
        }
    }
}
