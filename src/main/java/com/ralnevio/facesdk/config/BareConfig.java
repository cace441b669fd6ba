package com.ralnevio.facesdk.config;

import android.os.Parcel;

/**
 * BareConfig is a configuration without parameters.
 */

public final class BareConfig extends ConfigBase {

    /**
     * Construct as BareConfig from builder.
     */
    protected BareConfig () {}

    /**
     * BareConfig writes nothing, so nothing is read; each unparcel returns a fresh empty instance.
     */
    public static final Creator<BareConfig> CREATOR = new Creator<BareConfig>() {
        @Override
        public BareConfig createFromParcel(Parcel in) {
            return new BareConfigBuilder().build();
        }

        @Override
        public BareConfig[] newArray(int size) {
            return new BareConfig[size];
        }
    };

    public static class BareConfigBuilder {
        public BareConfigBuilder() {
        }

        /**
         * @return Returns the BareConfig with set fields
         */
        public BareConfig build() {
            return new BareConfig();
        }
    }
}
