// Stand-in for Firebase Cloud Messaging (push needs Google's server and a Firebase project's
// settings): getToken completes at once with a new random token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The real getToken keeps returning the same token until it is deleted or refreshed.
     */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(UUID.randomUUID().toString().replace("-", ""));
        return source.getTask();
    }
}
