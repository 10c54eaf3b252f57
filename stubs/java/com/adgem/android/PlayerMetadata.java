// Stand-in for the AdGem SDK, which can't be had here: who the player is.
package com.adgem.android;

public final class PlayerMetadata {
    final String id;

    private PlayerMetadata(String id) {
        this.id = id;
    }

    public static final class Builder {
        private String id;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public PlayerMetadata build() {
            return new PlayerMetadata(id);
        }
    }
}
