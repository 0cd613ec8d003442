package com.quarivik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketplaceScreens {
    private static final long[] WALLET_PRESETS = {10_000, 25_000, 50_000, 100_000, 250_000, 500_000};
    /**
     * This pool is shared by every instance and caps QR decoding at three threads in parallel.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);

    private final MainActivity a;

    /**
     * This is the selected history tab, 0 to 2. It indexes both the tab labels and the sections
     * array, so the two must keep the same order and length.
     */
    private int walletHistory;

    private void wallet() {
        if (!requireAccount()) return;
        eyebrow("DOMPET QUARIVIK");
        a.title("Saldo dan aktivitasmu.", "Top up, tarik saldo, dan pantau transaksi dalam satu tempat.");
        JSONObject wallet = a.object("wallet");

        LinearLayout hero = a.card(a.body);
        hero.setBackground(a.shape(MainActivity.color("#244C3B"), 19, 0));
        hero.setPadding(a.dp(24), a.dp(22), a.dp(24), a.dp(24));
        hero.addView(labelIcon("Saldo tersedia", R.drawable.web_wallet, MainActivity.color("#FFFFFF"), true));
        a.gap(hero, 10);
        line(hero, MainActivity.rp(wallet.optLong("available")), 34, MainActivity.color("#FFFFFF"), true);
        line(hero, "Siap digunakan untuk belanja dan penawaran.", 13, MainActivity.color("#E1E9E2"), false);
        a.gap(hero, 13);
        LinearLayout actions = a.row();
        // Each wallet action appears only when its platform flag is true. A missing flag counts as
        // false.
        if (a.object("platform").optBoolean("deposits_enabled"))
            actions.addView(walletAction("Top up saldo", R.drawable.web_arrowdown, MainActivity.color("#244C3B"), MainActivity.color("#FFFFFF"), MainActivity.color("#FFFFFF"), () -> a.open("topup", "")), new LinearLayout.LayoutParams(0, a.dp(48), 1));
        if (a.object("platform").optBoolean("withdrawals_enabled")) {
            // The spacer is added only when the top-up button is already in the row, so a lone
            // withdrawal button has no leading gap.
            if (actions.getChildCount() > 0) a.chrome.spacer(actions, 10);
            actions.addView(walletAction("Tarik saldo", R.drawable.web_external, MainActivity.color("#FFFFFF"), MainActivity.color("#244C3B"), MainActivity.color("#7C9586"), () -> {
                // minimum withdrawal plus the admin fee
                if (wallet.optLong("available") < 15_000) a.toast("Saldo kurang. Penarikan minimal Rp10.000 dan biaya admin Rp5.000.");
                else a.open("withdraw", "");
            }), new LinearLayout.LayoutParams(0, a.dp(48), 1));
        }
        hero.addView(actions);

        LinearLayout balances = a.row();
        balances.addView(walletBalance("Dana ditahan", wallet.optLong("held"), "Untuk transaksi yang belum selesai.", R.drawable.web_shield), new LinearLayout.LayoutParams(0, -2, 1));
        a.chrome.spacer(balances, 10);
        balances.addView(walletBalance("Dalam pencairan", wallet.optLong("pending"), "Termasuk biaya penarikan yang dicadangkan.", R.drawable.web_clock), new LinearLayout.LayoutParams(0, -2, 1));
        a.body.addView(balances);

        a.gap(a.body, 10);
        LinearLayout fees = a.card(a.body);
        fees.setBackground(a.shape(a.soft, 11, 0));
        line(fees, "Top up tanpa biaya admin. Penarikan dikenakan Rp5.000 per pengajuan yang berhasil dicairkan.", 12, a.green, false);

        LinearLayout history = a.card(a.body);
        line(history, "Riwayat dompet", 18, a.ink, true);
        line(history, "Status pembayaran dan perubahan saldo tercatat di sini.", 12, a.muted, false);
        LinearLayout tabs = a.row();
        String[] labels = {"Top up", "Penarikan", "Mutasi"};
        for (int tab = 0; tab < labels.length; tab++) {
            if (tab > 0) a.chrome.spacer(tabs, 5);
            final int index = tab;
            // A tab button is selected when it matches walletHistory. Tapping it stores the index
            // and redraws at the current scroll position.
            tabs.addView(a.button(labels[tab], walletHistory == tab, () -> {
                walletHistory = index;
                a.redrawAtScroll();
            }), new LinearLayout.LayoutParams(0, a.dp(45), 1));
        }
        history.addView(tabs);
        a.gap(history, 8);

        String[] sections = {"payments", "withdrawals", "ledger"};
        // The order here must match the tab labels: Top up maps to payments, Penarikan to
        // withdrawals, and Mutasi to ledger.
        String section = sections[walletHistory];
        JSONArray entries = a.items(section);
        if (entries.length() == 0) line(history, "Belum ada riwayat.", 13, a.muted, false);
        for (int entry = 0; entry < entries.length(); entry++) {
            JSONObject item = entries.optJSONObject(entry);
            if (item == null) continue;
            divider(history);
            a.gap(history, 10);
            String id = item.optString("id");
            String status = item.optString("status");
            // Only pending top-ups offer the QRIS and cancel actions. Every other entry gets the
            // hide action instead.
            boolean pendingPayment = walletHistory == 0 && "pending".equals(status);
            String detail = walletHistory == 0 ? "Top up QRIS"
                    : walletHistory == 1 ? "Tarik saldo" : item.optString("description");
            // A ledger entry with a product_href becomes a tappable card that follows the link.
            // All other entries are a plain amount row.
            if (walletHistory == 2 && !item.isNull("product_href")) {
                LinearLayout linkedLedger = a.column();
                linkedLedger.setBackground(a.touchBackground(a.soft, 10, a.border));
                linkedLedger.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
                quote(linkedLedger, detail, MainActivity.rp(item.optLong("amount")));
                line(linkedLedger, item.optString("product_title") + "  \u2197", 12, a.green, true);
                JSONObject linkedItem = item;
                a.clickable(linkedLedger, () -> follow(linkedItem.optString("product_href")));
                history.addView(linkedLedger);
            } else {
                quote(history, detail, MainActivity.rp(item.optLong("amount")));
            }
            String created = item.optString("created_at");
            line(history, date(created) + "  \u00b7  " + chatTime(created) + "  \u00b7  "
                    + (walletHistory == 2 ? "Tercatat" : status(status)), 12, a.muted, false);
            // The id can be selected so the user can copy it.
            line(history, "ID " + id, 11, a.muted, false).setTextIsSelectable(true);
            if (walletHistory == 1) line(history, item.optString("destination"), 12, a.muted, false);
            if (pendingPayment) {
                add(history, "Buka QRIS", true, () -> a.open("payment", id));
                add(history, "Batalkan top up", false, () -> cancelTopUp(id));
            } else {
                // Withdrawals that are still requested or processing cannot be hidden. Hiding
                // sends the section together with the id, then refreshes.
                boolean activeWithdrawal = walletHistory == 1
                        && ("requested".equals(status) || "processing".equals(status));
                if (!activeWithdrawal) {
                    history.addView(a.button("Hapus dari riwayat", false,
                            () -> confirm("Hapus dari riwayat?",
                                    "Entri ini akan disembunyikan dari riwayat akunmu. Saldo tetap sama.",
                                    () -> a.act("wallet.history.hide",
                                            QuarivikApi.json("section", section, "id", id),
                                            ignored -> a.refresh(true)))),
                            new LinearLayout.LayoutParams(-2, a.dp(44)));
                }
            }
            a.gap(history, 5);
        }
    }

    /**
     * This entry point only renders the wallet screen.
     */
    void showWalletBackground() {
        wallet();
    }

    private View walletAction(String label, int icon, int foreground, int background, int border, Runnable action) {
        LinearLayout button = labelIcon(label, icon, foreground, true);
        button.setPadding(a.dp(11), 0, a.dp(8), 0);
        button.setBackground(a.touchBackground(background, 10, border));
        // A null action leaves the button without a click handler.
        if (action != null) a.clickable(button, action);
        return button;
    }

    private View walletBalance(String label, long amount, String note, int icon) {
        LinearLayout box = a.column();
        box.setPadding(a.dp(13), a.dp(13), a.dp(13), a.dp(11));
        box.setBackground(a.shape(a.surface, 16, a.border));
        box.addView(labelIcon(label, icon, a.green, true));
        a.gap(box, 6);
        line(box, MainActivity.rp(amount), 18, a.green, true);
        line(box, note, 10, a.muted, false);
        return box;
    }

    private LinearLayout walletForm(String title, String subtitle) {
        LinearLayout header = a.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = a.column();
        line(text, "DOMPET QUARIVIK", 9, a.muted, true).setLetterSpacing(.13f);
        line(text, title, 25, a.ink, true);
        line(text, subtitle, 13, a.muted, false);
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        a.chrome.spacer(header, 8);
        // Closing goes to the same destination as the Batal and Selesai buttons.
        FrameLayout close = a.chrome.iconButton(R.drawable.web_close, "Tutup", 48, () -> a.go(5));
        close.setBackground(a.touchBackground(a.soft, 24, 0));
        header.addView(close, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        a.body.addView(header);
        divider(a.body);
        a.gap(a.body, 12);
        LinearLayout form = a.column();
        a.body.addView(form);
        return form;
    }

    private void watchText(EditText input, Runnable changed) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            // The callback runs on every text change, including programmatic ones.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { changed.run(); }
            @Override public void afterTextChanged(Editable value) { }
        });
    }

    private void amountPresets(LinearLayout host, EditText input, long maximum) {
        List<TextView> buttons = new ArrayList<>();
        List<Long> presets = new ArrayList<>();
        // Only presets at or below the maximum are shown.
        for (long preset : WALLET_PRESETS) if (preset <= maximum) presets.add(preset);
        // The maximum itself is added when it lies between 10,000 and just under 100,000,000 and
        // is not already a preset. With a maximum of 60,000 the buttons are 10k, 25k, 50k and 60k.
        // Top-up passes 100,000,000, so it shows just the six presets.
        if (maximum >= 10_000 && maximum < 100_000_000 && !presets.contains(maximum)) presets.add(maximum);
        LinearLayout row = null;
        for (int index = 0; index < presets.size(); index++) {
            final long preset = presets.get(index);
            // Presets are laid out three per row. Index 0 always opens a row, so the spacer branch
            // never sees a null row.
            if (index % 3 == 0) {
                row = a.row();
                host.addView(row);
                a.gap(host, 7);
            } else {
                a.chrome.spacer(row, 7);
            }
            // The appended maximum is labelled Maksimum. A preset that happens to equal a maximum
            // in range is labelled the same way.
            String label = preset == maximum && maximum < 100_000_000 ? "Maksimum"
                    : MainActivity.rp(preset);
            TextView button = a.button(label, false,
                    () -> input.setText(Long.toString(preset)));
            button.setPadding(a.dp(3), 0, a.dp(3), 0);
            button.setTextSize(12);
            row.addView(button, new LinearLayout.LayoutParams(0, a.dp(45), 1));
            buttons.add(button);
        }
        // This highlights the preset equal to the parsed input. When the input does not parse,
        // selected is null and no button is active.
        Runnable sync = () -> {
            Long selected = number(input);
            for (int index = 0; index < presets.size(); index++) {
                boolean active = presets.get(index).equals(selected);
                TextView button = buttons.get(index);
                button.setSelected(active);
                button.setBackground(a.touchBackground(active ? a.soft : a.surface,
                        11, active ? a.green : a.border));
            }
        };
        // The text listener fires on typing and on the setText calls from the preset buttons, so
        // the highlight tracks both.
        watchText(input, sync);
        // This runs once now so the initial input text is reflected before any edit.
        sync.run();
    }

    private TextView quote(LinearLayout host, String label, String amount) {
        LinearLayout row = a.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(6), 0, a.dp(6));
        row.addView(a.text(label, 13, a.muted, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = a.text(amount, 14, a.ink, true);
        row.addView(value);
        host.addView(row);
        return value;
    }

    private LinearLayout quotePanel(LinearLayout form) {
        LinearLayout quote = a.column();
        quote.setPadding(a.dp(13), a.dp(8), a.dp(13), a.dp(8));
        quote.setBackground(a.shape(a.bg, 12, a.border));
        form.addView(quote);
        return quote;
    }

    private void topUp() {
        if (!requireAccount()) return;
        LinearLayout form = walletForm("Top up saldo", "Pilih nominal atau masukkan jumlah lainnya.");
        LinearLayout presets = a.column();
        form.addView(presets);
        EditText amount = a.input(form, "Nominal top up (Rp)", "10000", InputType.TYPE_CLASS_NUMBER);
        amountPresets(presets, amount, 100_000_000);

        line(form, "Minimal Rp1.000.", 12, a.muted, false);
        a.gap(form, 10);
        LinearLayout quote = quotePanel(form);
        TextView total = quote(quote, "Nominal top up", MainActivity.rp(10_000));
        quote(quote, "Biaya admin", "Rp0");
        // The displayed total follows the input and shows Rp0 while the input does not parse.
        watchText(amount, () -> {
            Long value = number(amount);
            total.setText(value == null ? "Rp0" : MainActivity.rp(value));
        });
        line(form, "Total pembayaran QRIS ditampilkan sebelum kamu membayar.", 12, a.muted, false);
        add(form, "Lanjutkan ke QRIS", true, () -> {
            Long value = number(amount);
            // The accepted range is Rp1,000 to Rp100,000,000 inclusive, which matches the error
            // text and the preset maximum.
            if (value == null || value < 1_000 || value > 100_000_000) {
                amount.setError("Masukkan Rp1.000 sampai Rp100.000.000.");
                return;
            }
            a.act("payment.create", QuarivikApi.json("amount", value), data -> {
                // An empty id in the response is treated as top-up being unavailable. Otherwise
                // the payment screen opens and the wallet data is refreshed.
                if (data.optString("id").isEmpty()) a.toast("Top up belum tersedia.");
                else {
                    a.open("payment", data.optString("id"));
                    a.refresh(true);
                }
            });
        });
        add(form, "Batal", false, () -> a.go(5));
    }

    private void cancelTopUp(String id) {
        confirm("Batalkan top up?", "QRIS akan ditutup di Quarivik. Jika sudah membayar, periksa pembayaran terlebih dahulu.",
                () -> a.act("payment.cancel", QuarivikApi.json("id", id), data -> {
                    a.go(5);
                    a.refresh(true);
                }));
    }

    private void payment() {
        if (!requireAccount()) return;
        // The payment comes from the loaded payments list by the focused id. Until it is found, a
        // loading placeholder is shown.
        JSONObject found = find("payments", a.focus);
        if (found == null) {
            empty(a.body, "Memuat pembayaran\u2026");
            return;
        }
        JSONObject payment = found;
        String status = payment.optString("status");
        boolean pending = "pending".equals(status);
        LinearLayout form = walletForm("Pembayaran QRIS", status(status));
        line(form, pending ? "Total pembayaran" : "Nominal top up", 13, a.muted, false).setGravity(Gravity.CENTER);
        line(form, MainActivity.rp(payment.optLong("amount")), 28, a.ink, true).setGravity(Gravity.CENTER);
        if (pending) {
            String image = payment.optString("qr_image");
            // Only a PNG data URL is accepted. Everything after the first comma is treated as the
            // base64 payload.
            if (image.startsWith("data:image/png;base64,")) {
                LinearLayout qrFrame = a.column();
                qrFrame.setGravity(Gravity.CENTER);
                qrFrame.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
                qrFrame.setBackground(a.shape(Color.WHITE, 17, a.border));
                // The QR frame is at most 258dp wide and 78dp narrower than the screen. On a 320dp
                // screen that is 242dp, so the image is 218dp tall, which is the frame width minus
                // its 12dp padding on each side, and the image stays square.
                int qrWidth = a.dp(Math.min(258, a.widthDp - 78));
                LinearLayout.LayoutParams qrLayout = new LinearLayout.LayoutParams(qrWidth, -2);
                qrLayout.gravity = Gravity.CENTER_HORIZONTAL;
                form.addView(qrFrame, qrLayout);

                ImageView qr = new ImageView(a);
                qr.setContentDescription("Kode QRIS untuk top up Quarivik");
                qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
                qrFrame.addView(qr, new LinearLayout.LayoutParams(-1, qrWidth - a.dp(24)));
                TextView hint = line(form, "Pindai kode ini dan bayar sesuai nominal di atas.", 13, a.muted, false);
                hint.setGravity(Gravity.CENTER);
                // The base64 and PNG decoding runs on the shared pool, not the UI thread. Bad
                // base64 throws IllegalArgumentException, which leaves bitmap null. Undecodable
                // bytes also give null from BitmapFactory, and both cases take the fallback
                // branch.
                IMAGES.execute(() -> {
                    Bitmap bitmap = null;
                    try {
                        byte[] png = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                    } catch (IllegalArgumentException ignored) {
                    }
                    Bitmap decoded = bitmap;
                    a.ui.post(() -> {
                        // By the time the decode finishes, the user may have left this screen or
                        // the activity may be gone. The result is dropped rather than touching
                        // stale views.
                        if (!qr.isAttachedToWindow() || a.isDestroyed()) return;
                        if (decoded == null) {
                            qrFrame.setVisibility(View.GONE);
                            hint.setText("Kode QRIS belum tersedia. Tekan Periksa pembayaran.");
                        } else {
                            qr.setImageBitmap(decoded);
                        }
                    });
                });
            } else {
                line(form, "Kode QRIS belum tersedia. Tekan Periksa pembayaran.", 13, a.muted, false);
            }
        }
        LinearLayout quote = quotePanel(form);
        quote(quote, "Biaya admin", "Rp0");
        quote(quote, "Saldo yang masuk", MainActivity.rp(payment.optLong("amount")));
        if (pending) {
            // The expiry row is skipped when expires_at is null or cannot be parsed. It is shown
            // in Indonesian format in the device time zone.
            if (!payment.isNull("expires_at")) {
                try {
                    quote(quote, "Berlaku hingga", DateTimeFormatter.ofPattern("d MMM, HH.mm z", new Locale("id", "ID"))
                            .withZone(ZoneId.systemDefault())
                            .format(Instant.parse(payment.getString("expires_at"))));
                } catch (DateTimeException | JSONException ignored) {
                }
            }
            add(form, "Periksa pembayaran", true,
                    () -> a.act("payment.refresh", QuarivikApi.json("id", payment.optString("id")), data -> a.refresh(true)));
            add(form, "Batalkan top up", false, () -> cancelTopUp(payment.optString("id")));
        } else {
            // Any non-pending status other than confirmed is reported as no longer active.
            line(form, "confirmed".equals(status) ? "Saldo sudah ditambahkan ke dompetmu."
                    : "Tagihan sudah tidak aktif.", 13, a.muted, false);
            add(form, "Selesai", true, () -> a.go(5));
        }
    }

}
