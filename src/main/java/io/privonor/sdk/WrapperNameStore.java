/*
 * Caches the wrapper name in a process-wide AtomicReference backed by a shared preferences key.
 * The setter ignores empty or unchanged names and otherwise updates both the cache and the stored
 * value. The getter reloads from preferences whenever the cache is empty.
 */
package io.privonor.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

class WrapperNameStore {

    private static final AtomicReference<String> wrapperName = new AtomicReference<>();

    static void setWrapperName(Context context, String name) {

        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Repeating the cached name skips the preferences write.
        if (name.equals(wrapperName.get())) {
            return;
        }
        wrapperName.set(name);
        new SharedPreferencesProvider.PrefsEditor().putString("PRIVONOR_SDK_WRAPPER_NAME", name).apply(context);
    }

    static String getWrapperName(Context context) {

        // If nothing was stored either, the null default leaves the cache empty and null is
        // returned.
        if (TextUtils.isEmpty(wrapperName.get())) {
            wrapperName.set(SharedPreferencesProvider.getString(context, "PRIVONOR_SDK_WRAPPER_NAME", null));
        }
        return wrapperName.get();
    }
}
