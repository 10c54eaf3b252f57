// Stand-in for the Facebook login SDK, which can't be had here: a click logs in a local account
// (token "local-fb-player", valid for an hour) and reports it, or a cancel when
// LoginManager.getInstance().loginRefused is set.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
        setText("Log in with Facebook");
        setOnClickListener(v -> logIn());
    }

    public void setReadPermissions(List<String> permissions) {}

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        LoginManager manager = LoginManager.getInstance();
        FacebookCallback<LoginResult> cb = callback;
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager.loginRefused) {
                cb.onCancel();
                return;
            }
            manager.currentAccessToken = new AccessToken("local-fb-player", System.currentTimeMillis() + 3_600_000L);
            cb.onSuccess(new LoginResult(manager.currentAccessToken));
        });
    }
}
