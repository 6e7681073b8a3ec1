// Stand-in for Firebase Cloud Messaging (not served here, and it needs Google's servers):
// its push token is made at random once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging
{
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String            TOKEN    = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance()
    {
        return INSTANCE;
    }

    public Task<String> getToken()
    {
        return new Task<>(TOKEN, null);
    }
}
