package com.ralnevio.facesdk.config;

import android.os.Parcel;

import com.ralnevio.facesdk.ui.HelpUiFragment;

/**
 *
 * FaceConfig is the base class for face processing configurations.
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

public abstract class FaceConfig extends ConfigBase {

    private final int mode;

    private final boolean verbose;

    private final boolean strict;

    private final Class<? extends HelpUiFragment> processorClass;

    /**
     * Construct as FaceConfig from parameters.
     */

    protected FaceConfig(int mode,
                         boolean verbose,
                         boolean strict,
                         Class<? extends HelpUiFragment> processorClass) {

        this.mode = mode;
        this.verbose = verbose;
        this.strict = strict;
        this.processorClass = processorClass;
    }

    /**
     * @return int mode of the config type, by default -1
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return Class processorClass extending HelpUiFragment
     */
    public Class<? extends HelpUiFragment> getProcessorClass() {
        return processorClass;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isStrict() {
        return strict;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel order is mode, verbose, strict, processorClass; every CREATOR must read in
        // exactly this order.
        dest.writeInt(getMode());
        // Verbose is written as the string "true" or "false", and strict as 1 or 0. Readers must
        // match with Boolean.parseBoolean and == 1.
        dest.writeString(String.valueOf(isVerbose()));
        dest.writeInt(isStrict() ? 1 : 0);
        // A Class is Serializable, so the processor class goes through writeSerializable.
        dest.writeSerializable(getProcessorClass());
    }
}
