/*
 * Stand-in for Firebase Cloud Messaging's client (stubs/firebase): the FCM server is out of reach
 * here, and the app reads the library's internal field h, which the served library does not offer.
 * It keeps the set of subscribed topics on this device and answers with completed tasks.
 */
package com.google.firebase.messaging;

import app.task.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** Completes with this instance once it is ready, as the library's internal field does. */
    public final Task h = new Task();

    /** Topics this device is subscribed to. */
    public final Set<String> topics = Collections.synchronizedSet(new HashSet<>());

    private FirebaseMessaging() {
        h.setResult(this);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Adds the topic locally and returns a task that is already complete. The library's task only
     * completes after the subscription reaches the FCM server.
     */
    public Task subscribeToTopic(String topic) {
        topics.add(topic);
        return completed();
    }

    public Task unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return completed();
    }

    private static Task completed() {
        Task task = new Task();
        task.setResult(null);
        return task;
    }
}
