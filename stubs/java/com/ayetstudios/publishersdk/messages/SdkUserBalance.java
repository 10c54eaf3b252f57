// Stand-in for the ayeT-Studios publisher SDK, which can't be had here: a user balance, always zero.
package com.ayetstudios.publishersdk.messages;

public class SdkUserBalance {
    public int getAvailableBalance() {
        return 0;
    }
}
