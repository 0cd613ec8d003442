/*
 * Checks the app-update flow, the background notice job, push handling, spoken notices and the
 * provider that serves the downloaded update, by driving a simulated Phone under Robolectric and
 * reading its screen text and system services. The first tests act as a user would: they place a
 * release or notice rows in the phone's server data, then tap, restart, send the app home or run
 * the job. The later tests call the rule code directly: the nested Release constructor through
 * reflection, NotificationJob.toneChannel and NotificationJob.sync. Each test builds its own
 * Phone, and the helpers add notice rows or build manifest JSON for them.
 */
package com.quarivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import device.Phone;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Updates, background notices, push, voice and the update file's provider. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesBackgroundTest {
    /**
     * These bytes are the release file for most tests, and the provider test writes them straight
     * to disk; their length must reappear in the installer line and in the provider's SIZE column.
     */
    private static final byte[] APK = "Quarivik 1.2.28 (stand-in APK)".getBytes(StandardCharsets.UTF_8);

    // Jobs

    @Test public void newerReleaseGatesTheAppThenDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Pembaruan");
        // With no release placed yet, a manual check from the account menu only gives the
        // up-to-date toast and does not gate the app.
        assertTrue(phone.screen().contains("toast: Quarivik sudah versi terbaru."));
        phone.server.placeRelease(41, "1.2.28", APK);
        // The restart makes the launch-time check see release 41, so the app is blocked behind the
        // required-version message instead of opening normally.
        phone.restart();
        assertTrue(phone.screen().contains("Versi 1.2.28 diperlukan untuk melanjutkan."));
        phone.tap("Update sekarang");
        // One simulated second lets the download start; the first DownloadManager request must be
        // the server's apk path, built from version code 41.
        phone.advance(1000);
        String request = shadowOf(shadowOf(phone.app.getSystemService(DownloadManager.class)).getRequest(0)).getUri().toString();
        assertEquals(phone.server.origin() + "/android/quarivik-41.apk", request);
        // Without install permission the app first opens the unknown-sources settings for its own
        // package; granting it and returning resumes the flow rather than restarting it.
        assertTrue(phone.screen().contains("dibuka: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.quarivik.app"));
        phone.permission("REQUEST_INSTALL_PACKAGES", true);
        phone.comeBack();
        // The installer opens with a VIEW intent on the provider URI with the package-archive
        // type, and the reported size must equal APK.length, so what it is handed is the file that
        // was downloaded and checked.
        String installer = phone.screen();
        assertTrue(installer, installer.contains("dibuka: android.intent.action.VIEW content://com.quarivik.app.update/quarivik.apk"
                + " application/vnd.android.package-archive (quarivik.apk, " + APK.length + " byte)"));
    }

    /**
     * The release bytes are swapped after launch but the version stays the same, so the file the
     * download fetches differs from the release the app first read; the app must refuse it.
     */
    @Test public void aDownloadThatDoesNotMatchTheManifestIsRefused() throws Exception {
        Phone phone = new Phone();
        phone.server.placeRelease(41, "1.2.28", APK);
        phone.launch();
        phone.server.placeRelease(41, "1.2.28", "Quarivik 1.2.28 (altered in transit)".getBytes(StandardCharsets.UTF_8));
        phone.tap("Update sekarang");
        phone.advance(1000);
        String screen = phone.screen();
        // The newline-bounded match finds the retry button's own label, which the error sentence
        // above also contains, so both the message and the button must be present.
        assertTrue(screen, screen.contains("File pembaruan tidak valid. Unduh ulang.") && screen.contains("\nUnduh ulang\n"));
        assertFalse(screen.contains("dibuka:"));
    }

    @Test public void backgroundCheckNotifiesOncePerVersionAndTheNoticeOpensACheck() throws Exception {
        Phone phone = new Phone().launch();
        phone.permission("POST_NOTIFICATIONS", true);
        phone.server.placeRelease(41, "1.2.28", APK);
        // The job only posts while the app is not in front, so the phone goes home before both
        // runs.
        phone.home();
        phone.job();
        phone.job();
        String events = phone.screen();
        // A split with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly how often the title occurs; two job runs must give one notice for version
        // 1.2.28.
        assertEquals(events, 1, events.split("Pembaruan Quarivik tersedia", -1).length - 1);
        assertTrue(events.contains("Versi 1.2.28 siap dipasang."));
        // Opening the notice launches the app into the update check, which lands on the same
        // required-version screen as a launch would.
        phone.openNotification(1);
        assertTrue(phone.screen().contains("Versi 1.2.28 diperlukan untuk melanjutkan."));
    }

    /**
     * Checks that sign-in schedules the job, that a new personal notice is posted once and only
     * while the app is away, that opening it routes to the notices screen, and that logout clears
     * posted notices and stops new ones.
     */
    @Test public void backgroundJobPostsNewNoticesOnceAfterSignInAndLogoutCancelsThem() throws Exception {
        Phone phone = signedIn();
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        assertFalse(phone.app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        notice(phone, "ntf-baru", "Pesanan baru: Sepeda lipat 20 inci", false, Instant.now());
        phone.job();
        // This run happens with the app in front, so nothing may be posted yet.
        assertFalse("in front", phone.screen().contains("notifikasi"));
        phone.home();
        // Two runs after going home: the notice appears once, as notification 1 on the alerts tone
        // channel, and never as notification 2.
        phone.job();
        phone.job();
        String events = phone.screen();
        assertTrue(events, events.contains("notifikasi 1: Quarivik — Pesanan baru: Sepeda lipat 20 inci [quarivik_updates_alerts_tone]"));
        assertFalse(events, events.contains("notifikasi 2"));
        phone.openNotification(1);
        assertEquals("notices", phone.activity.route);
        phone.home();
        // A notice added after the first one was opened leaves exactly one active notification
        // after the next run.
        notice(phone, "ntf-lagi", "Pesan baru dari Made Wirawan", false, Instant.now());
        phone.job();
        assertEquals(1, manager.getActiveNotifications().length);
        phone.comeBack();
        phone.tap("Akun");
        phone.tap("Keluar");
        phone.tap("Konfirmasi");
        // Logging out must cancel every notification this app has active.
        assertEquals(0, manager.getActiveNotifications().length);
        phone.home();
        notice(phone, "ntf-keluar", "Setelah keluar", false, Instant.now());
        phone.job();
        // After logout the job still runs but posts nothing for a newly added notice.
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test public void pushesSubscribeToTheTopicPostBroadcastsAndRefreshTheInbox() throws Exception {
        Phone phone = signedIn();
        // firebase-messaging queues the subscription in its own store until Play services takes it.
        String queue = "";
        // Up to 50 rounds, 100 ms apart and settling the phone each time, give the topic
        // subscription about five seconds to show up in that queue.
        for (int wait = 0; wait < 50 && !queue.contains("S!quarivik_announcements"); wait++, Thread.sleep(100), phone.settle())
            queue = String.valueOf(phone.app.getSharedPreferences("com.google.android.gms.appid", 0).getAll());
        assertTrue(queue, queue.contains("S!quarivik_announcements"));
        // This broadcast arrives while the app is in front, so its body must not appear later.
        phone.push("broadcast_id=7d1e2a3b-4c5d-4e6f-8a9b-0c1d2e3f4a5b body=Saat di depan");
        phone.home();
        // A push whose broadcast_id is not in the hyphenated hex form of the other one is dropped
        // even with the app away.
        phone.push("broadcast_id=bukan-id-siaran body=Tidak tampil");
        phone.push("broadcast_id=7d1e2a3b-4c5d-4e6f-8a9b-0c1d2e3f4a5b body=Gratis ongkir hari ini.");
        notice(phone, "ntf-push", "Penawaran baru untuk Meja kerja kayu jati minimalis", false, Instant.now());
        // An inbox=refresh push makes the app fetch the inbox and post the new personal notice,
        // which goes on the alerts tone channel while the broadcast uses the announcements tone
        // channel.
        phone.push("inbox=refresh");
        String events = phone.screen();
        assertTrue(events, events.contains(": Quarivik — Gratis ongkir hari ini. [quarivik_public_announcements_tone]"));
        assertTrue(events, events.contains(": Quarivik — Penawaran baru untuk Meja kerja kayu jati minimalis [quarivik_updates_alerts_tone]"));
        // Neither dropped push may show, and only two notifications may exist in total.
        assertFalse(events, events.contains("Saat di depan") || events.contains("Tidak tampil") || events.contains("notifikasi 3"));
    }

    @Test public void aReloadInFrontSpeaksANewNoticeUnlessLockedMutedOrSoundsOff() throws Exception {
        // Fails early if this JVM does not give the old in code for an Indonesian locale, the form
        // the message says Android reports, before the speech checks run.
        assertEquals("the phone's Locale names Indonesian as Android's does", "in", new Locale("id", "ID").getLanguage());
        Phone phone = Accounts.signedIn("sari@quarivik.test");
        phone.tap("Beranda");
        assertFalse("a sign-in brings older notices, not new ones", phone.screen().contains("suara:"));
        // Each step switches on one blocker, screen lock, silent ringer or the sounds preference
        // off, and the last step none, so only the none step may speak the new notice.
        String[] blockers = {"lock", "silent", "sounds", "none"};
        for (int step = 0; step < blockers.length; step++) {
            phone.lock("lock".equals(blockers[step]));
            phone.ringer("silent".equals(blockers[step]) ? "silent" : "normal");
            phone.activity.api.prefs.edit().putBoolean("sounds", !"sounds".equals(blockers[step])).apply();
            notice(phone, "ntf-suara-" + step, "Pesanan baru nomor " + step, false, Instant.now());
            // The in-front reload must find the notice added in this step; settle lets any speech
            // reach the screen text before the check.
            phone.activity.refresh(true);
            phone.settle();
            boolean spoken = phone.screen().contains("suara: Pesanan baru nomor " + step);
            assertEquals(blockers[step], "none".equals(blockers[step]), spoken);
        }
        // The launch sound follows the ringer too: a restart in silent mode plays none, one in
        // normal mode plays it.
        phone.ringer("silent");
        assertFalse(phone.restart().screen().contains("sound: launch"));
        phone.ringer("normal");
        assertTrue(phone.restart().screen().contains("sound: launch"));
    }

    @Test public void updateFileProviderServesTheVerifiedCopyReadOnly() throws Exception {
        Phone phone = new Phone();
        // APK is written straight to the provider's backing file, skipping download and checks, so
        // only the provider's behaviour is tested here.
        Files.write(UpdateApkProvider.file(phone.app).toPath(), APK);
        ContentResolver resolver = phone.app.getContentResolver();
        // The query gives one row with the fixed display name and the size of the file on disk.
        try (Cursor cursor = resolver.query(UpdateApkProvider.APK, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("quarivik.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(APK.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateApkProvider.APK));
        try (var input = resolver.openInputStream(UpdateApkProvider.APK)) {
            assertTrue(Arrays.equals(APK, input.readAllBytes()));
        }
        // Any other path under the same authority has no type and cannot be opened.
        Uri other = Uri.parse("content://com.quarivik.app.update/other.apk");
        assertNull(resolver.getType(other));
        // Write and read-write modes on the APK URI, and read mode on the other URI, must each
        // throw FileNotFoundException; fail is reached only if an open succeeded.
        for (String[] attempt : new String[][]{{UpdateApkProvider.APK.toString(), "w"}, {UpdateApkProvider.APK.toString(), "rw"}, {other.toString(), "r"}}) {
            try {
                resolver.openFileDescriptor(Uri.parse(attempt[0]), attempt[1]).close();
                fail(attempt[0] + " " + attempt[1]);
            } catch (FileNotFoundException expected) {
            }
        }
        // Insert, update and delete on the APK URI must each throw UnsupportedOperationException,
        // so the resolver gives no way to change the row.
        for (Runnable write : new Runnable[]{() -> resolver.insert(UpdateApkProvider.APK, new ContentValues()),
                () -> resolver.update(UpdateApkProvider.APK, new ContentValues(), null, null),
                () -> resolver.delete(UpdateApkProvider.APK, null, null)}) {
            try {
                write.run();
                fail("write accepted");
            } catch (UnsupportedOperationException expected) {
            }
        }
        // After all the refused attempts the file on disk still holds exactly the bytes written at
        // the start.
        assertTrue(Arrays.equals(APK, Files.readAllBytes(UpdateApkProvider.file(phone.app).toPath())));
    }

    // Rules

    @Test public void releaseManifestChecks() throws Exception {
        // Release is a nested class reached by reflection; any exception its JSON constructor
        // throws arrives wrapped in InvocationTargetException, which is what the refused cases
        // catch.
        Constructor<?> release = Class.forName("com.quarivik.app.AppUpdates$Release").getDeclaredConstructor(JSONObject.class);
        release.setAccessible(true);
        // 64 lowercase hex characters, the length of a SHA-256 digest written in hex.
        String sha = "ab".repeat(32);
        // Accepted edges: a minimum below the code, code and minimum both 1, a size of exactly
        // 100,000,000 and an eight-digit major version.
        release.newInstance(manifest(41, 40, 100, "1.2.28", sha));
        release.newInstance(manifest(1, 1, 100_000_000, "12345678.0.1", sha));
        // Refused: code or minimum 0, a minimum above the code, size 0 or 100,000,001, a two-part
        // or suffixed name, a nine-digit major, an uppercase hash and a hash cut to 62 characters.
        Object[][] refused = {
                {0, 1, 100, "1.2.28", sha}, {41, 0, 100, "1.2.28", sha}, {41, 42, 100, "1.2.28", sha},
                {41, 41, 0, "1.2.28", sha}, {41, 41, 100_000_001, "1.2.28", sha}, {41, 41, 100, "1.2", sha},
                {41, 41, 100, "1.2.28-beta", sha}, {41, 41, 100, "123456789.0.0", sha},
                {41, 41, 100, "1.2.28", sha.toUpperCase()}, {41, 41, 100, "1.2.28", sha.substring(2)}};
        for (Object[] values : refused) {
            try {
                release.newInstance(manifest((int) values[0], (int) values[1], (int) values[2], (String) values[3], (String) values[4]));
                fail("accepted " + Arrays.toString(values));
            } catch (InvocationTargetException expected) {
            }
        }
        try {
            // A manifest with only versionCode is also refused, so every field is required.
            release.newInstance(new JSONObject().put("versionCode", 41));
            fail("accepted a manifest without its fields");
        } catch (InvocationTargetException expected) {
        }
    }

    @Test public void toneChannelKeepsAChannelTheUserAdjustedElseCreatesTheToneOne() {
        Phone phone = new Phone();
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        // a_voice has a different id from the base a, so its presence must not stop a_tone being
        // created.
        NotificationChannel untouched = new NotificationChannel("a_voice", "Suara", NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(untouched);
        assertEquals("a_tone", NotificationJob.toneChannel(phone.app, "a", "A", NotificationManager.IMPORTANCE_HIGH));
        // The new channel's sound is the app's raw tone resource, and a repeat call returns the
        // same id without making another.
        assertTrue(String.valueOf(manager.getNotificationChannel("a_tone").getSound()).endsWith("/raw/quarivik_tone"));
        assertEquals("a_tone", NotificationJob.toneChannel(phone.app, "a", "A", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel silenced = new NotificationChannel("b", "B", NotificationManager.IMPORTANCE_HIGH);
        silenced.setSound(null, null);
        manager.createNotificationChannel(silenced);
        // b already exists with its sound cleared, so toneChannel keeps posting on b rather than
        // making b_tone.
        assertEquals("b", NotificationJob.toneChannel(phone.app, "b", "B", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("old_c", "Lama", NotificationManager.IMPORTANCE_NONE));
        // An extra id given as the last argument that already exists is returned as is, even at
        // importance NONE, and no c_tone channel is made.
        assertEquals("old_c", NotificationJob.toneChannel(phone.app, "c", "C", NotificationManager.IMPORTANCE_HIGH, "old_c"));
        assertNull(manager.getNotificationChannel("c_tone"));
    }

    @Test public void noticeFilterPostsOnlyNewUnreadPersonalNoticesAfterSignIn() throws Exception {
        Phone phone = new Phone();
        shadowOf(phone.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        QuarivikApi api = new QuarivikApi(phone.app);
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        // A notice from before sign-in: sync without a session returns an empty array.
        notice(phone, "ntf-sebelum", "Sebelum masuk", false, Instant.now().minusSeconds(60));
        assertEquals(0, NotificationJob.sync(phone.app, api).length());
        api.auth("login", QuarivikApi.json("email", "sari@quarivik.test", "password", "rahasia123"));
        // Rows stamped one second after the stored connected_at count as arriving after sign-in.
        Instant after = Instant.parse(api.prefs.getString("connected_at", "")).plusSeconds(1);
        notice(phone, "ntf-dibaca", "Sudah dibaca", true, after);
        notice(phone, "ntf-baru", "Belum dibaca", false, after);
        // A broadcast row has no user_id and an empty read_by, so the filter must skip it even
        // though it is new.
        synchronized (phone.server) {
            phone.server.db.getJSONArray("notifications").put(new JSONObject().put("id", "0d1e2a3b-4c5d-4e6f-8a9b-0c1d2e3f4a5b")
                    .put("broadcast", true).put("title", "Siaran").put("href", "/").put("read_by", new org.json.JSONArray())
                    .put("created_at", after.toString()));
        }
        // While the foreground flag is set, sync posts nothing at all.
        NotificationJob.setAppInForeground(true);
        NotificationJob.sync(phone.app, api);
        assertEquals(0, manager.getActiveNotifications().length);
        NotificationJob.setAppInForeground(false);
        // Two background syncs post ntf-baru once; the read row and the broadcast are skipped,
        // leaving one notification tagged with the row's id.
        NotificationJob.sync(phone.app, api);
        NotificationJob.sync(phone.app, api);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("ntf-baru", manager.getActiveNotifications()[0].getTag());
        // The notice from before sign-in is recorded in seen_notifications rather than posted.
        assertTrue(api.prefs.getStringSet("seen_notifications", null).contains("ntf-sebelum"));
    }

    // Helpers

    private static Phone signedIn() {
        // Signs in through Accounts, grants notification permission and checks the user's name is
        // on screen before handing the phone to a test.
        Phone phone = Accounts.signedIn("sari@quarivik.test");
        phone.permission("POST_NOTIFICATIONS", true);
        assertTrue(phone.screen().contains("Sari Wulandari"));
        return phone;
    }

    /**
     * Adds a personal notice row for the test user under the server's lock, so the append does not
     * interleave with other code that synchronizes on the server; created is stored as an ISO
     * instant.
     */
    private static void notice(Phone phone, String id, String title, boolean read, Instant created) throws Exception {
        synchronized (phone.server) {
            phone.server.db.getJSONArray("notifications").put(new JSONObject().put("id", id).put("user_id", "u-sari")
                    .put("title", title).put("href", "/notifikasi").put("read", read).put("created_at", created.toString()));
        }
    }

    /**
     * Builds a release manifest with the five fields the manifest checks vary one at a time.
     */
    private static JSONObject manifest(int code, int minimum, int size, String name, String sha) throws Exception {
        return new JSONObject().put("versionCode", code).put("minimumVersionCode", minimum).put("size", size)
                .put("versionName", name).put("sha256", sha);
    }
}
