/*
 * Runs a sign-in screen that gets a Google ID token or a Facebook access token and trades it with
 * the backend for a session id, returning RESULT_OK or RESULT_CANCELED to the caller. Three flags
 * read from the intent in onCreate (layout shown, session clearing, automatic login) steer every
 * later branch. The Google client is built in onCreate, connected in onStart and disconnected in
 * onStop. On connect, onConnected either revokes access and shows the signed-out panel, or in auto
 * mode tries a silent sign-in that falls back to the sign-in dialog. Both providers end in
 * finishAuth, which stores the session id and closes, or signs out and shows an error dialog.
 */
package com.ixritec.common.gui.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.iid.FirebaseInstanceId
import com.ixritec.common.R
import com.ixritec.common.config.AppConfig
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.network.Network
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.asPx
import com.ixritec.common.util.asString
import com.ixritec.common.util.createIntent
import com.ixritec.common.util.hide
import com.ixritec.common.util.invisible
import com.ixritec.common.util.isNetworkAvailable
import com.ixritec.common.util.parseErrorBodyAsResponseOrNull
import com.ixritec.common.util.show
import com.ixritec.common.util.showIf
import com.ixritec.common.util.preferences.Preferences
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.auth.*

import timber.log.Timber

/**
 * The activity registers itself as the Google client's connection listener, so onConnected and
 * onConnectionFailed are driven by the googleApiClient built in onCreate.
 */
class AuthorizeActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    /**
     * True while a silent Google sign-in is pending, so that a failed result opens the interactive
     * dialog instead of failing outright.
     */
    private var silentSignIn: Boolean = false

    /**
     * Gets the Facebook activity results that onActivityResult forwards, and passes them to the
     * callback registered on fbSignInBtn.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * When false, the screen stays transparent with no layout until showSignedOutUI inflates it,
     * so views from the auth layout exist only after initUI has run.
     */
    private var hasContentView: Boolean = false

    /**
     * Used once: onConnected revokes access and then resets it, so a later reconnect does not
     * revoke again.
     */
    private var doClearSession: Boolean = false

    private var doAutoLogin: Boolean = false

    /**
     * Set from the latest Google or Facebook result; it decides whether the Google button starts
     * sign-in or goes straight to finishAuth.
     */
    private var loggedIn: Boolean = false

    /**
     * Built once in onCreate; left null if building throws.
     */
    private var googleApiClient: GoogleApiClient? = null

    private var fbSignInBtn: LoginButton? = null

    private var googleAccount: GoogleSignInAccount? = null

    /**
     * finishAuth uses this Facebook token only when googleIdToken is null.
     */
    private var fbIdToken: String? = null

    var googleIdToken: String? = null

    /**
     * Filled in asynchronously by Firebase, so it may still be null when finishAuth sends its
     * request.
     */
    var fcmToken: String? = null

    /**
     * With an intent, missing extras default to layout shown, no logout and no auto login; a null
     * intent instead turns auto login on. The values are read from the activity's own intent.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            hasContentView = getIntent().getBooleanExtra("hasContentView", true)
            doClearSession = getIntent().getBooleanExtra("logout", false)
            doAutoLogin = getIntent().getBooleanExtra("auto", false)
        } else {
            hasContentView = true
            doClearSession = false
            doAutoLogin = true
        }
        Timber.i(
            "handle intent\nhasContentView: %s\ndoClearSession: %s\ndoAutoLogin: %s",
            hasContentView.toString(),
            doClearSession.toString(),
            doAutoLogin.toString()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flags must be set before initUI, because initUI hides either the login panel or the
        // spinner based on doAutoLogin.
        handleIntent(intent)

        if (hasContentView) {
            initUI()
        } else {
            // Without a layout only the transparent theme is applied, so a session refresh can run
            // with nothing visible.
            setTheme(R.style.AppTheme_Transparent)
        }

        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        // A client id without a dash has its first character dropped
        val clientId = AppConfig.getGoogleApiClientId().let { if (it.contains("-")) it else it.substring(1) }
        // Requesting an ID token for this client id is what gives googleIdToken a value in a
        // successful result.
        googleSignInOptions
            .requestIdToken(clientId)
            .requestEmail()
            .requestId()

        googleApiClient = try {
            GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions.build())
                .build()
        } catch (e: Exception) {
            Timber.e(e, "error while building googleApiClient")
            null
        }

        // The listener is tied to this activity, and the token arrives whenever Firebase returns
        // it.
        FirebaseInstanceId.getInstance()
            .instanceId
            .addOnSuccessListener(this) { instanceIdResult ->
                Timber.i("update fcm token")
                fcmToken = instanceIdResult.token
            }
    }

    /**
     * Adds the Facebook button in code when that login is enabled. Any stored Facebook login is
     * cleared first, so the button starts from a logged-out state.
     */
    private fun initUI() {
        setContentView(R.layout.auth)
        setTheme(R.style.AppTheme)
        if (AppConfig.hasFacebookLogin) {
            LoginManager.getInstance().logOut()

            fbSignInBtn = LoginButton(this)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 30.asPx(), 0, 30.asPx())
            params.gravity = Gravity.CENTER
            fbSignInBtn?.layoutParams = params
            loginPanel.addView(fbSignInBtn)
            fbSignInBtn?.show()
            fbSignInBtn?.setReadPermissions(listOf(EMAIL))
            fbSignInBtn?.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    handleFbSignInResult(loginResult)
                }

                override fun onCancel() {
                    // A Facebook cancel closes the screen at once with RESULT_CANCELED, carrying
                    // the auto flag.
                    setCancelResult()
                    finish()
                }

                override fun onError(exception: FacebookException) {
                    Timber.e(if (IxriTecUtil.hasInternetConnection())
                        "Auth unknown error"
                    else
                        "Auth internet error")
                    showErrorDialog()
                }
            })
        }
        google_sign_in_btn.setOnClickListener { onGoogleSignInClick() }
        // In auto mode the panel stays hidden behind the spinner until a sign-in result arrives;
        // otherwise the spinner is hidden and the buttons show.
        if (doAutoLogin) {
            loginPanel.hide()
        } else {
            loading_pb.hide()
        }
    }

    /**
     * Three outcomes: a result that is already available is handled at once, a pending one is
     * handled in a callback, and a canceled one falls back to the dialog.
     */
    private fun trySilentSignIn() {
        silentSignIn = true
        val opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient)
        if (opr.isDone) {
            handleGoogleSignInResult(opr.get())
        } else if (!opr.isCanceled) {
            opr.setResultCallback { result -> handleGoogleSignInResult(result) }
        } else {
            signInWithDialog()
        }
    }

    /**
     * The result comes back through onActivityResult under RC_SIGN_IN.
     */
    private fun signInWithDialog() {
        silentSignIn = false
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), RC_SIGN_IN)
    }

    /**
     * Once signed in, the same button acts as continue (showSignedInUI sets the
     * authCaptionContinue caption) and sends the token to the backend.
     */
    private fun onGoogleSignInClick() {
        Timber.i("starting google sign in with loggedIn: %s", loggedIn.toString())
        if (!loggedIn) {
            signInWithDialog()
        } else {
            finishAuth()
        }
    }

    override fun onStart() {
        super.onStart()
        googleConnect(false)
    }

    override fun onStop() {
        super.onStop()
        googleApiClient!!.disconnect()
    }

    private fun setLoadingPanelVisibility(visibility: Int) {
        if (loading_pb != null) {
            loading_pb.visibility = visibility
        }
    }

    /**
     * The resolution also uses RC_SIGN_IN, so its result goes through handleGoogleSignInResult. If
     * the resolution intent cannot be sent, the client reconnects instead.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        setLoadingPanelVisibility(View.GONE)
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, RC_SIGN_IN)
            } catch (e: IntentSender.SendIntentException) {
                googleConnect(true)
                Timber.e("GoogleAuth $e")
            }
        } else {
            Timber.e("GoogleAuth Error: ${connectionResult.errorMessage}")
            showGoogleErrorDialog(connectionResult.errorCode)
        }
    }

    /**
     * The spinner is shown only in auto mode; reconnect is used when the connection is retried
     * after a failed resolution.
     */
    private fun googleConnect(reconnect: Boolean) {
        if (doAutoLogin) {
            setLoadingPanelVisibility(View.VISIBLE)
        }
        if (reconnect) {
            googleApiClient!!.reconnect()
        } else {
            googleApiClient!!.connect()
        }
    }

    internal fun logout() {
        // Google sign-out is requested only when the client is connected and not still connecting;
        // otherwise only the local state below is cleared.
        if (!googleApiClient!!.isConnecting) {
            if (googleApiClient!!.isConnected) {
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback { }
            }
        }
        if(AppConfig.hasFacebookLogin) {
            LoginManager.getInstance().logOut()
        }
        // The tokens go too, so the next attempt sends the one it signs in with
        googleIdToken = null
        fbIdToken = null
        loggedIn = false
    }

    /**
     * The revoke result is ignored, and loggedIn is cleared at once without waiting for it.
     */
    private fun revokeAccess(): Boolean {
        Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback { }
        loggedIn = false
        return false
    }

    /**
     * A Google token wins when both are set: with googleIdToken "g" and fbIdToken "f",
     * Network.auth(fcmToken, "g") is called. If both are null, nothing is sent and the screen
     * stays as it is.
     */
    private fun finishAuth() {
        val isGoogleToken = googleIdToken != null
        val token = googleIdToken ?: fbIdToken
        token?.let {
            doAsync {
                val response = if(!isGoogleToken)
                    Network.fbAuth(it, fcmToken)
                else
                    Network.auth(fcmToken, googleIdToken)
                if (response?.isSuccessful == true) {
                    Timber.i("logged in successed")
                    IxriTecUtil.reportEventMetric("auth_success")
                    IxriTecUtil.setMaintenanceMessageIsViewed(false)
                    IxriTecUtil.setInfoMessageIsViewed(false)
                    // The session id is stored before finishSuccess, so it is already saved when
                    // the caller gets RESULT_OK.
                    Preferences.activeSessionId.putString(response.body()!!.sessionId)
                    doOnUi { finishSuccess() }
                } else {
                    val errResp = response?.errorBody()?.string()?.parseErrorBodyAsResponseOrNull()
                    Timber.e("Auth Error response: " + errResp?.exception?.toString())
                    IxriTecUtil.reportRequestErrorMetric("Auth Error", response)
                    // A rejected or failed request clears the local sign-in state, so the next
                    // button press signs in again from the start.
                    logout()
                    doOnUi {
                        showSignedOutUI()
                        showErrorDialog()
                    }
                }
            }
        }
    }

    /**
     * A screen opened without a layout inflates it here, and hasContentView is set first so this
     * happens only once. initUI may hide the panel in auto mode, and the show call below undoes
     * that.
     */
    internal fun showSignedOutUI() {
        if(!hasContentView) {
            hasContentView = true
            initUI()
        }
        loginPanel.show()
        google_sign_in_btn.show()
        fbSignInBtn?.showIf(AppConfig.hasFacebookLogin)
        account_name_tv.invisible()
        account_iv.setImageResource(R.drawable.account_splash)
        auth_caption_tv.setText(R.string.authCaptionLogin)
        auth_caption_tv.show()
        setLoadingPanelVisibility(View.GONE)
    }

    /**
     * In auto mode finishAuth runs only after the avatar load succeeds or fails, or at once when
     * there is no photo, so the avatar is shown before the screen closes.
     */
    private fun showSignedInUI() {
        val email = googleAccount?.email
        val photoUrl = googleAccount?.photoUrl
        var avatarUrl: String? = null
        photoUrl?.let {
            // The photo URL string is extended with IMAGE_SIZE, so a URL "p" becomes "p0".
            avatarUrl = photoUrl.toString() + IMAGE_SIZE
        }

        if (doAutoLogin) {
            google_sign_in_btn.hide()
            fbSignInBtn?.hide()
            auth_caption_tv.hide()
        } else {
            google_sign_in_btn.show()
            fbSignInBtn?.hide()
            setLoadingPanelVisibility(View.GONE)
            auth_caption_tv.setText(R.string.authCaptionContinue)
        }

        account_name_tv.show()
        loginPanel.show()

        if (email != null) {
            account_name_tv.text = email
        }
        if (avatarUrl != null) {
            try {
                Picasso.get()
                    .load(avatarUrl)
                    .into(account_iv, object : Callback {
                        override fun onSuccess() {
                            if (doAutoLogin)
                                finishAuth()
                        }

                        override fun onError(e: Exception) {
                            Timber.e(e, "error while loading image with Picasso")
                            if (doAutoLogin)
                                finishAuth()
                        }
                    })
            } catch (e: Exception) {
                Timber.e(e, "error while loading image with Picasso")
                if (doAutoLogin)
                    finishAuth()
            }
        } else if (doAutoLogin) {
            finishAuth()
        }
    }

    internal fun finishSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The auto flag lets the caller tell an automatic attempt that gave up from a user cancel.
     */
    private fun setCancelResult() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("auto", doAutoLogin))
    }

    /**
     * Dismissing the Play Services dialog returns to the signed-out panel; a failure to show it is
     * only logged.
     */
    private fun showGoogleErrorDialog(errorCode: Int) {
        try {
            GooglePlayServicesUtil.getErrorDialog(
                errorCode, this, 0,
                { showSignedOutUI() }).show()
        } catch (e: Exception) {
            Timber.e("Unable to show google error dialog $e")
        }

    }

    /**
     * The message depends on connectivity, and the help button is added only when the network is
     * available. Both cancelling and "try again" lead back to the signed-out panel.
     */
    internal fun showErrorDialog() {
        val hasInternet = isNetworkAvailable()
        var builder = AlertDialog.Builder(this)
            .setTitle(R.string.error_google_auth_caption.asString())
            .setMessage((if (!hasInternet) R.string.not_connect_message else R.string.error_google_auth).asString())
            .setCancelable(true)
            .setOnCancelListener { showSignedOutUI() }
        if (hasInternet) {
            builder = builder.setNeutralButton(R.string.menu_help_label.asString()) { _, _ ->
                val intent = Intent(this@AuthorizeActivity, SupportActivity::class.java)
                startActivity(intent)
            }
        }
        builder = builder.setPositiveButton(R.string.message_try_again.asString()) { _, _ ->
            showSignedOutUI()
        }
        try {
            builder.create().show()
        } catch (e: Exception) {
            Timber.e(e, "error while showing errorDialog")
        }

    }

    /**
     * The result is set before the default back handling finishes the activity.
     */
    override fun onBackPressed() {
        setCancelResult()
        super.onBackPressed()
    }

    /**
     * Every result goes to the Facebook callbackManager first. RC_SIGN_IN covers both the sign-in
     * dialog and connection resolution, and a null result intent yields a failed sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        if (requestCode == RC_SIGN_IN) {
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data))
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * A null result counts as a failure. On failure, a silent attempt moves to the dialog, which
     * clears silentSignIn, so a second failure in auto mode closes the screen as cancelled;
     * outside auto mode an error dialog is shown.
     */
    private fun handleGoogleSignInResult(result: GoogleSignInResult?) {
        Timber.w("finish handling sing in result with status: %s", result?.status.toString())
        loggedIn = result?.isSuccess == true
        if (loggedIn) {
            googleAccount = result!!.signInAccount
            googleIdToken = googleAccount!!.idToken

            if (hasContentView) {
                showSignedInUI()
            } else {
                finishAuth()
            }
        } else {
            if (silentSignIn) {
                signInWithDialog()
            } else if (doAutoLogin) {
                setCancelResult()
                finish()
            } else {
                Timber.e(if (IxriTecUtil.hasInternetConnection())
                    "Auth unknown error"
                else
                    "Auth internet error")
                showErrorDialog()
            }
        }
    }

    /**
     * Login counts only with an unexpired access token; a null result or an expired token takes
     * the failure branch.
     */
    private fun handleFbSignInResult(result: LoginResult?) {
        Timber.w("finish handling fb sing in result")
        loggedIn = result?.let { !it.accessToken.isExpired } ?: false

        if (loggedIn) {
            fbIdToken = result?.accessToken?.token
            finishAuth()
        } else {
            if (doAutoLogin) {
                setCancelResult()
                finish()
            } else {
                Timber.e(if (IxriTecUtil.hasInternetConnection())
                    "Auth unknown error"
                else
                    "Auth internet error")
                showErrorDialog()
            }
        }
    }

    /**
     * In auto mode a silent sign-in is tried only while not yet logged in.
     */
    override fun onConnected(bundle: Bundle?) {
        if (doClearSession) {
            revokeAccess()
            doClearSession = false
            showSignedOutUI()
        } else if (doAutoLogin && !loggedIn) {
            // Once signed in (e.g. by the dialog's result), a reconnect does not sign in again.
            trySilentSignIn()
        }
    }

    /**
     * Nothing is done on suspension.
     */
    override fun onConnectionSuspended(cause: Int) {

    }

    companion object {
        val TAG = AuthorizeActivity::class.java.name
        /**
         * Appended to the Google photo URL in showSignedInUI.
         */
        private const val IMAGE_SIZE = "0"
        /**
         * Shared by the sign-in dialog and connection resolution; onActivityResult treats both the
         * same.
         */
        private const val RC_SIGN_IN = 0
        private const val RC_AUTH = 2
        private const val EMAIL = "email"

        /**
         * Auto login is asked for only when Facebook login is off: auto=true with Facebook enabled
         * gives "auto" false.
         */
        fun getMainAuthIntent(auto: Boolean) = AuthorizeActivity::class.java.createIntent().apply {
            putExtra("auto", auto && !AppConfig.hasFacebookLogin)
            putExtra("logout", false)
        }

        /**
         * Opens with the layout shown; on connect, Google access is revoked and the signed-out
         * panel appears.
         */
        val logoutIntent
            get() = AuthorizeActivity::class.java.createIntent().apply {
                putExtra("startForResult", true)
                putExtra("logout", true)
                putExtra("auto", false)
            }

        /**
         * No layout and auto login: a successful silent sign-in goes straight to finishAuth and
         * closes with RESULT_OK without showing anything. If the dialog also fails, the screen
         * closes as cancelled.
         */
        val refreshSessionIntent
            get() = AuthorizeActivity::class.java.createIntent().apply {
                putExtra("hasContentView", false)
                putExtra("auto", true)
                putExtra("logout", false)
            }
    }
}
