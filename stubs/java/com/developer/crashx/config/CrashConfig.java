// Stand-in for the CrashX crash screen library, which can't be had here: keeps only the on/off switch.
package com.developer.crashx.config;

public final class CrashConfig {
    public static volatile boolean enabled = true;

    private CrashConfig() {}

    public static final class Builder {
        private boolean enabled = true;

        public static Builder create() {
            return new Builder();
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public void apply() {
            CrashConfig.enabled = enabled;
        }
    }
}
