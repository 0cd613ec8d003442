package com.quarivik.app;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScreens {
    private final MainActivity a;

    private void withdraw() {
        if (!requireAccount()) return;
        long available = a.object("wallet").optLong("available");
        // 5000 is the admin fee, 10000 the minimum withdrawal
        long maxAmount = available - 5000;
        // A withdrawal needs a balance of at least 15000, which is the minimum plus the fee. A
        // missing wallet reads as 0 through optLong and also ends here.
        if (maxAmount < 10000) {
            a.go(5);
            a.toast("Saldo tidak cukup untuk penarikan.");
            return;
        }
        LinearLayout form = walletForm(
                "Tarik saldo",
                "Saldo tersedia " + MainActivity.rp(available)
        );
        line(form, "Nominal yang diterima", 13, a.ink, true);
        LinearLayout presets = a.column();
        form.addView(presets);
        EditText amount = a.input(form, "Nominal lain (Rp)", "", InputType.TYPE_CLASS_NUMBER);
        amountPresets(presets, amount, maxAmount);

        line(form, "Tujuan penarikan", 14, a.ink, true);
        final int[] selectedDestination = {-1};
        LinearLayout destinationGrid = a.column();
        form.addView(destinationGrid);
        LinearLayout accountFields = a.column();
        form.addView(accountFields);
        final EditText[] accountNumber = new EditText[1];
        final EditText[] accountName = new EditText[1];
        final Runnable[] refreshAccountFields = new Runnable[1];
        // Each run discards and recreates both inputs, so switching destination clears anything
        // already typed. The holder arrays always point at the current fields.
        refreshAccountFields[0] = () -> {
            accountFields.removeAllViews();
            accountFields.setVisibility(selectedDestination[0] >= 0 ? View.VISIBLE : View.GONE);
            // destinations from index 8 on are e-wallets
            boolean ewallet = selectedDestination[0] >= 8;
            accountNumber[0] = a.input(accountFields, ewallet ? "Nomor HP terdaftar" : "Nomor rekening", "", InputType.TYPE_CLASS_PHONE);
            accountName[0] = a.input(accountFields, ewallet ? "Nama pemilik dompet" : "Nama pemilik rekening", "", InputType.TYPE_CLASS_TEXT);
        };
        walletDestinations(destinationGrid, selectedDestination, refreshAccountFields[0]);
        // The fields are built once before any choice is made, hidden by GONE, so accountNumber[0]
        // and accountName[0] are never null when the review button runs.
        refreshAccountFields[0].run();

        LinearLayout quote = quotePanel(form);
        TextView receive = quote(quote, "Nominal diterima", "Rp0");
        quote(quote, "Biaya admin", MainActivity.rp(5000));
        TextView total = quote(quote, "Total dipotong", MainActivity.rp(5000));
        watchText(amount, () -> {
            Long value = number(amount);
            // The fee is added to credit for the total, so credit is clamped to Long.MAX_VALUE -
            // 5000 to keep credit + 5000 from overflowing. An empty or unparsable field counts as
            // 0, which shows Rp0 received and a total of just the fee.
            long credit = value == null ? 0 : Math.min(value, Long.MAX_VALUE - 5000);
            receive.setText(MainActivity.rp(credit));
            total.setText(MainActivity.rp(credit + 5000));
        });
        add(form, "Tinjau penarikan", true, () -> {
            Long value = number(amount);
            // This bound also keeps value + 5000 below the balance, so the sums in the
            // confirmation and request cannot overflow.
            if (value == null || value < 10000 || value > maxAmount) {
                amount.setError("Masukkan nominal Rp10.000 sampai " + MainActivity.rp(maxAmount) + ".");
                return;
            }
            if (selectedDestination[0] < 0) {
                a.toast("Pilih tujuan penarikan.");
                return;
            }
            // Column 0 holds the display name and is sent as "bank" for e-wallets too. Column 1
            // only picks the asset icon.
            String destination = DESTINATIONS[selectedDestination[0]][0];
            String account = value(accountNumber[0]);
            String holder = value(accountName[0]);
            // matches() must cover the whole string. E-wallet numbers start with 08 or 628
            // followed by 7 to 12 digits. Bank accounts are 6 to 24 digits with no separators.
            String accountPattern = selectedDestination[0] >= 8 ? "(?:08|628)[0-9]{7,12}" : "[0-9]{6,24}";
            if (!account.matches(accountPattern)) {
                accountNumber[0].setError("Periksa kembali nomor tujuan.");
                return;
            }
            if (holder.isEmpty()) {
                accountName[0].setError("Nama pemilik wajib diisi.");
                return;
            }
            confirm(
                    "Ajukan penarikan " + MainActivity.rp(value) + "?",
                    destination + " \u00b7 " + account + "\n" + holder
                            + "\nTotal dipotong " + MainActivity.rp(value + 5000),
                    () -> a.act(
                            "withdrawal.create",
                            QuarivikApi.json(
                                    "amount", value,
                                    "bank", destination,
                                    "account_number", account,
                                    "account_name", holder
                            ),
                            response -> {
                                a.toast(response.optString("message"));
                                a.go(5);
                                a.refresh(true);
                            }
                    )
            );
        });
        add(form, "Batal", false, () -> a.go(5));
    }

    private void walletDestinations(
            LinearLayout grid,
            int[] selected,
            Runnable onChanged
    ) {
        ImageView[] logos = new ImageView[DESTINATIONS.length];
        LinearLayout row = null;
        for (int index = 0; index < DESTINATIONS.length; index++) {
            // The header only lands between rows because 8 is a multiple of the 4 logos per row.
            // Any other split would place it after a part-filled row.
            if (index == 0 || index == 8) {
                line(grid, index == 0 ? "Bank" : "Dompet digital", 12, a.muted, true);
            }
            // Index 0 always opens a row, so row is non-null in the else branch. Spacers go only
            // between logos, never before the first one in a row.
            if (index % 4 == 0) {
                row = a.row();
                grid.addView(row);
                a.gap(grid, 7);
            } else {
                a.chrome.spacer(row, 7);
            }
            ImageView logo = new ImageView(a);
            logos[index] = logo;
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(a.dp(8), a.dp(7), a.dp(8), a.dp(7));
            logo.setContentDescription(DESTINATIONS[index][0]);
            logo.setTooltipText(DESTINATIONS[index][0]);
            // The asset is named withdrawal-<column 1>.png, and the wallet drawable is used when
            // it is absent.
            localIcon(logo, "withdrawal-" + DESTINATIONS[index][1], R.drawable.web_wallet);
            logo.setBackground(a.touchBackground(Color.WHITE, 11, a.border));
            // The lambda needs a per-iteration final copy of index.
            int destination = index;
            a.clickable(logo, () -> {
                // Re-tapping the current choice returns early, so onChanged does not rebuild the
                // account fields and typed input survives.
                if (selected[0] == destination) return;
                if (selected[0] >= 0) {
                    ImageView previous = logos[selected[0]];
                    previous.setSelected(false);
                    previous.setBackground(a.touchBackground(Color.WHITE, 11, a.border));
                }
                selected[0] = destination;
                logo.setSelected(true);
                logo.setBackground(a.touchBackground(Color.WHITE, 11, a.green));
                onChanged.run();
            });
            row.addView(logo, new LinearLayout.LayoutParams(0, a.dp(50), 1));
        }
    }

    private void showAuth(String mode) {
        a.authScreen = new NativeLogin(a, mode);
        a.authScreen.show();
    }

    private void account() {
        JSONObject user = a.user();
        if (user == null) {
            showAuth("login");
            return;
        }
        eyebrow("AKUN SAYA");
        a.title("Ruang pribadimu.", "Kelola identitas, aktivitas, dan kenyamanan akunmu.");
        LinearLayout card = a.card(a.body);
        LinearLayout profile = a.row();
        profile.setGravity(Gravity.CENTER_VERTICAL);
        profile.addView(avatar(user, 64), new LinearLayout.LayoutParams(a.dp(64), a.dp(64)));
        a.chrome.spacer(profile, 12);
        LinearLayout identity = a.column();
        profileName(identity, user, 21);
        identity.addView(labelIcon(user.optString("city"), R.drawable.web_pin, a.muted, true));
        profile.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(profile);
        a.gap(card, 13);
        divider(card);
        a.gap(card, 10);
        JSONArray products = a.items("products");
        int active = 0;
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            // This counts every own product whose status is not deleted. The public profile
            // instead lists only status active, so the two numbers can differ.
            if (product != null && own(product.optString("seller_id"))
                    && !"deleted".equals(product.optString("status"))) active++;
        }
        LinearLayout stats = a.row();
        stat(stats, "Saldo tersedia", MainActivity.rp(a.object("wallet").optLong("available")),
                () -> a.go(5));
        stat(stats, "Barangmu", active + " produk", () -> a.open("my-products", ""));
        stat(stats, "Aktivitasmu", a.items("orders").length() + " transaksi",
                () -> a.open("orders", ""));
        card.addView(stats);
        add(card, "Lihat profil publik", false,
                () -> a.open("profile", user.optString("id")));
        add(card, "Lihat data akun", false, () -> a.open("account-data", ""));

        LinearLayout activityCard = a.card(a.body);
        line(activityCard, "Aktivitas & koleksi", 19, a.ink, true);
        line(activityCard, "Semua kegiatan jual beli dalam satu tempat.", 12, a.muted, false);
        // Two columns only fit at 350dp or wider with font scale up to 1.3. Otherwise each
        // shortcut stacks at full width.
        boolean twoColumns = a.widthDp >= 350
                && a.getResources().getConfiguration().fontScale <= 1.3f;
        LinearLayout actionRow = twoColumns ? a.row() : a.column();
        activityCard.addView(actionRow);
        shortcut(actionRow, "Transaksi", R.drawable.web_bag, () -> a.open("orders", ""));
        // Spacers belong only between side-by-side shortcuts, and a column relies on topMargin
        // instead.
        if (twoColumns) a.chrome.spacer(actionRow, 8);
        shortcut(actionRow, "Barang saya", R.drawable.web_package, () -> a.open("my-products", ""));
        actionRow = twoColumns ? a.row() : a.column();
        activityCard.addView(actionRow);
        shortcut(actionRow, "Permintaan saya", R.drawable.web_bookmark,
                () -> a.open("my-requests", ""));
        if (twoColumns) a.chrome.spacer(actionRow, 8);
        shortcut(actionRow, "Penawaran saya", R.drawable.web_gavel,
                () -> a.open("my-offers", ""));
        actionRow = twoColumns ? a.row() : a.column();
        activityCard.addView(actionRow);
        shortcut(actionRow, "Disimpan", R.drawable.web_heart, () -> a.open("saved", ""));
        if (twoColumns) a.chrome.spacer(actionRow, 8);
        shortcut(actionRow, "Dompet", R.drawable.web_wallet, () -> a.go(5));
        actionRow = twoColumns ? a.row() : a.column();
        activityCard.addView(actionRow);
        shortcut(actionRow, "Pesan", R.drawable.web_message, () -> a.open("messages", ""));
        if (twoColumns) a.chrome.spacer(actionRow, 8);
        shortcut(actionRow, "Notifikasi", R.drawable.web_bell, () -> a.open("notices", ""));

        LinearLayout manage = a.card(a.body);
        line(manage, "Pengaturan aplikasi", 18, a.ink, true);
        add(manage, "Periksa pembaruan", false, a.updates::checkManually);
        add(manage, "Keluar", false, () -> confirm(
                "Keluar dari aplikasi?",
                "Sesi aplikasi ini akan ditutup.",
                a::logout
        ));
    }

    private void eyebrow(String text) {
        TextView item = line(a.body, text, 8, a.muted, true);
        item.setLetterSpacing(0.16f);
    }

    private View avatar(JSONObject user, int size) {
        // Without an avatar URL, initials are drawn at half the avatar size as the text size.
        if (!user.optString("avatar_url").isEmpty()) {
            return image(user.optString("avatar_url"), size, size);
        }
        String name = display(user);
        TextView fallback = a.text(initials(name), size / 2, a.green, false);
        fallback.setTypeface(Typeface.SERIF);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackground(a.shape(a.soft, 17, 0));
        return fallback;
    }

    private static String display(JSONObject user) {
        String name = user.optString("display_name");
        // display_name is preferred, with name used when it is empty.
        return name.isEmpty() ? user.optString("name") : name;
    }

    /**
     * try-with-resources closes the asset stream. Any IOException, including a missing file, falls
     * back to the bundled drawable.
     */
    private void localIcon(ImageView icon, String asset, int fallback) {
        try (InputStream input = a.getAssets().open(asset + ".png")) {
            icon.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException error) {
            icon.setImageResource(fallback);
        }
    }

    private void profileName(LinearLayout parent, JSONObject user, int size) {
        LinearLayout line = a.row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(
                a.text(display(user), size, a.ink, true),
                new LinearLayout.LayoutParams(0, -2, 1)
        );
        badges(line, user, "");
        parent.addView(line);
    }

    private void badges(LinearLayout line, JSONObject user, String prefix) {
        String[] keys = {"trusted", "mall", "company"};
        String[] labels = {"Tepercaya", "Mall", "PT / Perusahaan"};
        String[] colors = a.dark
                ? new String[]{"#84C3FF", "#FFC990", "#D4BDFF"}
                : new String[]{"#1975D2", "#984D17", "#6955A9"};
        String[] backgrounds = a.dark
                ? new String[]{"#193A55", "#48321F", "#372D4A"}
                : new String[]{"#E7F2FF", "#FFF0DE", "#EFEAFF"};
        // With an empty prefix, the keys are profile_labels and profile_label. Otherwise the
        // prefixed keys labels and label replace them.
        JSONArray active = user.optJSONArray(prefix + "profile_labels");
        if (!prefix.isEmpty()) active = user.optJSONArray(prefix + "labels");
        String legacy = user.optString(prefix + (prefix.isEmpty() ? "profile_label" : "label"));
        for (int index = 0; index < keys.length; index++) {
            boolean visible = false;
            // A labels array, even an empty one, takes precedence, and the single legacy value is
            // read only when the array is absent.
            if (active != null) {
                for (int item = 0; item < active.length(); item++) {
                    // The OR lets duplicates in the array produce one badge. Badges always appear
                    // in keys order, whatever order the server sends.
                    visible |= keys[index].equals(active.optString(item));
                }
            } else {
                visible = keys[index].equals(legacy);
            }
            if (!visible) continue;
            ImageView badge = new ImageView(a);
            localIcon(badge, "profile-" + keys[index], R.drawable.web_check);
            badge.setImageTintList(ColorStateList.valueOf(MainActivity.color(colors[index])));
            badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
            badge.setPadding(
                    a.dp(4), a.dp(4), a.dp(4), a.dp(4)
            );
            badge.setContentDescription(labels[index]);
            badge.setTooltipText(labels[index]);
            badge.setBackground(a.shape(MainActivity.color(backgrounds[index]), 7, 0));
            a.chrome.spacer(line, 4);
            line.addView(badge, new LinearLayout.LayoutParams(
                    a.dp(22), a.dp(22)
            ));
        }
    }

    private void stat(LinearLayout row, String label, String value, Runnable action) {
        LinearLayout item = a.column();
        item.setPadding(a.dp(2), a.dp(6), a.dp(4), a.dp(5));
        line(item, label, 10, a.muted, false);
        line(item, value, 13, a.green, true);
        // A null action leaves the stat non-clickable, as on the public profile.
        if (action != null) a.clickable(item, action);
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private void shortcut(LinearLayout parent, String label, int iconName, Runnable action) {
        LinearLayout row = a.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10), 0, a.dp(12), 0);
        row.setBackground(a.touchBackground(a.surface, 10, a.border));
        FrameLayout icon = new FrameLayout(a);
        icon.setBackground(a.shape(a.soft, 9, 0));
        icon.addView(
                a.chrome.icon(iconName, a.green, 17),
                new FrameLayout.LayoutParams(
                        a.dp(17), a.dp(17), Gravity.CENTER
                )
        );
        row.addView(
                icon,
                new LinearLayout.LayoutParams(a.dp(32), a.dp(32))
        );
        a.chrome.spacer(row, 9);
        row.addView(
                a.text(label, 13, a.ink, false),
                new LinearLayout.LayoutParams(0, -2, 1)
        );
        row.addView(a.chrome.icon(R.drawable.web_arrow, a.muted, 13));
        // In a row the shortcut takes an equal weighted share, and in a column it spans the full
        // width.
        LinearLayout.LayoutParams layout = parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        row.setMinimumHeight(a.dp(62));
        layout.topMargin = a.dp(6);
        parent.addView(row, layout);
        a.clickable(row, action);
    }

    private void accountData() {
        if (!requireAccount()) return;
        JSONObject user = a.user();
        a.title("Data akun", "");

        add(a.body, "Edit profil", true, () -> a.open("edit-profile", ""));

        LinearLayout identity = a.card(a.body);
        line(identity, "Identitas profil", 18, a.ink, true);
        accountField(identity, user, "username", "Username");
        accountField(identity, user, "display_name", "Nama tampilan");
        accountField(identity, user, "bio", "Tentang akun");

        LinearLayout personal = a.card(a.body);
        line(personal, "Informasi pribadi", 18, a.ink, true);
        accountField(personal, user, "name", "Nama lengkap");
        accountField(personal, user, "email", "Email");
        accountField(personal, user, "city", "Kota");
        accountField(personal, user, "address", "Alamat pengiriman");
    }

    private String fieldValue(JSONObject data, String field) {
        // isNull is true for both a missing key and JSON null, so neither reaches optString and
        // neither is shown as text.
        return data.isNull(field) ? "" : data.optString(field);
    }

    private void accountField(LinearLayout parent, JSONObject data, String field, String label) {
        a.gap(parent, 10);
        line(parent, label, 12, a.muted, false);
        String value = fieldValue(data, field);
        // Empty values get a placeholder, and the text is selectable so values can be copied.
        line(parent, value.isEmpty() ? "Belum diisi" : value, 15, a.ink, false)
                .setTextIsSelectable(true);
    }

    private void editProfile() {
        if (!requireAccount()) return;
        JSONObject user = a.user();
        a.title("Edit profil", "");
        LinearLayout card = a.card(a.body);
        EditText username = a.input(card, "Username", fieldValue(user, "username"), InputType.TYPE_CLASS_TEXT);
        EditText displayName = a.input(card, "Nama tampilan", fieldValue(user, "display_name"), InputType.TYPE_CLASS_TEXT);
        EditText bio = a.input(card, "Tentang akun", fieldValue(user, "bio"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText name = a.input(card, "Nama lengkap", fieldValue(user, "name"), InputType.TYPE_CLASS_TEXT);
        EditText city = a.input(card, "Kota", fieldValue(user, "city"), InputType.TYPE_CLASS_TEXT);
        EditText address = a.input(card, "Alamat pengiriman", fieldValue(user, "address"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        add(card, "Simpan perubahan", true, () -> a.act(
                "profile.update",
                QuarivikApi.json(
                        "username", value(username), "bio", value(bio), "name", value(name),
                        "display_name", value(displayName), "city", value(city), "address", value(address)
                ),
                response -> {
                    a.open("account-data", "");
                    a.refresh(true);
                }
        ));
        add(card, "Batal", false, () -> a.open("account-data", ""));
    }

    private void profile() {
        JSONObject profile = find("people", a.focus);
        // A profile missing from the people list still opens when the focus is the signed-in user.
        if (profile == null && own(a.focus)) profile = a.user();
        if (profile == null) {
            empty(a.body, "Profil tidak ditemukan.");
            return;
        }
        LinearLayout card = a.card(a.body);
        LinearLayout head = a.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(avatar(profile, 60), new LinearLayout.LayoutParams(a.dp(60), a.dp(60)));
        a.chrome.spacer(head, 12);
        LinearLayout text = a.column();
        profileName(text, profile, 24);
        text.addView(labelIcon(profile.optString("city"), R.drawable.web_pin, a.muted, false));
        head.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(head);
        String bio = profile.optString("bio");
        if (!bio.isEmpty()) line(card, bio, 14, a.muted, false);
        a.gap(card, 11);
        divider(card);
        LinearLayout stats = a.row();
        // Counts are shown as the server sends them, with "0" when absent.
        stat(stats, "Pengikut", profile.optString("followers", "0"), null);
        stat(stats, "Produk", profile.optString("published_count", "0"), null);
        stat(stats, "Terjual", profile.optString("sold_count", "0"), null);
        card.addView(stats);
        List<JSONObject> products = new ArrayList<>();
        JSONArray source = a.items("products");
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            // a.focus is dereferenced here, so the profile screen requires a non-null focus.
            if (item != null && a.focus.equals(item.optString("seller_id"))
                    && "active".equals(item.optString("status"))) products.add(item);
        }
        section(a.body, "Produk", "", null);
        drawProducts(a.body, products, 100, false);
    }

    private void savedProducts() {
        if (!requireAccount()) return;
        a.title("Disimpan", "Produk favoritmu dalam satu tempat.");
        List<JSONObject> products = new ArrayList<>();
        JSONArray ids = a.items("favorites");
        for (int index = 0; index < ids.length(); index++) {
            // Favourite ids with no matching product are skipped. The remaining products keep the
            // order of the favourites list.
            JSONObject product = find("products", ids.optString(index));
            if (product != null) products.add(product);
        }
        drawProducts(a.body, products, 100, false);
    }
}
