package com.quarivik.app;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the terms and privacy text, the Quarivik notice and the icon licence from the raw
 * resources in one scrollable dialog.
 */
final class LegalInformation {
    private static final int[] TEXTS = {R.raw.terms_and_privacy, R.raw.quarivik_notice, R.raw.lucide_license};

    private LegalInformation() {}

    static void show(MainActivity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(16));
        panel.setBackground(activity.shape(activity.surface, 20, activity.border));
        panel.addView(activity.text("Ketentuan dan privasi", 22, activity.ink, true));
        activity.gap(panel, 12);
        LinearLayout texts = activity.column();
        for (int text : TEXTS) {
            texts.addView(activity.text(read(activity, text), 13, activity.muted, false));
            activity.gap(texts, 14);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(texts);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.gap(panel, 8);
        panel.addView(activity.button("Tutup", true, dialog::dismiss), new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(activity.dp(Math.min(activity.widthDp - 32, 520)), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private static String read(MainActivity activity, int resource) {
        try (InputStream input = activity.getResources().openRawResource(resource)) {
            return new String(QuarivikApi.read(input, 64_000), StandardCharsets.UTF_8).trim();
        } catch (Exception error) {
            return "";
        }
    }
}
