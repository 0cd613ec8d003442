/*
 * Turns push messages into notifications: a message with a broadcast id and a body is posted as an
 * announcement, and one asking for an inbox refresh runs the same sync as the periodic job. The
 * topic subscription is renewed whenever a new token is issued.
 */
package com.quarivik.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushMessages extends FirebaseMessagingService {
    static void subscribe() {
        // A failure is only logged; onNewToken calls this again when a token is issued.
        FirebaseMessaging.getInstance().subscribeToTopic("quarivik_announcements")
                .addOnFailureListener(ignored -> Log.w("QuarivikPush", "Topic subscription will be retried"));
    }

    @Override public void onNewToken(String token) { subscribe(); }

    @Override public void onMessageReceived(RemoteMessage message) {
        String id = message.getData().get("broadcast_id");
        RemoteMessage.Notification notification = message.getNotification();
        // The id must be exactly 36 characters of lower-case hex and dashes, the shape of a UUID;
        // anything else falls through to the inbox check.
        if (id != null && id.matches("[a-f0-9-]{36}") && notification != null && notification.getBody() != null) {
            NotificationJob.postBroadcast(this, id, notification.getBody());
            return;
        }
        if (!"refresh".equals(message.getData().get("inbox"))) return;
        try {
            // Runs synchronously on the messaging service's thread; a failure falls back to the
            // periodic job, which schedule leaves alone if it is already pending.
            NotificationJob.sync(this, new QuarivikApi(this));
        } catch (Exception ignored) {
            NotificationJob.schedule(this);
        }
    }
}
