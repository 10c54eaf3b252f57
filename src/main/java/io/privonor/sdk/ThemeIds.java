/*
 * Exposes one public compile-time int constant, themeResId, with no other members.
 */
package io.privonor.sdk;

public final class ThemeIds {

    public static final int themeResId = 2131951616;
}
