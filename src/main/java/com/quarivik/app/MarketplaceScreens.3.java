package com.quarivik.app;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScreens {
    private final MainActivity a;

    /**
     * Downloads a delivery file into the "delivery" cache folder and opens it in another app
     * through a content URI. The first lambda returns a JSON object, and its "file" name is what
     * the second lambda reads.
     */
    private void previewDeliveryFile(String file, String name) {
        a.run(() -> {
            File dir = new File(a.getCacheDir(), "delivery");
            // If the folder is missing and cannot be created, the preview fails before anything is
            // downloaded.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cache unavailable");
            // Drop previews cached more than an hour ago.
            File[] old = dir.listFiles();
            // listFiles returns null when the folder cannot be read, so pruning is skipped rather
            // than failing the preview.
            if (old != null) {
                for (File item : old)
                    if (System.currentTimeMillis() - item.lastModified() > 3_600_000L)
                        item.delete();
            }
            // Takes the text after the last dot, lowercased, so "Buku.PDF" gives "pdf". A name
            // with no dot yields the whole name.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // matches needs the whole string to match, so an extension such as "pdfx" is rejected.
            if (!extension.matches("pdf|epub|zip"))
                throw new QuarivikApi.ApiError(400, "Format file tidak didukung.");
            // createTempFile picks a unique name, so two previews never overwrite each other. The
            // suffix keeps the real extension.
            File out = File.createTempFile("produk-", "." + extension, dir);
            // Stays false on any failure (a non-200 response or a copy error), so the finally
            // block deletes the partial file.
            boolean saved = false;
            try {
                HttpURLConnection connection = a.api.connection(file);
                try {
                    if (connection.getResponseCode() != 200)
                        throw new QuarivikApi.ApiError(400, "File tidak tersedia.");
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(out)) {
                        copy(input, output, 100_000_000L);
                    }
                } finally {
                    // Disconnects even when the status check throws.
                    connection.disconnect();
                }
                saved = true;
                return QuarivikApi.json("file", out.getName());
            } finally {
                if (!saved) out.delete();
            }
        }, result -> {
            // Only the bare cache file name is appended to the ".delivery" authority path.
            Uri uri = Uri.parse("content://" + a.getPackageName() + ".delivery/files/" + result.optString("file"));
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, deliveryMime(name))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                a.startActivity(intent);
            } catch (ActivityNotFoundException error) {
                a.toast("Tidak ada aplikasi pembuka file ini. Pilih Unduh file untuk menyimpannya.");
            }
        });
    }

    private void contact(String userId, String product) {
        a.act("conversation.create", QuarivikApi.json("user_id", userId, "subject", product), created -> {
            a.open("chat", created.optString("id"));
            a.refresh(true);
        });
    }

    /**
     * Conversation list with live search. The latest message per conversation is computed once,
     * outside the redraw.
     */
    private void messages() {
        if (!requireAccount()) return;
        LinearLayout bar = a.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(a.chrome.iconButton(R.drawable.web_back, "Kembali", 39, () -> a.go(a.tab)));
        a.chrome.spacer(bar, 11);
        bar.addView(a.text("Pesan", 25, a.ink, true));
        a.body.addView(bar);
        a.gap(a.body, 15);
        EditText search = a.input(a.body, "Cari percakapan", "", InputType.TYPE_CLASS_TEXT);
        search.setHint("Cari nama atau barang…");
        search.setSingleLine(true);
        LinearLayout list = a.card(a.body);
        JSONArray conversations = a.items("conversations");
        // Latest message per conversation; later entries replace earlier ones.
        Map<String, JSONObject> latest = new HashMap<>();
        JSONArray history = a.items("messages");
        for (int index = 0; index < history.length(); index++) {
            JSONObject message = history.optJSONObject(index);
            if (message != null) latest.put(message.optString("conversation_id"), message);
        }
        // Rebuilds every row on each text change.
        Runnable draw = () -> {
            list.removeAllViews();
            String query = value(search).toLowerCase(Locale.ROOT);
            List<JSONObject> rows = new ArrayList<>();
            for (int index = 0; index < conversations.length(); index++) {
                JSONObject item = conversations.optJSONObject(index);
                // Name and subject are joined with a space, so one query can span both. An empty
                // query matches every conversation.
                if (item != null && (item.optString("other_name") + " " + item.optString("subject")).toLowerCase(Locale.ROOT).contains(query))
                    rows.add(item);
            }
            // Sorts by the newest message's created_at, or by the conversation's own created_at
            // when it has none. These are compared as strings, so order is chronological only
            // while all timestamps share one sortable format. Reversed puts the newest first, and
            // a missing value ("") goes last.
            rows.sort(Comparator.comparing((JSONObject item) -> {
                JSONObject last = latest.get(item.optString("id"));
                return last == null ? item.optString("created_at") : last.optString("created_at");
            }).reversed());
            for (JSONObject item : rows) {
                String id = item.optString("id");
                JSONObject last = latest.get(id);
                // Dividers go only between rows, never before the first.
                if (list.getChildCount() > 0) divider(list);
                LinearLayout row = a.row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
                row.setBackground(a.touchBackground(a.surface, 10, 0));
                row.addView(conversationAvatar(item), new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
                a.chrome.spacer(row, 10);
                LinearLayout headline = a.column();
                line(headline, item.optString("other_name"), 15, a.ink, true);
                line(headline, item.optString("subject"), 12, a.muted, false);
                TextView snippet = line(headline, last == null ? "Mulai percakapan"
                        : (own(last.optString("sender_id")) ? "Kamu: " : "") + last.optString("body"), 13, a.muted, false);
                snippet.setMaxLines(1);
                snippet.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(headline, new LinearLayout.LayoutParams(0, -2, 1));
                if (last != null) row.addView(a.text(chatTime(last.optString("created_at")), 10, a.muted, false));
                a.clickable(row, () -> a.open("chat", id));
                list.addView(row);
            }
            // The empty text depends on whether a search is active.
            if (rows.isEmpty()) line(list, query.isEmpty()
                    ? "Belum ada percakapan. Gunakan Tanya penjual untuk mulai chat."
                    : "Percakapan tidak ditemukan.", 14, a.muted, false);
        };
        watchText(search, draw);
        draw.run();
    }

    private void chat() {
        if (!requireAccount()) return;
        JSONObject conversation = find("conversations", a.focus);
        if (conversation == null) {
            empty(a.body, "Percakapan belum tersedia.");
            add(a.body, "Kembali ke pesan", false, () -> a.open("messages", ""));
            return;
        }
        String conversationId = conversation.optString("id");
        LinearLayout bar = a.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(a.chrome.iconButton(R.drawable.web_back, "Kembali ke daftar percakapan", 39, () -> a.open("messages", "")));
        a.chrome.spacer(bar, 9);
        bar.addView(conversationAvatar(conversation), new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        a.chrome.spacer(bar, 10);
        LinearLayout title = a.column();
        line(title, conversation.optString("other_name"), 16, a.ink, true);
        line(title, conversation.optString("subject"), 12, a.muted, false);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        a.clickable(title, () -> a.open("profile", conversation.optString("other_id")));
        // The click handler is attached afterwards because it anchors the popup to menuButton. A
        // lambda cannot use the variable inside its own initializer.
        FrameLayout menuButton = a.chrome.iconButton(R.drawable.web_more, "Opsi percakapan", 44, () -> {
        });
        a.clickable(menuButton, () -> {
            PopupMenu menu = new PopupMenu(a.controlsContext(), menuButton);
            menu.getMenu().add("Hapus percakapan");
            menu.setOnMenuItemClickListener(item -> {
                confirm("Hapus percakapan?", "Riwayat ini dihapus dari akunmu. Pesan baru akan membuka kembali percakapan.",
                        () -> a.act("conversation.delete", QuarivikApi.json("id", conversationId), ignored -> {
                            a.open("messages", "");
                            a.refresh(true);
                        }));
                return true;
            });
            menu.show();
        });
        bar.addView(menuButton);
        a.body.addView(bar);
        a.gap(a.body, 12);
        LinearLayout safety = a.card(a.body);
        safety.setBackground(a.shape(a.soft, 12, 0));
        safety.addView(labelIcon("Selesaikan transaksi di Quarivik", R.drawable.web_shield, a.green, true));
        JSONArray messages = a.items("messages");
        // Starts empty, so the first message always gets a day header.
        String day = "";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !conversationId.equals(message.optString("conversation_id"))) continue;
            String created = message.optString("created_at");
            String itemDay = date(created);
            // Day header before the first message of each day.
            if (!itemDay.equals(day)) line(a.body, itemDay, 11, a.muted, false).setGravity(Gravity.CENTER);
            day = itemDay;
            boolean mine = own(message.optString("sender_id"));
            LinearLayout bubble = a.column();
            bubble.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(7));
            bubble.setBackground(a.shape(mine ? a.soft : a.surface, 14, mine ? 0 : a.border));
            TextView text = line(bubble, message.optString("body"), 14, a.ink, false);
            // Bubble width is 68% of the screen, capped at 470dp. At 400dp it is 272dp; at 800dp
            // it is 470dp.
            text.setMaxWidth(a.dp(Math.min(470, (int) (a.widthDp * .68))));
            TextView stamp = line(bubble, chatTime(created) + (mine ? "  ✓" : ""), 10, a.muted, false);
            stamp.setGravity(Gravity.END);
            if (mine) {
                // Only your own messages can be deleted, and only by long press.
                bubble.setOnLongClickListener(view -> {
                    confirm("Hapus pesan ini?", "Pesan ini akan hilang dari percakapan kedua akun.",
                            () -> a.act("message.delete", QuarivikApi.json("id", message.optString("id")), ignored -> a.refresh(true)));
                    return true;
                });
            }
            LinearLayout.LayoutParams bubbleLayout = new LinearLayout.LayoutParams(-2, -2);
            bubbleLayout.gravity = mine ? Gravity.END : Gravity.START;
            bubbleLayout.bottomMargin = a.dp(7);
            a.body.addView(bubble, bubbleLayout);
        }
        // day is set for every drawn message, so it is empty here whenever none belonged to this
        // conversation.
        if (day.isEmpty()) empty(a.body, "Mulai percakapan dengan menulis pesan.");
        LinearLayout composer = a.row();
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(8));
        composer.setBackgroundColor(a.surface);
        EditText draft = new EditText(a.controlsContext());
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        draft.setTextSize(16);
        draft.setTextColor(a.ink);
        draft.setHintTextColor(a.muted);
        draft.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        draft.setPadding(a.dp(14), a.dp(9), a.dp(14), a.dp(9));
        draft.setMinHeight(a.dp(48));
        draft.setBackground(a.shape(a.bg, 17, a.border));
        draft.setContentDescription("Pesan baru");
        draft.setHint("Tulis pesan…");
        draft.setMaxLines(4);
        composer.addView(draft, new LinearLayout.LayoutParams(0, -2, 1));
        a.chrome.spacer(composer, 8);
        FrameLayout send = a.chrome.iconButton(R.drawable.web_send, "Kirim pesan", 48, () -> {
            // Guards the action even though ready also disables the button while the draft is
            // empty.
            if (value(draft).isEmpty()) {
                a.toast("Isi pesan terlebih dahulu.");
                return;
            }
            a.act("message.send", QuarivikApi.json("id", conversationId, "body", value(draft)), sent -> {
                // The draft is cleared only inside the send callback.
                draft.setText("");
                a.refresh(true);
            });
        });
        // Shrinks the icon to 23dp, centred inside the 48dp button.
        send.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(a.dp(23), a.dp(23), Gravity.CENTER));
        Runnable ready = () -> {
            boolean empty = value(draft).isEmpty();
            send.setEnabled(!empty);
            send.setBackground(a.touchBackground(empty ? a.soft : a.action, 24, 0));
            ((ImageView) send.getChildAt(0)).setImageTintList(ColorStateList.valueOf(empty ? a.muted : a.actionInk));
        };
        watchText(draft, ready);
        ready.run();
        composer.addView(send, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        // Added to root rather than body, so the composer sits outside the scrolled message list.
        a.root.addView(composer);
        // Posted so it runs after layout, when the full content height is known.
        a.scroll.post(() -> a.scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View conversationAvatar(JSONObject item) {
        return avatar(QuarivikApi.json("name", item.optString("other_name"), "avatar_url", item.optString("other_avatar")), 40);
    }

    /**
     * Formats an ISO instant as "HH.mm" in Asia/Jakarta time, so 07:05 UTC shows as "14.05".
     * Unparsable input gives "" (DateTimeParseException is a DateTimeException).
     */
    private static String chatTime(String value) {
        try {
            return DateTimeFormatter.ofPattern("HH.mm", new Locale("id", "ID")).withZone(ZoneId.of("Asia/Jakarta"))
                    .format(Instant.parse(value));
        } catch (DateTimeException error) {
            return "";
        }
    }

    private void notices() {
        if (!requireAccount()) return;
        a.title("Notifikasi", "Pesanan, pesan, dan pengumuman Quarivik.");
        JSONArray list = a.items("notifications");
        boolean hasUnread = false;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null && !item.optBoolean("read")) hasUnread = true;
        }
        // Mark-all is offered only when at least one item is unread.
        if (hasUnread)
            add(a.body, "Tandai semua dibaca", false,
                    () -> a.act("notifications.read", new JSONObject(), ignored -> a.refresh(true)));
        if (!NotificationJob.canNotify(a))
            add(a.body, "Aktifkan notifikasi Android", false, a::askNotifications);
        // Checked after the buttons, so they still appear on an empty list.
        if (list.length() == 0) {
            empty(a.body, "Belum ada notifikasi.");
            return;
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) continue;
            boolean read = item.optBoolean("read");
            LinearLayout entry = a.card(a.body);
            entry.setBackground(a.touchBackground(read ? a.surface : a.soft, 13, a.border));
            LinearLayout heading = a.row();
            heading.setGravity(Gravity.TOP);
            heading.addView(a.chrome.icon(R.drawable.web_bell, a.green, 18));
            a.chrome.spacer(heading, 8);
            heading.addView(a.text(item.optString("title"), 14, a.ink, !read), new LinearLayout.LayoutParams(0, -2, 1));
            entry.addView(heading);
            a.gap(entry, 6);
            // Unread items get a "Baru · " prefix before the date.
            line(entry, (read ? "" : "Baru · ") + date(item.optString("created_at")), 11, a.muted, false);
            // Marks this item read, then refreshes only when follow returns false.
            a.clickable(entry, () -> a.act("notifications.read", QuarivikApi.json("id", item.optString("id")), ignored -> {
                if (!follow(item.optString("href"))) a.refresh(true);
            }));
        }
    }

}
