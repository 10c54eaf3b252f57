/*
 * Lets the user type a bonus code, submits it to the server, and reports success in a dialog or
 * failure as an error. The submit handler checks for a blank field, sends the request inside
 * doAsync, and hands the response to onBonusResult inside doOnUi. The class also implements key
 * callbacks. onKey(View, ...) edits the code field directly, while the KeyboardView callbacks do
 * nothing.
 */
package com.ixritec.common.gui.fragments

import android.app.AlertDialog
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.config.UIFlavorConfig
import com.ixritec.common.gui.base.BaseFragment
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.BonusCodeUseResponseDto
import com.ixritec.common.util.asString
import com.ixritec.common.util.hide
import com.ixritec.common.util.IxriTecUtil
import retrofit2.Response

class EnterCodeFragment : BaseFragment(R.layout.refcode_enter_dialog, asString(R.string.app_name)), KeyboardView.OnKeyboardActionListener, View.OnKeyListener {

  override fun initUI(view: View, savedInstanceState: Bundle?) {
    uifcs += UIFlavorConfig.promoCodeUifc

    // Centres the text on every focus change, whether gaining or losing focus.
    requireView().findViewById<EditText>(R.id.refCode).setOnFocusChangeListener { _, _ ->
      requireView().findViewById<EditText>(R.id.refCode).gravity = Gravity.CENTER
    }
    requireView().findViewById<Button>(R.id.refCodeBtn).setOnClickListener {
      if (requireView().findViewById<EditText>(R.id.refCode).text.toString().isBlank()) {
        IxriTecUtil.showError(requireActivity(), asString(R.string.bonus_code_failure))
        return@setOnClickListener
      }

      // The code is sent as typed, without trimming, so surrounding spaces reach the server.
      val code = requireView().findViewById<EditText>(R.id.refCode).editableText.toString()
      doAsync {
        val result = Network.useBonusCode(code)

        doOnUi { onBonusResult(result) }
      }
    }

    requireView().findViewById<Button>(R.id.refCodeCancelBtn).setOnClickListener {
      parentFragmentManager.popBackStack()
    }

    requireView().findViewById<TextView>(R.id.tv_invite_code_instruction).hide()
    requireView().findViewById<TextView>(R.id.refCodeTipLabel).text = Bindings.BString.bonusCodeEnterLabelCommonString()
  }

  /**
   * A null response and a non-2xx response both lead to the same failure message.
   */
  fun onBonusResult(result: Response<BonusCodeUseResponseDto>?) {
    if (result != null && result.isSuccessful) {
      val builder = AlertDialog.Builder(requireContext())
      builder.setTitle(R.string.event_message_caption)
      builder.setMessage(R.string.bonus_code_success)
      // OK pops this fragment off the back stack, returning to the previous screen.
      builder.setPositiveButton(R.string.ok) { _, _ -> parentFragmentManager.popBackStack() }
      // Not cancelable, so only OK dismisses the dialog, and the back-stack pop always follows
      // success.
      builder.setCancelable(false)
      builder.create()
      builder.show()
    } else {
      IxriTecUtil.showError(requireActivity(), asString(R.string.bonus_code_failure))
    }
  }

  /**
   * Rebuilds the whole string on each key and writes it back, so edits always apply to the end of
   * the text.
   */
  override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
    val code = requireView().findViewById<EditText>(R.id.refCode).editableText.toString()
    // Delete removes the last character, and does nothing when the field is blank.
    if (keyCode == Keyboard.KEYCODE_DELETE) {
      if (!code.isBlank()) {
        requireView().findViewById<EditText>(R.id.refCode).setText(code.substring(0, code.length - 1))
      }
    } else {
      // Converts the key code's numeric value straight to a character, so 65 appends 'A'.
      requireView().findViewById<EditText>(R.id.refCode).setText(code + keyCode.toChar())
    }
    // Returning true marks every key as consumed, including ones that match no case.
    return true
  }

  /**
   * The KeyboardView listener callbacks below are empty, so keyboard presses do not change the
   * field through them.
   */
  override fun swipeRight() {}
  override fun swipeLeft() {}
  override fun swipeUp() {}
  override fun swipeDown() {}
  override fun onText(text: CharSequence?) {}
  override fun onRelease(primaryCode: Int) {}
  override fun onPress(primaryCode: Int) {}
  override fun onKey(primaryCode: Int, keyCodes: IntArray) {}

  companion object {
    const val TAG = "ENTER_BONUS_CODE"
  }
}
