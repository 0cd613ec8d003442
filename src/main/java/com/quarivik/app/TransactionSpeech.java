/*
 * Speaks announcements with an offline Indonesian text-to-speech voice and plays a launch sound,
 * both gated on the "sounds" preference and normal ringer mode. The engine starts asynchronously.
 * configure runs on the UI thread through app.ui and sets ready only once a usable voice is
 * chosen, so announce stays silent until then. close sets closed, so a late init result is
 * ignored, and then shuts the engine down.
 */
package com.quarivik.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.UUID;

final class TransactionSpeech {

    private final MainActivity app;

    private TextToSpeech engine;

    private MediaPlayer welcome;

    private boolean ready;

    private boolean closed;

    TransactionSpeech(MainActivity app) {

        this.app = app;

        engine = new TextToSpeech(app, status -> app.ui.post(() -> configure(status)));

    }

    private void configure(int status) {

        // A failed init or a device with no matching voice leaves ready false for good.
        if (closed || status != TextToSpeech.SUCCESS) return;

        var voices = engine.getVoices();

        if (voices == null) return;

        for (var voice : voices) {

            var features = voice.getFeatures();

            // Locale names Indonesian with its legacy code "in"; both sides go through it.
            if (new Locale("id").getLanguage().equals(voice.getLocale().getLanguage())

                    && !voice.isNetworkConnectionRequired()

                    && (features == null || !features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))

                    && engine.setVoice(voice) == TextToSpeech.SUCCESS) {

                // Speech is tagged as a notification event with speech content.
                engine.setAudioAttributes(new AudioAttributes.Builder()

                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)

                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());

                ready = true;

                return;

            }

        }

    }

    int playLaunchSound() {

        if (closed || !app.api.prefs.getBoolean("sounds", true)) return 0;

        var am = app.getSystemService(AudioManager.class);

        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return 0;

        welcome = MediaPlayer.create(app, R.raw.launch_sound);

        if (welcome == null) return 0;

        // The player releases itself on completion, and stop releases it early.
        welcome.setOnCompletionListener(player -> { player.release(); welcome = null; });

        int durationMs = welcome.getDuration();

        welcome.start();

        // Returns the sound's length in ms, or 0 when nothing plays.
        return durationMs;

    }

    void announce(String text) {

        if (!ready || closed || !app.resumed

                || !app.api.prefs.getBoolean("sounds", true)) {

            return;

        }

        // Speech also needs an unlocked device and the interruption filter set to ALL, besides the
        // resumed app, the preference and the ringer checks.
        var km = app.getSystemService(KeyguardManager.class);

        if (km.isDeviceLocked()) return;

        var am = app.getSystemService(AudioManager.class);

        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;

        var nm = app.getSystemService(NotificationManager.class);

        if (nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;

        // QUEUE_ADD plays this after any queued speech instead of cutting it off.
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString());

    }

    void stop() {

        if (welcome != null) { welcome.release(); welcome = null; }

        if (ready) engine.stop();

    }

    void close() {

        closed = true;

        stop();

        engine.shutdown();

    }

}
