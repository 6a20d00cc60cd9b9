/*
 * Stand-in for Firebase Cloud Messaging's client: the real one needs Google Play services and
 * Google's FCM server, which no machine here has. It checks a topic name as FCM does and answers
 * with a completed task; nothing is sent anywhere.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.regex.Pattern;

public class FirebaseMessaging {
    // FCM's documented rule for topic names.
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    // Real FCM then fetches a token at start; there is no server here to fetch one from.
    public void setAutoInitEnabled(boolean enabled) {
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(topic != null && TOPIC.matcher(topic).matches());
    }
}
