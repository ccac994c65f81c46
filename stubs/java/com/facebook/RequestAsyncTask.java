// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// Runs its requests later on the main thread and calls their callbacks there.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : mRequests) {
                    request.run();
                }
            }
        });
        return this;
    }
}
