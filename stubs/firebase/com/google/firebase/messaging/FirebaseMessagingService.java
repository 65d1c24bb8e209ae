/*
 * Stand-in for Firebase Cloud Messaging's service base class (stubs/firebase): the FCM server that
 * delivers messages is out of reach here, so only the app's own service and its tests call these.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    /** Called with each data message. */
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    /** Called when pending messages were dropped. */
    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, unlike the library's service, which returns one for delivering
        // messages.
        return null;
    }
}
