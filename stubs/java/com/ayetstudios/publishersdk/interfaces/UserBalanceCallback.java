// Stand-in for the ayeT-Studios publisher SDK, which can't be had here: balance events.
package com.ayetstudios.publishersdk.interfaces;

import com.ayetstudios.publishersdk.messages.SdkUserBalance;

public interface UserBalanceCallback {
    void userBalanceInitialized(SdkUserBalance balance);
    void userBalanceChanged(SdkUserBalance balance);
    void initializationFailed();
}
