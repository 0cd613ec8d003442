/*
 * Delivers the app's background notifications: a periodic JobScheduler job and push-triggered
 * calls fetch the inbox from the server and post notices that are unseen and unread, while push
 * broadcasts go out on a separate announcements channel. Both paths first check the foreground
 * flag set through setAppInForeground and whether notifications are allowed. Channels are resolved
 * before each post, and an older channel the user already adjusted is kept. Inbox notices share
 * one notification id and use the notice id as tag, so cancel clears them together without
 * touching broadcasts, which are posted under id 0.
 */
package com.quarivik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationJob extends JobService {
    /**
     * Job id, and also the notification id shared by every inbox notice; cancel relies on this to
     * find them.
     */
    private static final int ID = 401;
    private static final String PREVIOUS_CHANNEL = "quarivik_updates";
    private static final String PREVIOUS_ANNOUNCEMENTS = "quarivik_public_announcements";
    private static final String ANNOUNCEMENTS = "quarivik_public_announcements_tone";
    private static final String CHANNEL = "quarivik_updates_alerts";
    /**
     * Set through setAppInForeground and read from the worker thread and push callbacks, hence
     * volatile; while it is true nothing is posted.
     */
    private static volatile boolean appInForeground;
    /**
     * A single thread per service instance, so runs started by onStartJob execute one at a time;
     * onDestroy interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Handle to the submitted run so onStopJob can interrupt it; written and read only in the
     * service's callbacks.
     */
    private Future<?> current;

    static void setAppInForeground(boolean value) { appInForeground = value; }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling again under the same id would replace the pending job and restart its period,
        // so an existing job is left as it is.
        if (scheduler.getPendingJob(ID) != null) return;
        // Runs every 15 minutes, the shortest period JobScheduler allows, whenever any network is
        // up, and stays scheduled across reboots.
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, NotificationJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setPersisted(true)
                .build());
    }

    static void cancel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Matches on the id only, so every inbox notice is removed whatever its tag; broadcasts
        // posted under id 0 stay.
        for (StatusBarNotification active : manager.getActiveNotifications())
            if (active.getId() == ID) manager.cancel(active.getTag(), ID);
    }

    static void createChannel(Context context) {
        // The alerts channel is set up here too, so one call prepares both channels.
        alertsChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Once the tone channel exists the user's later changes to it stand, so it is not rebuilt.
        if (manager.getNotificationChannel(ANNOUNCEMENTS) != null) return;
        NotificationChannel previous = manager.getNotificationChannel(PREVIOUS_ANNOUNCEMENTS);
        // An app can't change a channel's sound after creating it, so the bundled tone needs a new
        // id; importance is carried over from the old announcements channel, or is high when there
        // was none.
        NotificationChannel channel = new NotificationChannel(ANNOUNCEMENTS, "Pengumuman Quarivik",
                previous == null ? NotificationManager.IMPORTANCE_HIGH : previous.getImportance());
        // Keep the old channel's sound when the user silenced it or chose their own
        boolean customized = previous != null && (previous.getSound() == null
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && previous.hasUserSetSound());
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/quarivik_tone");
        channel.setSound(customized ? previous.getSound() : sound, customized
                ? previous.getAudioAttributes()
                : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    static void postBroadcast(Context context, String id, String body) {
        // Nothing is posted while the app is in front or when notifications are blocked or not
        // granted.
        if (appInForeground || !canNotify(context)) return;
        createChannel(context);
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("broadcast_id", id);
        // A request code derived from the broadcast id keeps one broadcast's PendingIntent from
        // overwriting another's extra under FLAG_UPDATE_CURRENT.
        PendingIntent content = PendingIntent.getActivity(context, id.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOnlyAlertOnce keeps a repeat of a broadcast that is still shown from sounding a
        // second time.
        Notification notification = new Notification.Builder(context, ANNOUNCEMENTS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Quarivik").setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(content).build();
        // The tag is the broadcast id and the id is 0, so each broadcast is its own notification
        // and a resend replaces it.
        context.getSystemService(NotificationManager.class).notify(id, 0, notification);
    }

    private static String alertsChannel(Context context) {
        // PREVIOUS_CHANNEL is the last fallback, so a user who adjusted the old updates channel
        // keeps it.
        return toneChannel(context, CHANNEL, "Pesanan dan saldo", NotificationManager.IMPORTANCE_HIGH, PREVIOUS_CHANNEL);
    }

    /**
     * Returns the channel id to post on. The first existing match wins: id_tone, then id_voice,
     * id, and previousIds in order. A candidate counts when the user muted it, removed its sound
     * or changed it. Otherwise id_tone is created with the bundled tone. For CHANNEL that checks
     * "quarivik_updates_alerts_tone", "..._voice", "quarivik_updates_alerts", then
     * "quarivik_updates".
     */
    static String toneChannel(Context context, String id, String name, int importance, String... previousIds) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String toneId = id + "_tone";
        if (manager.getNotificationChannel(toneId) != null) return toneId;
        List<String> candidates = new ArrayList<>();
        candidates.add(id + "_voice");
        candidates.add(id);
        Collections.addAll(candidates, previousIds);
        // An older channel the user has already adjusted is kept instead of creating a new one
        for (String candidateId : candidates) {
            NotificationChannel candidate = manager.getNotificationChannel(candidateId);
            // Example: a _voice channel at default importance whose sound the user cleared is
            // returned because getSound is null, while an untouched one with its original sound is
            // passed over. The SDK checks short-circuit, so the user-set queries run only on API
            // 29 and 30 or later.
            if (candidate != null && (candidate.getImportance() == NotificationManager.IMPORTANCE_NONE
                    || candidate.getSound() == null
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && candidate.hasUserSetImportance()
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && candidate.hasUserSetSound()))
                return candidateId;
        }
        // Reached only when no candidate was adjusted; untouched older channels are left in place.
        NotificationChannel channel = new NotificationChannel(toneId, name, importance);
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/quarivik_tone"),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
        return toneId;
    }

    static boolean canNotify(Context context) {
        // Besides the app-wide switch, API 33 and later also need the POST_NOTIFICATIONS runtime
        // grant.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
    }

    static JSONArray sync(Context context, QuarivikApi api) throws Exception {
        // An empty array means nothing was fetched; otherwise callers get the server's list even
        // when nothing is posted.
        if (appInForeground) return new JSONArray();
        // Read before the network call, so the check inside the lock can tell whether the user
        // signed out or switched accounts during the request.
        String session = api.prefs.getString("session", "");
        if (session.isEmpty()) return new JSONArray();
        JSONArray notices = api.get("/api/android-notifications").optJSONArray("notifications");
        if (notices == null) return new JSONArray();
        // The class lock stops a job run and a push-triggered run from both posting the same
        // notice before either saves the seen set.
        synchronized (NotificationJob.class) {
            if (!session.equals(api.prefs.getString("session", "")) || appInForeground || !canNotify(context)) return notices;
            // Notices created before this instant, or every notice while it is empty, are skipped
            // rather than posted.
            String connected = api.prefs.getString("connected_at", "");
            // Copied because the set returned by SharedPreferences must not be modified in place.
            Set<String> seen = new LinkedHashSet<>(api.prefs.getStringSet("seen_notifications", Collections.emptySet()));
            Set<String> current = new LinkedHashSet<>();
            // Walks from the last element to the first, so later array entries are posted before
            // earlier ones.
            for (int index = notices.length() - 1; index >= 0; index--) {
                JSONObject item = notices.getJSONObject(index);
                String id = item.getString("id");
                // Every id is recorded, broadcasts and skipped notices included, so the saved set
                // becomes exactly the ids the server returned.
                current.add(id);
                // Broadcasts are handled by postBroadcast, so the inbox path leaves them out.
                if (item.optBoolean("is_broadcast")) continue;
                // Returning here saves only the ids walked before this one, so notices not yet
                // posted remain unseen for the next run and those posted are not posted again.
                if (appInForeground) {
                    current.remove(id);
                    seen.addAll(current);
                    api.prefs.edit().putStringSet("seen_notifications", seen).apply();
                    return notices;
                }
                // A created_at or connected_at that Instant.parse rejects throws out of sync
                // before the seen set is saved, so the same notices are tried again on the next
                // run.
                if (item.optBoolean("read") || seen.contains(id) || connected.isEmpty()
                        || Instant.parse(item.getString("created_at")).isBefore(Instant.parse(connected))) continue;
                Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("notice", id);
                // A request code per notice keeps each notification's open intent carrying its own
                // notice extra.
                PendingIntent content = PendingIntent.getActivity(context, id.hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                String body = item.getString("title");
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                String channel = alertsChannel(context);
                // The notice id as tag under the shared ID makes each notice a separate
                // notification that cancel can still remove together.
                manager.notify(id, ID, new Notification.Builder(context, channel).setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("Quarivik").setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setAutoCancel(true).setContentIntent(content).build());
            }
            // Replacing rather than merging drops ids the server no longer returns, so the stored
            // set never grows past the latest list.
            api.prefs.edit().putStringSet("seen_notifications", current).apply();
            return notices;
        }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        // The work runs off the main thread, and returning true tells JobScheduler the job is
        // still running until jobFinished is called.
        current = worker.submit(() -> {
            try {
                QuarivikApi api = new QuarivikApi(this);
                AppUpdates.checkInBackground(this, api);
                sync(this, api);
            } catch (Exception ignored) {
                // An interrupt means onStopJob already asked for a reschedule, so jobFinished is
                // skipped then; false asks for no retry after a failed run.
                if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
                return;
            } catch (Throwable error) {
                if (!Thread.currentThread().isInterrupted()) jobFinished(parameters, false);
                // Rethrown into the Future, which holds it instead of letting it reach the thread.
                throw error;
            }
            if (Thread.currentThread().isInterrupted()) return;
            jobFinished(parameters, false);
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // Interrupts the worker; returning true asks JobScheduler to run the job again later.
        if (current != null) current.cancel(true);
        return true;
    }

    @Override public void onDestroy() {
        // Interrupts any run still in progress and releases the thread.
        worker.shutdownNow();
        super.onDestroy();
    }
}
