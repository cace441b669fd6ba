package com.ralnevio.facesdk.config;

import android.os.Parcel;

import com.ralnevio.facesdk.ui.HelpUiFragment;

/**
 * TrackingConfig is a FaceConfig built with TrackingConfigBuilder.
 * It takes the following fields:
 * :param mode: Selects one of the modes to use.
 * :type mode: Number
 *
 * :param verbose: Verbose flag. By default the value is false.
 * :type verbose: boolean
 *
 * :param strict: Strict flag. By default the value is false.
 * :type strict: boolean
 *
 * :param processorClass: Class extending HelpUiFragment.
 * :type processorClass: class
 */

public final class TrackingConfig extends FaceConfig {

    /**
     *  Construct as TrackingConfig from builder.
     */
    protected TrackingConfig (TrackingConfigBuilder builder) {
        // Copies builder values as they are; an unset mode stays -1 and an unset processorClass
        // stays null.
        super (builder.mode, builder.verbose, builder.strict, builder.processorClass);
    }

    public static final Creator<TrackingConfig> CREATOR = new Creator<TrackingConfig>() {
        @Override
        public TrackingConfig createFromParcel(Parcel in) {
            // Mirrors FaceConfig.writeToParcel: int mode, string verbose, int strict, then the
            // serializable class. Reading out of order would shift every value.
            return new TrackingConfigBuilder()
                    .setMode(in.readInt())
                    .setVerbose(Boolean.parseBoolean(in.readString()))
                    .setStrict(in.readInt() == 1)
                    .setProcessorClass((Class) in.readSerializable())
                    .build();
        }

        @Override
        public TrackingConfig[] newArray(int size) {
            return new TrackingConfig[size];
        }
    };

    /**
     * Fluent builder with defaults mode -1, verbose and strict false, and processorClass null.
     */
    public static class TrackingConfigBuilder {
        private int mode = -1;
        private boolean verbose;
        private boolean strict;
        private Class<? extends HelpUiFragment> processorClass;

        /**
         * Returns this so every setter can chain.
         */
        public TrackingConfigBuilder self() {
            return this;
        }

        /**
         * @param mode mode of TrackingConfigBuilder
         */
        public TrackingConfigBuilder setMode(int mode) {
            this.mode = mode;
            return self();
        }

        /**
         * @param verbose verbose flag
         */
        public TrackingConfigBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return self();
        }

        /**
         * @param strict strict flag
         */
        public TrackingConfigBuilder setStrict(boolean strict) {
            this.strict = strict;
            return self();
        }


        /**
         * @param processorClass class extending HelpUiFragment
         */
        public TrackingConfigBuilder setProcessorClass(Class<? extends HelpUiFragment> processorClass) {
            this.processorClass = processorClass;
            return self();
        }

        /**
         * @return Returns the TrackingConfig with set fields
         */
        public TrackingConfig build() {
            return new TrackingConfig(this);
        }

    }

}
