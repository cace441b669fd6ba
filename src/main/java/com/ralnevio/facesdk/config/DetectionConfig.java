package com.ralnevio.facesdk.config;

import android.os.Parcel;

import com.ralnevio.facesdk.ui.HelpUiFragment;

/**
 * DetectionConfig is a FaceConfig that also holds a number of retries.
 * It takes the following fields:
 * :param mode: Selects one of the modes to use.
 * :type mode: Number
 *
 * :param retries: Number of retries.
 * :type retries: Number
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


public final class DetectionConfig extends FaceConfig {

    /**
     * Defaults to 0 when the builder never sets it.
     */
    private final int retries;

    /**
     *  Construct as DetectionConfig from builder.
     */
    protected DetectionConfig (DetectionConfigBuilder builder) {
        super (builder.mode, builder.verbose, builder.strict, builder.processorClass);
        this.retries = builder.retries;
    }

    /**
     * @return Returns the number of retries
     */
    public int getRetries () {
        return retries;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Retries is appended after the four FaceConfig fields, so it is the fifth value in the
        // parcel.
        super.writeToParcel(dest, flags);
        dest.writeInt(getRetries());
    }

    public static final Creator<DetectionConfig> CREATOR = new Creator<DetectionConfig>() {
        @Override
        public DetectionConfig createFromParcel(Parcel in) {
            // Must read the four FaceConfig fields first and retries last. Reading retries earlier
            // would hand its value to mode and shift the rest.
            return new DetectionConfigBuilder()
                    .setMode(in.readInt())
                    .setVerbose(Boolean.parseBoolean(in.readString()))
                    .setStrict(in.readInt() == 1)
                    .setProcessorClass((Class) in.readSerializable())
                    .setRetries(in.readInt())
                    .build();
        }

        @Override
        public DetectionConfig[] newArray(int size) {
            return new DetectionConfig[size];
        }
    };


    /**
     * Builder defaults are mode -1, retries 0, verbose and strict false, and processorClass null.
     * Setters return this for chaining.
     */
    public static class DetectionConfigBuilder {
        private int mode = -1;
        private boolean verbose;
        private boolean strict;
        private Class<? extends HelpUiFragment> processorClass;
        private int retries;

        /**
         * @param mode mode of DetectionConfigBuilder
         */
        public DetectionConfigBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * @param verbose verbose flag
         */
        public DetectionConfigBuilder setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        /**
         * @param strict strict flag
         */
        public DetectionConfigBuilder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        /**
         * @param processorClass class extending HelpUiFragment
         */
        public DetectionConfigBuilder setProcessorClass(Class<? extends HelpUiFragment> processorClass) {
            this.processorClass = processorClass;
            return this;
        }

        /**
         * @param retries number of retries
         */
        public DetectionConfigBuilder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * @return Returns the DetectionConfig with set fields
         */
        public DetectionConfig build() {
            return new DetectionConfig(this);
        }
    }
}
