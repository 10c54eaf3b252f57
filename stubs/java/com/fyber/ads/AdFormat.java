// Stand-in for the Fyber SDK, which can't be had here: ad kinds.
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL
}
