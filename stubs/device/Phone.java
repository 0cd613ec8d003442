/*
 * Device stand-in: the phone that hosts the app under Robolectric. It starts the server
 * replacement, launches MainActivity, plays the user's fingers and the phone's pickers, location,
 * permissions, pushes and scheduler, and prints what the screen shows. Device.java reads its
 * commands from standard input; tests drive the same class.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.quarivik.app.MainActivity;
import com.quarivik.app.NotificationJob;
import com.quarivik.app.PushMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import google.GoogleAccountProvider;
import server.QuarivikServer;

public final class Phone {
    private static QuarivikServer shared;
    public final QuarivikServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final List<String> events = new ArrayList<>();
    private final List<Notification> posted = new ArrayList<>();
    private final List<String> postedKeys = new ArrayList<>();
    private ShadowActivity.IntentForResult picker;
    private int toasts, spoken, mails;
    private TextToSpeech boundSpeech;

    /** A phone in a fresh sandbox, with the server replacement reseeded and the app not started. */
    public Phone() {
        if (shared == null) {
            shared = QuarivikServer.start(0);
            System.setProperty("quarivik.origin", shared.origin());
        }
        server = shared;
        server.reset();
        mails = server.mail().size();
        FirebaseApp.clearInstancesForTest();
        // firebase-messaging keeps its topic queue in a static store bound to the last phone's files.
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.firebase.messaging.TopicsStore"), "clearCaches");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        // No framework credential service here: the Credential Manager then takes the provider
        // that the phone's services name, the Google account stand-in.
        ShadowServiceManager.setServiceAvailability("credential", false);
        ServiceInfo google = new ServiceInfo();
        google.packageName = app.getPackageName();
        google.name = "device.GoogleAccountService";
        google.metaData = new Bundle();
        google.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", "google.GoogleAccountProvider");
        shadowOf(app.getPackageManager()).addOrUpdateService(google);
        GoogleAccountProvider.account("sari@quarivik.test", "Sari Wulandari");
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowTextToSpeech.addVoice(new Voice("id-id-x-local", new Locale("id", "ID"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long launchSoundMs = wavLength();
            events.add("sound: launch (" + launchSoundMs + " ms)");
            return new ShadowMediaPlayer.MediaInfo((int) launchSoundMs, 0);
        });
    }

    /** Launches the app from the launcher and waits until the splash has gone. */
    public Phone launch() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()))
                .setup();
        activity = controller.get();
        for (int step = 0; step < 40 && splash(); step++) advance(100);
        settle();
        return this;
    }

    /** Closes the app and starts it again, as a user does after swiping it away. */
    public Phone restart() {
        controller.pause().stop().destroy();
        settle();
        return launch();
    }

    // What the user does

    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] pair = rest.split("\\s*=\\s*", 2);
        String[] numbers = rest.split("\\s+");
        switch (words[0]) {
            case "tap" -> tap(rest);
            case "hold" -> hold(rest);
            case "type" -> type(pair[0], pair.length > 1 ? pair[1] : "");
            case "enter" -> enter();
            case "choose" -> choose(pair[0], pair.length > 1 ? pair[1] : "");
            case "slide" -> slide(pair[0], Integer.parseInt(pair[1]));
            case "drag" -> drag(Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]));
            case "press" -> press(Float.parseFloat(numbers[0]), Float.parseFloat(numbers[1]));
            case "swipe" -> swipe();
            case "back" -> back();
            case "home" -> home();
            case "return" -> comeBack();
            case "restart" -> restart();
            case "pick" -> pick(new File(rest));
            case "cancel" -> cancel();
            case "grant" -> permission(rest, true);
            case "deny" -> permission(rest, false);
            case "locate" -> locate(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
            case "push" -> push(rest);
            case "job" -> job();
            case "open-notification" -> openNotification(Integer.parseInt(rest));
            case "network" -> network(!"off".equals(rest));
            case "turnstile" -> turnstile(rest);
            case "lock" -> lock(!"off".equals(rest));
            case "ringer" -> ringer(rest);
            case "account" -> GoogleAccountProvider.account(numbers[0], rest.substring(numbers[0].length()).trim());
            case "wait" -> advance(2000);
            case "shot" -> shot(new File(rest));
            case "mail" -> {
                for (String mail : server.mail()) events.add("surel: " + mail);
                mails = server.mail().size();
            }
            default -> throw new IllegalArgumentException("Perintah tidak dikenal: " + words[0]);
        }
        settle();
    }

    public void tap(String text) {
        if (menuItem(text)) return;
        View view = find(text);
        View target = view;
        while (target != null && !target.isClickable()) {
            if (target.getParent() instanceof AdapterView<?> list) {
                list.performItemClick(target, list.getPositionForView(target), list.getItemIdAtPosition(list.getPositionForView(target)));
                settle();
                return;
            }
            target = target.getParent() instanceof View parent ? parent : null;
        }
        if (target == null) throw new IllegalStateException("Tidak dapat diketuk: " + text);
        if (!target.isEnabled()) throw new IllegalStateException("Tidak aktif: " + text);
        target.performClick();
        settle();
    }

    /** An item of the popup menu that is open, tapped as a finger does; the menu closes. */
    private boolean menuItem(String text) {
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (menu == null || !shadowOf(menu).isShowing()) return false;
        for (int index = 0; index < menu.getMenu().size(); index++) {
            android.view.MenuItem item = menu.getMenu().getItem(index);
            if (!text.equals(String.valueOf(item.getTitle()))) continue;
            menu.dismiss();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            settle();
            return true;
        }
        return false;
    }

    public void hold(String text) {
        View target = find(text);
        while (target != null && !target.isLongClickable()) target = target.getParent() instanceof View parent ? parent : null;
        if (target == null) throw new IllegalStateException("Tidak dapat ditekan lama: " + text);
        target.performLongClick();
        settle();
    }

    /** Fills the field with that hint or under that label; a search field then runs its search. */
    public void type(String label, String value) {
        EditText field = control(label, EditText.class);
        field.requestFocus();
        field.setText(value);
        if ((field.getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** The keyboard's action key (Done, Search, …) on the field that has the focus. */
    public void enter() {
        View focused = (topDialog() != null ? topDialog().getWindow() : activity.getWindow()).getCurrentFocus();
        if (!(focused instanceof EditText field)) throw new IllegalStateException("Tidak ada kolom yang aktif.");
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    public void choose(String label, String item) {
        Spinner spinner = control(label, Spinner.class);
        for (int index = 0; index < spinner.getCount(); index++) {
            if (String.valueOf(spinner.getItemAtPosition(index)).equals(item)) {
                spinner.setSelection(index);
                settle();
                return;
            }
        }
        throw new IllegalStateException("Pilihan tidak ada di " + label + ": " + item);
    }

    /** Touches the bar where value N lies, as a finger does. */
    public void slide(String label, int value) {
        SeekBar bar = control(label, SeekBar.class);
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        touch(bar, new float[][]{{x, bar.getHeight() / 2f}, {x, bar.getHeight() / 2f}});
    }

    public void drag(float dx, float dy) {
        View map = byClass("SearchAreaMap");
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        touch(map, new float[][]{{x, y}, {x + dx / 3, y + dy / 3}, {x + dx * 2 / 3, y + dy * 2 / 3}, {x + dx, y + dy}});
    }

    public void press(float x, float y) {
        touch(byClass("SearchAreaMap"), new float[][]{{x, y}, {x, y}});
    }

    public void swipe() {
        View carousel = byClass("PromoCarousel");
        float y = carousel.getHeight() / 2f;
        touch(carousel, new float[][]{{carousel.getWidth() * .8f, y}, {carousel.getWidth() * .5f, y}, {carousel.getWidth() * .2f, y}});
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity.onBackPressed();
        settle();
    }

    /** The home button: the app goes to the background. */
    public void home() {
        controller.pause().stop();
        settle();
    }

    /** Back from another app's screen (settings, installer): the app comes to the front again. */
    public void comeBack() {
        if (activity.isResumed()) controller.pause().stop();
        controller.restart().resume();
        settle();
    }

    // What the phone does

    /** Answers the waiting document picker with a file of this machine. */
    public void pick(File file) {
        if (picker == null) throw new IllegalStateException("Tidak ada pemilih dokumen yang menunggu.");
        ShadowActivity.IntentForResult request = picker;
        picker = null;
        if (Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction()) && !file.isFile())
            throw new IllegalStateException("File tidak ada: " + file);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Documents.uri(file)));
        settle();
    }

    public void cancel() {
        if (picker == null) throw new IllegalStateException("Tidak ada pemilih dokumen yang menunggu.");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        picker = null;
        settle();
    }

    public void permission(String name, boolean granted) {
        String permission = name.contains(".") ? name : "android.permission." + name;
        if (granted) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        // "Install unknown apps" is a special access the user switches in the settings.
        if (permission.endsWith("REQUEST_INSTALL_PACKAGES")) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && List.of(request.requestedPermissions).contains(permission)) {
            int[] results = new int[request.requestedPermissions.length];
            for (int index = 0; index < results.length; index++)
                results[index] = activity.checkSelfPermission(request.requestedPermissions[index]);
            // Answered as the system answers: the activity may then ask again.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
        }
        settle();
    }

    public void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Every fix claims a fixed 25 m accuracy from the GPS provider, whereas real fixes vary in
        // accuracy and source.
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
    }

    /** Delivers a push as firebase-messaging hands it to the service, on a background thread. */
    public void push(String arguments) throws InterruptedException {
        Bundle bundle = new Bundle();
        String body = null;
        int start = arguments.indexOf("body=");
        if (start >= 0) {
            body = arguments.substring(start + 5);
            arguments = arguments.substring(0, start);
        }
        for (String pair : arguments.trim().split("\\s+")) {
            if (pair.contains("=")) bundle.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        PushMessages service = Robolectric.buildService(PushMessages.class).create().get();
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        delivery.start();
        delivery.join(10_000);
        settle();
    }

    /** Runs the scheduled NotificationJob once, as the job scheduler does. */
    public void job() throws InterruptedException {
        if (app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty())
            throw new IllegalStateException("Tidak ada tugas latar yang terjadwal.");
        NotificationJob service = Robolectric.buildService(NotificationJob.class).create().get();
        // JobScheduler always hands onStartJob a JobParameters; this stub passes null, so no job
        // ID or extras reach the job.
        service.onStartJob(null);
        for (int step = 0; step < 200 && !shadowOf(service).getIsJobFinished(); step++) Thread.sleep(25);
        settle();
    }

    /** Taps the N-th notification this phone has shown (1 is the first). */
    public void openNotification(int number) {
        if (number < 1 || number > posted.size()) throw new IllegalStateException("Tidak ada notifikasi " + number);
        Notification notification = posted.get(number - 1);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            String[] key = postedKeys.get(number - 1).split("\n", 2);
            app.getSystemService(NotificationManager.class).cancel(key[0].isEmpty() ? null : key[0], Integer.parseInt(key[1]));
        }
        if (activity.isDestroyed()) {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
            for (int step = 0; step < 40 && splash(); step++) advance(100);
        } else {
            controller.newIntent(intent);
            if (!activity.isResumed()) controller.restart().start().resume();
        }
        settle();
    }

    /** The security widget on screen passes its check: its page goes to the result URL with this token. */
    public void turnstile(String token) {
        android.webkit.WebView widget = (android.webkit.WebView) byClass("WebView");
        Uri url = Uri.parse("quarivik-check://result?token=" + Uri.encode(token));
        shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, new android.webkit.WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        });
        settle();
    }

    public void network(boolean connected) {
        var connectivity = shadowOf(app.getSystemService(android.net.ConnectivityManager.class));
        if (connected) connectivity.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        else connectivity.setActiveNetworkInfo(null);
    }

    /** The screen lock: a locked phone shows its keyguard over the app. */
    public void lock(boolean locked) {
        var keyguard = shadowOf(app.getSystemService(android.app.KeyguardManager.class));
        keyguard.setIsDeviceLocked(locked);
        keyguard.setKeyguardLocked(locked);
    }

    /** The ringer switch: normal, vibrate or silent. */
    public void ringer(String mode) {
        app.getSystemService(android.media.AudioManager.class).setRingerMode("silent".equals(mode) ? android.media.AudioManager.RINGER_MODE_SILENT
                : "vibrate".equals(mode) ? android.media.AudioManager.RINGER_MODE_VIBRATE : android.media.AudioManager.RINGER_MODE_NORMAL);
    }

    /** Lets the fake clock run, so delayed work on the main thread happens. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            completeDownloads();
            settle();
        }
    }

    /** Runs the main thread until it and the background work have been quiet for a while. */
    public void settle() {
        // The phone's speech engine answers each new TextToSpeech once, as it does when bound.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null && engine != boundSpeech) {
            boundSpeech = engine;
            // The answer here is always SUCCESS. The platform can also report ERROR to onInit,
            // which this stub never does.
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        // Counted in sleeps of 10 ms: the sandbox's own clocks stand still between idles.
        for (int quiet = 0, round = 0; quiet < 25 && round < 1500; round++) {
            var looper = shadowOf(Looper.getMainLooper());
            if (!looper.isIdle()) {
                looper.idle();
                quiet = 0;
            } else {
                quiet = busy() ? 0 : quiet + 1;
                sleep();
            }
        }
    }

    public void shot(File file) throws Exception {
        View view = topDialog() != null ? topDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        events.add("gambar layar: " + file);
    }

    // What the screen shows

    /** The visible texts, hints and descriptions, the open dialog first, then what happened. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.append("┌ dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
            out.append("└ dialog\n");
        }
        if (activity.isDestroyed() || activity.isFinishing()) out.append("(aplikasi tertutup)\n");
        else describe(activity.getWindow().getDecorView(), out);
        for (String event : happened()) out.append("» ").append(event).append('\n');
        return out.toString();
    }

    /** What happened since the last call: toasts, notifications, speech, started intents, mail. */
    public List<String> happened() {
        List<String> result = new ArrayList<>(events);
        events.clear();
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            result.add("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        for (var active : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            String key = (active.getTag() == null ? "" : active.getTag()) + "\n" + active.getId();
            Notification notification = active.getNotification();
            int index = postedKeys.indexOf(key);
            if (index >= 0 && posted.get(index) == notification) continue;
            posted.add(notification);
            postedKeys.add(key);
            result.add("notifikasi " + posted.size() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " [" + notification.getChannelId() + "]");
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null) {
            List<String> said = shadowOf(speech).getSpokenTextList();
            if (said.size() < spoken) spoken = 0;
            for (; spoken < said.size(); spoken++) result.add("suara: " + said.get(spoken));
        }
        if (activity != null) {
            for (ShadowActivity.IntentForResult request; (request = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())
                        || Intent.ACTION_CREATE_DOCUMENT.equals(request.intent.getAction())) {
                    picker = request;
                    result.add("pemilih dokumen menunggu: " + request.intent.getAction() + " " + request.intent.getType()
                            + (request.intent.hasExtra(Intent.EXTRA_TITLE) ? " " + request.intent.getStringExtra(Intent.EXTRA_TITLE) : ""));
                }
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) continue;
            result.add("dibuka: " + opened(intent));
        }
        List<String> mail = server.mail();
        for (; mails < mail.size(); mails++) result.add("surel: " + mail.get(mails));
        return result;
    }

    /** An intent as the app that opens it sees it; content is read as that app would. */
    private String opened(Intent intent) {
        Uri data = intent.getData();
        String text = intent.getAction() + " " + (data == null ? "" : data) + (intent.getType() == null ? "" : " " + intent.getType());
        if (data == null || !"content".equals(data.getScheme())) return text;
        try (Cursor cursor = app.getContentResolver().query(data, null, null, null, null);
             InputStream input = app.getContentResolver().openInputStream(data)) {
            String name = cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) : "?";
            return text + " (" + name + ", " + input.readAllBytes().length + " byte)";
        } catch (Exception error) {
            return text + " (tidak dapat dibaca: " + error.getMessage() + ")";
        }
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String description = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        if (view instanceof EditText field) {
            CharSequence hint = field.getHint() == null || field.getHint().length() == 0 ? description : field.getHint();
            out.append("[").append(hint.length() == 0 ? "" : hint + ": ").append(field.getText()).append("]");
            if (field.getError() != null) out.append(" ! ").append(field.getError());
            out.append('\n');
            return;
        }
        if (view instanceof Spinner spinner) {
            out.append("[pilih ").append(description).append(": ").append(spinner.getSelectedItem()).append("]\n");
            return;
        }
        if (view instanceof SeekBar bar) {
            out.append("[geser ").append(description).append(": ").append(bar.getProgress()).append("/").append(bar.getMax()).append("]\n");
            return;
        }
        if (view instanceof TextView text) {
            String value = text.getText().toString().trim();
            if (!value.isEmpty()) out.append(value.replace('\n', ' ')).append(text.isEnabled() ? "" : " (nonaktif)").append('\n');
            else if (!description.isEmpty()) out.append("<").append(description).append(">\n");
            return;
        }
        if (!description.isEmpty() && view.isClickable() && first(view, child -> description.equals(label(child))) == null)
            out.append("<").append(description).append(">\n");
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) describe(group.getChildAt(index), out);
    }

    // Finding views

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--) if (dialogs.get(index).isShowing()) return dialogs.get(index);
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        else roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** A button showing that text first, then a control so described, then any view showing it. */
    public View find(String text) {
        View exact = first(view -> view instanceof TextView && view.isClickable() && text.equals(label(view)));
        if (exact == null) exact = first(view -> view.isClickable() && text.equals(label(view)));
        if (exact == null) exact = first(view -> text.equals(label(view)));
        if (exact == null) exact = first(view -> !label(view).isEmpty() && label(view).startsWith(text));
        if (exact == null) throw new IllegalStateException("Tidak terlihat di layar: " + text);
        return exact;
    }

    private static String label(View view) {
        if (view instanceof TextView text && !(view instanceof EditText) && text.getText().length() > 0) return text.getText().toString().trim();
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The control with that hint or description, else the first one after a text with that label. */
    private <T extends View> T control(String label, Class<T> type) {
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        for (View view : all) {
            if (!type.isInstance(view)) continue;
            String hint = view instanceof TextView text && text.getHint() != null ? text.getHint().toString() : "";
            String description = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
            if (label.equals(hint) || label.equals(description)) return type.cast(view);
        }
        boolean seen = false;
        for (View view : all) {
            if (!seen && view instanceof TextView text && !(view instanceof EditText) && label.equals(text.getText().toString().trim())) seen = true;
            else if (seen && type.isInstance(view)) return type.cast(view);
        }
        throw new IllegalStateException("Tidak ada " + type.getSimpleName() + " untuk: " + label);
    }

    private View byClass(String name) {
        View view = first(candidate -> candidate.getClass().getSimpleName().equals(name));
        if (view == null) throw new IllegalStateException("Tidak terlihat di layar: " + name);
        return view;
    }

    private View first(Predicate<View> test) {
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        for (View view : all) if (test.test(view)) return view;
        return null;
    }

    private static View first(View root, Predicate<View> test) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View view : all) if (view != root && view instanceof TextView && test.test(view)) return view;
        return null;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
    }

    private void touch(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int index = 0; index < points.length; index++) {
            int action = index == 0 ? MotionEvent.ACTION_DOWN : index == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + index * 16L, action, points[index][0], points[index][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    // The phone's download manager: fetches each queued request and marks it complete.

    private void completeDownloads() {
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        for (long id = 0; id <= downloads.getRequestCount() + 8; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            var state = shadowOf(request);
            if (state.getStatus() == DownloadManager.STATUS_SUCCESSFUL || state.getStatus() == DownloadManager.STATUS_FAILED) continue;
            File target = new File(state.getDestination().getPath());
            // Unlike the platform DownloadManager, which downloads in the background on its own,
            // this stub fetches each request synchronously with URL.openStream, and only while
            // advance runs. A failure sets STATUS_FAILED with no reason recorded.
            try (InputStream input = new URL(state.getUri().toString()).openStream()) {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), input.readAllBytes());
                state.setTotalSize(target.length());
                state.setBytesSoFar(target.length());
                state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                Downloads.files.put(id, target);
            } catch (Exception error) {
                state.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    /** The app's own flags, read as a debugger would. */
    private boolean splash() {
        return ReflectionHelpers.callInstanceMethod(activity, "splashVisible");
    }

    private boolean busy() {
        return activity != null && (boolean) ReflectionHelpers.getField(activity, "busy");
    }

    private long wavLength() {
        try (InputStream input = app.getResources().openRawResource(com.quarivik.app.R.raw.launch_sound)) {
            ByteBuffer header = ByteBuffer.wrap(input.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            return header.getInt(40) * 1000L / header.getInt(28);
        } catch (Exception error) {
            return 0;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /** The phone's document provider: files of this machine, named and typed by their ending. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "device.documents";

        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getAbsolutePath()).build();
        }

        private static File file(Uri uri) {
            return new File(uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            String name = file(uri).getName().toLowerCase(Locale.ROOT);
            String ending = name.substring(name.lastIndexOf('.') + 1);
            return switch (ending) {
                case "pdf" -> "application/pdf";
                case "epub" -> "application/epub+zip";
                case "zip" -> "application/zip";
                case "png" -> "image/png";
                case "jpg", "jpeg" -> "image/jpeg";
                case "webp" -> "image/webp";
                case "txt" -> "text/plain";
                default -> "application/octet-stream";
            };
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
            File file = file(uri);
            String[] names = columns == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns;
            MatrixCursor cursor = new MatrixCursor(names);
            Object[] row = new Object[names.length];
            for (int index = 0; index < names.length; index++)
                row[index] = OpenableColumns.DISPLAY_NAME.equals(names[index]) ? file.getName()
                        : OpenableColumns.SIZE.equals(names[index]) ? file.length() : null;
            cursor.addRow(row);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** The download manager's provider: serves each completed download by its id. */
    public static final class Downloads extends ContentProvider {
        static final java.util.Map<Long, File> files = new java.util.concurrent.ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }

        /**
         * Every download is typed as an APK here, whatever the file holds; the platform's download
         * provider reports each download's own MIME type.
         */
        @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

        /**
         * Queries give null here, so no name or size can be read for a download, unlike the
         * platform's provider.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) { return null; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(Long.parseLong(uri.getLastPathSegment()));
            if (file == null) throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored: every download opens read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}
