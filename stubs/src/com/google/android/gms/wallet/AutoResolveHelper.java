// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here): watches a payment task. The task only ever ends
// cancelled, which the real helper reports as RESULT_CANCELED and the app ignores, so the outcome
// is only logged.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, t -> Log.w("AutoResolveHelper",
                "request " + requestCode + " ended: " + (t.isSuccessful() ? "success" : t.getException())));
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS);
    }
}
