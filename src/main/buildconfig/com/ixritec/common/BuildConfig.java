/**
 * Build constants of the ixritecWt flavour (release build), in place of the file the Android build
 * generates. The code reads FLAVOR (Extensions.kt isWt() and the other flavour checks) and
 * showYoutubeLiveVideo (AppConfig.streamInit: YouTube header when the profile has no Twitch config).
 */
package com.ixritec.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixritec.android.wt";
  public static final String FLAVOR = "ixritecWt";
  public static final boolean showYoutubeLiveVideo = true;
}
