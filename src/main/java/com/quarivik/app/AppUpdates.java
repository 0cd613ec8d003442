/*
 * Keeps the app behind a blocking update dialog whenever the server manifest lists a version code
 * higher than the running build. Manifests are fetched on a single worker thread, validated into a
 * Release, cached in prefs and applied on the UI thread, where they drive the dialog, a periodic
 * recheck, update notifications and a deferred continuation. Outside Play installs, the APK is
 * downloaded through DownloadManager and hashed on the worker. It is installed only after its size
 * and SHA-256 match the manifest. The activity must call resume, pause and destroy from its
 * lifecycle, and afterSplash once the splash is gone.
 */
package com.quarivik.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Delay in milliseconds between rechecks, both after a finished check and while offline or
     * while a check is still running.
     */
    private static final long CHECK_INTERVAL = 15_000;
    private static final int MAX_BYTES = 100_000_000;
    /**
     * Prefs key for the last valid manifest JSON, so the block still holds after a restart without
     * network.
     */
    private static final String CACHE = "android_update_manifest";
    private static final String CHANNEL = "quarivik_app_releases";
    /**
     * Prefs key for the version code already notified, so each version posts at most one
     * notification.
     */
    private static final String NOTIFIED = "android_update_notified";
    private static final int NOTICE_ID = 402;
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The download id and its version code are stored as a pair; downloadId ignores the id when
     * the stored version differs from the current release.
     */
    private static final String DOWNLOAD_ID = "android_update_download_id";
    private static final String DOWNLOAD_VERSION = "android_update_download_version";

    private final MainActivity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as fields so removeCallbacks can match the exact instances that were posted.
     */
    private final Runnable periodic = () -> check(null);
    private final Runnable pollDownload = this::checkDownload;
    private Release release;
    private Dialog dialog;
    private TextView availability;
    private TextView detail;
    private TextView updateButton;
    /**
     * Work to run once a check finds no block; only the latest one passed to check is kept.
     */
    private Runnable continuation;
    /**
     * True while a fetch is in flight, so overlapping checks only reschedule.
     */
    private boolean checking;
    /**
     * Set for user-requested checks so apply reports the outcome with a toast.
     */
    private boolean manual;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so the next afterSplash
     * tries the install again.
     */
    private boolean returningFromSettings;
    /**
     * Set by download so the installer opens by itself once the file is verified; cleared by
     * openInstaller and downloadFailed.
     */
    private boolean autoInstall;
    /**
     * Stops checkDownload from starting a second hash while the worker is still verifying.
     */
    private boolean verifying;
    private Uri verifiedApk;
    private int verifiedVersion;

    AppUpdates(MainActivity activity) {
        this.activity = activity;
        try {
            // The default "{}" has no versionCode, so a missing cache throws and leaves release
            // null, meaning no block.
            release = new Release(new JSONObject(activity.api.prefs.getString(CACHE, "{}")));
        } catch (Exception ignored) {
            release = null;
        }
    }

    boolean blocked() {
        return release != null && release.code > BuildConfig.VERSION_CODE;
    }

    void checkManually() {
        if (!activity.networkAvailable()) {
            activity.toast("Sambungkan internet untuk memeriksa pembaruan.");
            return;
        }
        manual = true;
        check(null);
    }

    /**
     * afterSplash runs first so a cached block shows the gate at once, before the network check
     * finishes.
     */
    void resume(Runnable afterCheck) {
        afterSplash();
        if (activity.getIntent().getBooleanExtra("show_update", false)) {
            // The extra comes from the update notification; removing it keeps later resumes from
            // treating the check as manual again.
            activity.getIntent().removeExtra("show_update");
            manual = true;
        }
        check(afterCheck);
    }

    /**
     * Stops only the posted callbacks; a fetch or hash already running on the worker still
     * completes and posts its result.
     */
    void pause() {
        activity.ui.removeCallbacks(periodic);
        activity.ui.removeCallbacks(pollDownload);
    }

    void afterSplash() {
        if (!activity.resumed || activity.splashVisible() || !blocked()) return;
        showGate();
        if (returningFromSettings) {
            returningFromSettings = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) openInstaller();
        }
        checkDownload();
    }

    void destroy() {
        pause();
        // Interrupts any running fetch or hash; results that still get posted are dropped by the
        // isDestroyed checks.
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    private void check(Runnable afterCheck) {
        // Cleared first so the recheck posted below never ends up queued twice.
        activity.ui.removeCallbacks(periodic);
        if (afterCheck != null) continuation = afterCheck;
        // While offline the fetch is skipped and apply does not run, so a stored continuation
        // waits until a later check reaches the server.
        if (!activity.networkAvailable()) {
            if (manual) activity.toast("Sambungkan internet untuk memeriksa pembaruan.");
            manual = false;
            activity.ui.postDelayed(periodic, CHECK_INTERVAL);
            return;
        }
        if (checking) {
            activity.ui.postDelayed(periodic, CHECK_INTERVAL);
            return;
        }
        checking = true;
        worker.execute(() -> {
            Release latest = fetchRelease();
            activity.ui.post(() -> apply(latest));
        });
    }

    private static Release fetchRelease() {
        try {
            // The timestamp parameter gives each request a new URL, which stops cached copies from
            // being served; connect uses 5000 ms for both connect and read timeouts.
            HttpURLConnection connection = connect("/android/update.json?t=" + System.currentTimeMillis(), 5000);
            try {
                // Redirects are not followed, so a redirect response also lands here and yields
                // null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                try (InputStream input = connection.getInputStream()) {
                    byte[] bytes = QuarivikApi.read(input, 8_192);
                    return new Release(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            // Network errors, bad JSON and manifests rejected by Release all give null, which
            // callers treat as unknown rather than as no update.
            return null;
        }
    }

    /**
     * Fetches on the calling thread, and Android forbids network access on the main thread, so
     * this must be called from a background thread.
     */
    static void checkInBackground(Context context, QuarivikApi api) {
        if (!NotificationJob.canNotify(context)) return;
        postRelease(context, api, fetchRelease());
    }

    /**
     * Synchronized so the activity and background checks cannot both read the same NOTIFIED value
     * and post the same notice twice.
     */
    private static synchronized void postRelease(Context context, QuarivikApi api, Release latest) {
        if (latest == null) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Once the installed build is current, any notice still shown is removed.
        if (latest.code <= BuildConfig.VERSION_CODE) {
            manager.cancel(NOTICE_ID);
            return;
        }
        if (!NotificationJob.canNotify(context)
                || latest.code == api.prefs.getInt(NOTIFIED, 0)) return;
        String channelId = NotificationJob.toneChannel(context, CHANNEL,
                "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // Returns without recording NOTIFIED when the channel is missing or turned off, so a later
        // check can still notify once the channel is enabled.
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a new
        // one, and the extra makes resume run a manual check.
        Intent intent = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("show_update", true);
        PendingIntent pending = PendingIntent.getActivity(context, NOTICE_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTICE_ID, new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Pembaruan Quarivik tersedia")
                .setContentText("Versi " + latest.name + " siap dipasang.")
                .setAutoCancel(true).setContentIntent(pending).build());
        // Recorded only after the notice is posted.
        api.prefs.edit().putInt(NOTIFIED, latest.code).apply();
    }

    private void apply(Release latest) {
        // Reset before the destroyed check so the flag never stays stuck on.
        checking = false;
        if (activity.isDestroyed()) return;
        // Captured before the cached release is replaced, so the code can tell when a block has
        // just been lifted.
        boolean wasBlocked = blocked();
        // A failed fetch keeps the cached release, so an existing block survives while offline.
        if (latest != null) {
            release = latest;
            activity.api.prefs.edit().putString(CACHE, latest.json).apply();
        }
        // Passes the field rather than latest, so a cached release still drives the notification
        // when this fetch failed.
        postRelease(activity, activity.api, release);
        // Stops without rescheduling while paused; resume starts a new check.
        if (!activity.resumed) {
            return;
        }
        if (blocked()) afterSplash();
        if (!blocked()) {
            if (dialog != null) dialog.dismiss();
            if (manual && latest == null) activity.toast("Versi terbaru belum dapat diperiksa.");
            else if (manual) activity.toast("Quarivik sudah versi terbaru.");
            Runnable next = continuation;
            continuation = null;
            if (next != null) next.run();
            else if (wasBlocked) activity.refresh(true);
        }
        manual = false;
        activity.ui.removeCallbacks(periodic);
        activity.ui.postDelayed(periodic, CHECK_INTERVAL);
    }

    private void showGate() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // An open gate is reused and only its version text is updated, so repeated checks never
        // stack dialogs.
        if (dialog != null) {
            availability.setText("Versi " + release.name + " diperlukan untuk melanjutkan.");
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch closes the gate; it closes only when apply finds no
        // block.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
        panel.setBackground(activity.shape(activity.surface, 20, activity.border));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.quarivik);
        panel.addView(icon, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
        activity.gap(panel, 12);
        panel.addView(activity.text("Pembaruan tersedia",
                23, activity.ink, true));
        activity.gap(panel, 7);
        availability = activity.text("Versi " + release.name + " diperlukan untuk melanjutkan.", 14,
                activity.muted, false);
        panel.addView(availability);
        activity.gap(panel, 15);
        detail = activity.text("", 12, activity.muted, false);
        detail.setVisibility(View.GONE);
        panel.addView(detail);
        updateButton = activity.button("Update sekarang", true, this::begin);
        panel.addView(updateButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(panel);
        dialog.setOnDismissListener(dismissed -> {
            // Clears the field only when the dismissed dialog is still the current one.
            if (dialog == dismissed) dialog = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the screen width minus 32 dp, capped at 420 dp: a 360 dp screen gives 328
            // dp and a 600 dp screen gives 420 dp.
            window.setLayout(activity.dp(Math.min(activity.widthDp - 32, 420)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    private void begin() {
        if (!blocked()) return;
        String installer = activity.getPackageManager()
                .getInstallerPackageName(activity.getPackageName());
        // Copies installed by the Play Store app are sent to their store listing instead of
        // downloading the APK directly.
        boolean playInstall = "com.android.vending".equals(installer);
        try {
            if (playInstall) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + activity.getPackageName())));
                return;
            }
            // A file already verified for this version skips the download and goes straight to the
            // installer.
            if (verifiedApk != null && verifiedVersion == release.code) openInstaller();
            else download();
        } catch (RuntimeException ignored) {
            updateText("Pembaruan belum dapat dibuka. Coba lagi.");
        }
    }

    private void download() {
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // A download already recorded for this version is reused, and only the polling restarts.
        if (downloadId() < 0) {
            String fileName = "quarivik-" + release.code + ".apk";
            long oldDownload = activity.api.prefs.getLong(DOWNLOAD_ID, -1);
            // Removes the download left from an older version before queuing a new one.
            if (oldDownload >= 0) downloads.remove(oldDownload);
            long id = downloads.enqueue(new DownloadManager.Request(
                    Uri.parse(BuildConfig.ORIGIN + "/android/" + fileName))
                    .setTitle("Quarivik " + release.name)
                    .setMimeType(APK_TYPE)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                            release.code + "-" + System.currentTimeMillis() + ".apk"));
            activity.api.prefs.edit().putLong(DOWNLOAD_ID, id)
                    .putInt(DOWNLOAD_VERSION, release.code).apply();
        }
        autoInstall = true;
        checkDownload();
    }

    private long downloadId() {
        if (activity.api.prefs.getInt(DOWNLOAD_VERSION, 0) != release.code) return -1;
        return activity.api.prefs.getLong(DOWNLOAD_ID, -1);
    }

    private void checkDownload() {
        // Removed first so only one poll is ever pending.
        activity.ui.removeCallbacks(pollDownload);
        if (!activity.resumed || dialog == null || !blocked() || verifying) return;
        long id = downloadId();
        if (id < 0) return;
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        try (Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                downloadFailed(downloads, id, "Unduhan tidak ditemukan. Coba lagi.");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                if (verifiedApk != null && verifiedVersion == release.code) {
                    // An already verified file installs only when the user asked for it through
                    // download, not on each resume.
                    if (autoInstall) openInstaller();
                } else verifyDownload(downloads, id, release);
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                downloadFailed(downloads, id, "Unduhan gagal. Coba lagi.");
                return;
            }
            long downloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            updateButton.setEnabled(false);
            updateButton.setText("Mengunduh…");
            // Integer percent of the manifest size, computed in long and capped at 100: 25,000,000
            // of 100,000,000 bytes shows 25%.
            updateText("Unduhan pembaruan · " + Math.min(100, downloaded * 100 / release.size) + "%");
            activity.ui.postDelayed(pollDownload, 500);
        } catch (RuntimeException ignored) {
            updateButton.setEnabled(true);
            updateButton.setText("Update sekarang");
            updateText("Status unduhan belum tersedia. Coba lagi.");
        }
    }

    /**
     * The release parameter records the version being checked, so the result can be discarded if
     * the field has changed by the time it is posted.
     */
    private void verifyDownload(DownloadManager downloads, long id, Release release) {
        verifying = true;
        updateButton.setEnabled(false);
        updateButton.setText("Memeriksa file…");
        worker.execute(() -> {
            Uri apk = null;
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(
                    downloads.openDownloadedFile(id));
                 OutputStream copy = new FileOutputStream(UpdateApkProvider.file(activity))) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int read;
                long size = 0;
                while ((read = input.read(buffer)) != -1) {
                    size += read;
                    // Stops reading as soon as the file grows past the declared size, which bounds
                    // the work on an oversized file.
                    if (size > release.size) throw new IOException("Unexpected APK size");
                    digest.update(buffer, 0, read);
                    copy.write(buffer, 0, read);
                }
                // The file is accepted only when its size is exactly the declared size and its hex
                // digest equals the manifest's sha256. The installer reads the checked copy.
                if (size == release.size && QuarivikApi.hex(digest.digest()).equals(release.sha)) {
                    apk = UpdateApkProvider.APK;
                }
            } catch (Exception ignored) {
            }
            Uri verified = apk;
            activity.ui.post(() -> {
                verifying = false;
                // Stale results are dropped: the activity is gone, the block is lifted, the gate
                // is closed or a newer release replaced this one.
                if (activity.isDestroyed() || !blocked() || dialog == null
                        || release.code != this.release.code) return;
                if (verified == null) {
                    downloadFailed(downloads, id, "File pembaruan tidak valid. Unduh ulang.");
                    return;
                }
                verifiedApk = verified;
                verifiedVersion = release.code;
                updateButton.setEnabled(true);
                updateButton.setText("Pasang pembaruan");
                updateText("Unduhan selesai.");
                if (activity.resumed && autoInstall) openInstaller();
            });
        });
    }

    private void downloadFailed(DownloadManager downloads, long id, String message) {
        // Removes both the download and its stored id and version, so the next begin queues a
        // fresh download.
        downloads.remove(id);
        activity.api.prefs.edit().remove(DOWNLOAD_ID).remove(DOWNLOAD_VERSION).apply();
        autoInstall = false;
        updateButton.setEnabled(true);
        updateButton.setText("Unduh ulang");
        updateText(message);
    }

    private void openInstaller() {
        // Cleared before anything else so each trigger tries the installer at most once.
        autoInstall = false;
        if (verifiedApk == null || verifiedVersion != release.code) return;
        try {
            // Without the install-unknown-apps permission, the user is sent to its settings page,
            // and afterSplash retries when they return.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                updateText("Izinkan Quarivik memasang pembaruan di pengaturan Android,"
                        + " lalu kembali.");
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                returningFromSettings = true;
                return;
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(verifiedApk, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            updateText("Pemasang Android belum dapat dibuka. Coba lagi.");
        }
    }

    private void updateText(String message) {
        // detail exists only after showGate has built the dialog; before that, messages are
        // dropped.
        if (detail == null) return;
        detail.setText(message);
        detail.setVisibility(View.VISIBLE);
        detail.setPadding(0, 0, 0, activity.dp(7));
    }

    private static HttpURLConnection connect(String path, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                BuildConfig.ORIGIN + path).openConnection();
        // Redirects are not followed, and caches are disabled so each request reaches the server.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    private static final class Release {
        final int code;
        final int minimum;
        final int size;
        final String name;
        final String sha;
        final String json;

        /**
         * Keeps the normalized JSON text in json for the cache. A manifest is rejected unless code
         * and minimum are at least 1, minimum is not above code, size is between 1 and MAX_BYTES,
         * the version name has three dot-separated numeric parts of up to eight digits each (for
         * example 1.2.27), and sha256 is 64 lowercase hex characters.
         */
        Release(JSONObject value) throws Exception {
            json = value.toString();
            code = value.getInt("versionCode");
            minimum = value.getInt("minimumVersionCode");
            size = value.getInt("size");
            name = value.getString("versionName");
            sha = value.getString("sha256");
            if (code < 1 || minimum < 1 || minimum > code || size < 1 || size > MAX_BYTES
                    || !name.matches("[0-9]{1,8}\\.[0-9]{1,8}\\.[0-9]{1,8}")
                    || !sha.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid release manifest");
            }
        }
    }
}
