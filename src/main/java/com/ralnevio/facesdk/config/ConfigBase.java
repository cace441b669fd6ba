/*
 * Gives every config a Parcelable base that writes nothing itself and reports content flags 0.
 */
package com.ralnevio.facesdk.config;

import android.os.Parcel;
import android.os.Parcelable;

abstract class ConfigBase implements Parcelable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
