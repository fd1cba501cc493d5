// Stand-in for the unserved library com.mukesh:android-otpview-pinview: the completion callback.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
