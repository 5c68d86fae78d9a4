package com.dravarix.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base for dialog result callbacks that must travel in a Bundle; it writes no state, so a subclass
 * keeps anything it captures only while the same instance is passed around.
 */
public abstract class HCaptchaDialogListener
    implements Parcelable {

    /**
     * User has passed the captcha successfully.
     */
    public abstract void onSuccess(HCaptchaTokenResponse response);

    /**
     * Something wrong occurred while user interacted with the hCaptcha widget.
     */
    public abstract void onFailure(HCaptchaException e);

    /**
     * @see Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
