package com.quarivik.app;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the marketplace screens into the activity's body. It also holds the product form's state
 * between the photo picker and the submit step.
 */
final class MarketplaceScreens {

    private final MainActivity a;

    // Temporary product-form state.
    private Uri productPhoto;
    private TextView chosenPhoto;
    private DigitalStockForm activeStockForm;

    /**
     * Lists only the signed-in user's own records: offers matched by seller_id, requests by
     * buyer_id. Records that are not JSON objects are skipped.
     */
    private void accountCollection(boolean offers) {
        if (!requireAccount()) return;
        a.title(offers ? "Kesempatan yang kamu ikuti." : "Yang sedang kamu cari.",
                offers ? "Penawaran yang sudah kamu kirim." : "Kelola permintaan barang dan jasa.");
        JSONArray source = a.items(offers ? "offers" : "requests");
        int count = 0;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject record = source.optJSONObject(index);
            if (record == null || !own(record.optString(offers ? "seller_id" : "buyer_id"))) continue;
            count += 1;
            String targetId = record.optString(offers ? "request_id" : "id");
            // An offer takes its title from the request it answers. If that request is not in the
            // loaded list, the card shows a generic label and cannot be tapped.
            JSONObject linked = offers ? find("requests", targetId) : record;
            LinearLayout card = a.card(a.body);
            line(card, linked == null ? "Penawaran" : linked.optString("title"), 16, a.ink, true);
            line(card, MainActivity.rp(record.optLong(offers ? "amount" : "budget")) + " · " + status(record.optString("status")),
                    13, a.muted, false);
            if (linked != null) a.clickable(card, () -> a.open("request", targetId));
        }
        // The count covers only the user's own records, so this message also shows when the source
        // list has other people's entries.
        if (count == 0) empty(a.body, offers ? "Belum ada penawaran." : "Belum ada permintaan.");
    }

    private void myProducts() {
        if (!requireAccount()) return;
        eyebrow("RUANG PENJUAL");
        a.title("Barang yang kamu punya.", "Lihat, perbarui, dan kelola produkmu dari sini.");
        add(a.body, "Jual barang", true, () -> a.go(3));
        JSONArray source = a.items("products");
        List<JSONObject> mine = new ArrayList<>();
        int active = 0, hidden = 0;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject product = source.optJSONObject(index);
            // Deleted products are left out of both the list and the totals. A status other than
            // active or archived still counts toward the total but toward neither bucket.
            if (product == null || !own(product.optString("seller_id")) || "deleted".equals(product.optString("status"))) continue;
            mine.add(product);
            if ("active".equals(product.optString("status"))) active += 1;
            if ("archived".equals(product.optString("status"))) hidden += 1;
        }
        line(a.body, mine.size() + " produk  ·  " + active + " aktif  ·  " + hidden + " diarsipkan", 12, a.muted, false);
        for (JSONObject product : mine) {
            LinearLayout card = a.card(a.body);
            String productId = product.optString("id");
            boolean auction = "auction".equals(product.optString("kind"));
            boolean archived = "archived".equals(product.optString("status"));
            LinearLayout summary = a.row();
            ImageView image = image(product.optString("image"), 82, 82);
            image.setBackground(a.shape(a.soft, 10, 0));
            image.setClipToOutline(true);
            summary.addView(image, new LinearLayout.LayoutParams(a.dp(82), a.dp(82)));
            a.clickable(image, () -> a.open("product", productId));
            a.chrome.spacer(summary, 11);
            LinearLayout details = a.column();
            line(details, (auction ? "Lelang" : "Jual langsung") + " · " + label(product.optString("product_type")), 10, a.muted, false);
            line(details, product.optString("title"), 17, a.ink, true);
            line(details, MainActivity.rp(product.optLong("price")) + "  ·  Stok " + product.optInt("stock"), 14, a.green, true);
            line(details, archived ? "Diarsipkan" : "Aktif", 11, a.muted, false);
            summary.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(summary);
            a.gap(card, 10);
            LinearLayout primaryActions = a.row();
            primaryActions.addView(a.button("Lihat detail", false, () -> a.open("product", productId)),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Auctions get no edit or archive actions; deleting is the only way to manage them.
            if (!auction) {
                a.chrome.spacer(primaryActions, 7);
                primaryActions.addView(a.button("Edit produk", true, () -> a.open("edit", productId)),
                        new LinearLayout.LayoutParams(0, -2, 1));
            }
            card.addView(primaryActions);
            a.gap(card, 6);
            LinearLayout manage = a.row();
            if (!auction) {
                manage.addView(a.button(archived ? "Aktifkan kembali" : "Arsipkan", false,
                                () -> a.act("product.archive", QuarivikApi.json("id", productId, "archived", !archived), response -> a.refresh(true))),
                        new LinearLayout.LayoutParams(0, -2, 1));
                a.chrome.spacer(manage, 7);
            }
            manage.addView(a.button(auction ? "Hapus lelang" : "Hapus produk", false,
                            () -> confirm("Hapus " + (auction ? "lelang" : "produk") + "?", "Produk akan dihapus dari katalog.",
                                    () -> a.act("product.delete", QuarivikApi.json("id", productId), response -> a.refresh(true)))),
                    new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(manage);
        }
        if (mine.isEmpty()) empty(a.body, "Belum ada produk.");
    }

    private void sell(final JSONObject current) {
        sell(current, null);
    }

    private void editProduct() {
        JSONObject product = find("products", a.focus);
        if (product == null) {
            empty(a.body, "Produk tidak ditemukan.");
            return;
        }
        // Non-digital products go straight to the form. Digital ones wait for their inventory so
        // the stock form is not built empty.
        if (!"digital".equals(product.optString("product_type"))) {
            sell(product);
            return;
        }
        // Digital products open the form only once their stock has been loaded.
        a.title("Edit produk", product.optString("title"));
        add(a.body, "Muat stok digital", false, () -> loadDigitalStock(product));
        // Loads automatically only when online. The button above lets the user retry by hand.
        if (a.networkAvailable()) loadDigitalStock(product);
    }

    private void loadDigitalStock(final JSONObject product) {
        final String id = product.optString("id");
        a.run(() -> a.api.get("/api/digital-inventory/" + Uri.encode(id)), inventoryResult -> {
            // The reply is dropped if the user has since left this edit screen or switched to
            // another product. Otherwise it would draw over whatever is showing now.
            if ("edit".equals(a.route) && id.equals(a.focus)) {
                // sell() appends to the body, so the placeholder has to be cleared first or the
                // form would show twice.
                a.body.removeAllViews();
                sell(product, inventoryResult);
            }
        });
    }

    private void sell(final JSONObject current, final JSONObject digitalInventory) {
        if (!requireAccount()) return;
        final boolean editing = current != null;
        a.title(editing ? "Edit produk" : "Barangmu, cerita baru.",
                editing ? current.optString("title") : "Pilih jual langsung atau lelang. Satu barang, banyak kemungkinan.");

        final String[] productTypes = {"physical", "digital", "service"};
        final int[] selectedType = {editing ? index(productTypes, current.optString("product_type")) : 0};
        // Editing always opens in direct-sale mode. A new form opens in auction mode only when
        // reached through the "sell-auction" route.
        final int[] selectedMode = {editing ? 0 : "sell-auction".equals(a.route) ? 1 : 0};

        LinearLayout typeTiles = a.row();
        LinearLayout saleModeOptions = a.column();

        LinearLayout typeCard = a.card(a.body);
        numberedHeading(typeCard, "01", "Apa yang ingin kamu jual?", "Mulai dari jenis produk dan cara menjualnya.");
        line(typeCard, "Kategori", 12, a.ink, true);
        typeCard.addView(typeTiles);
        typeCard.addView(saleModeOptions);

        LinearLayout itemCard = a.card(a.body);
        numberedHeading(itemCard, "02", "Ceritakan produkmu", "Detail yang jelas membantu pembeli merasa yakin.");
        EditText nameField = a.input(itemCard, "Nama produk", editing ? current.optString("title") : "", InputType.TYPE_CLASS_TEXT);
        nameField.setHint("Contoh: Kamera mirrorless, lengkap dengan lensa");
        final String[] conditions = {"Baru", "Seperti baru", "Bekas baik", "Perlu perbaikan"};
        LinearLayout conditionBlock = a.column();
        itemCard.addView(conditionBlock);
        Spinner conditionSpinner = select(conditionBlock, "Kondisi barang", conditions, editing ? index(conditions, current.optString("condition")) : 0);
        EditText descriptionField = a.input(itemCard, "Deskripsi, kelengkapan & kekurangan (opsional)",
                editing ? current.optString("description") : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        descriptionField.setMinLines(4);

        // Clears any photo picked on an earlier form, so it is not sent with this product.
        productPhoto = null;
        LinearLayout uploadPanel = a.column();
        uploadPanel.setPadding(a.dp(12), a.dp(11), a.dp(12), a.dp(9));
        uploadPanel.setBackground(a.shape(a.bg, 10, a.control));
        if (!editing) {
            itemCard.addView(uploadPanel);
            uploadPanel.addView(labelIcon("Foto produk", R.drawable.web_image, a.green, true));
        }
        // The picked document comes back to the activity under request code 83. Editing shows no
        // picker because the photo is only sent on create.
        chosenPhoto = editing ? null : add(uploadPanel, "Pilih foto", false,
                () -> a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE),
                        83));
        if (!editing) line(uploadPanel, "JPG, PNG, atau WebP · maksimal 2 MB", 11, a.muted, false);

        LinearLayout priceCard = a.card(a.body);
        numberedHeading(priceCard, "03", "Tentukan harga & penyerahan", "Tentukan harga yang sesuai dan lokasi penyerahan.");
        // When original_price is set, the stored price is the discounted one. For example,
        // original_price 150000 and price 120000 fill this field with 150000 and the discount
        // field with 120000.
        EditText priceField = a.input(priceCard, "Harga jual (Rp)", editing
                ? current.isNull("original_price") ? current.optString("price") : current.optString("original_price")
                : "", InputType.TYPE_CLASS_NUMBER);
        LinearLayout discountBlock = a.column();
        priceCard.addView(discountBlock);
        EditText discountField = a.input(discountBlock, "Harga diskon (Rp, opsional)",
                editing && !current.isNull("original_price") ? current.optString("price") : "", InputType.TYPE_CLASS_NUMBER);
        EditText stockField = a.input(priceCard, "Stok tersedia", editing ? current.optString("stock") : "1", InputType.TYPE_CLASS_NUMBER);
        LinearLayout locationBlock = a.column();
        priceCard.addView(locationBlock);
        EditText cityField = a.input(locationBlock, "Kota / kabupaten", editing ? current.optString("city") : a.user().optString("city"),
                InputType.TYPE_CLASS_TEXT);
        LinearLayout locationTrigger = labelIcon("Gunakan lokasi saya", R.drawable.web_pin, a.green, true);
        locationTrigger.setMinimumHeight(a.dp(44));
        locationBlock.addView(locationTrigger);
        a.clickable(locationTrigger, () -> {
            a.searchAreaDialog = new SearchAreaDialog(a);
            a.searchAreaDialog.detectCity(cityField::setText);
        });
        LinearLayout auctionBlock = a.column();
        priceCard.addView(auctionBlock);
        EditText bidStepField = a.input(auctionBlock, "Kenaikan tawaran minimum (Rp)", "10000", InputType.TYPE_CLASS_NUMBER);
        Spinner durationSpinner = select(auctionBlock, "Durasi lelang", new String[]{"1 hari", "3 hari", "7 hari"}, 1);
        final String[] handoverValues = {"ship", "cod", "both"};
        LinearLayout handoverBlock = a.column();
        priceCard.addView(handoverBlock);
        Spinner handoverSpinner = select(handoverBlock, "Cara penyerahan",
                new String[]{"Kirim kurir", "COD / temu langsung", "Pembeli memilih kurir atau COD"},
                editing ? index(handoverValues, current.optString("handover")) : 0);
        line(handoverBlock, "Untuk pengiriman, sepakati ongkir lewat chat.", 13, a.muted, false);

        LinearLayout digitalCard = a.column();
        priceCard.addView(digitalCard);
        final DigitalStockForm[] stockForm = new DigitalStockForm[1];

        // Shows only the blocks that fit the chosen product type and sale mode.
        final Runnable refreshDraft = () -> {
            String nextType = productTypes[selectedType[0]];
            boolean service = "service".equals(nextType);
            if (service) selectedMode[0] = 0;
            boolean auction = !editing && !service && selectedMode[0] == 1;

            saleModeOptions.setVisibility(editing || service ? View.GONE : View.VISIBLE);
            auctionBlock.setVisibility(auction ? View.VISIBLE : View.GONE);
            handoverBlock.setVisibility("physical".equals(nextType) ? View.VISIBLE : View.GONE);
            locationBlock.setVisibility("digital".equals(nextType) ? View.GONE : View.VISIBLE);
            conditionBlock.setVisibility("service".equals(nextType) ? View.GONE : View.VISIBLE);
            discountBlock.setVisibility(auction ? View.GONE : View.VISIBLE);
            digitalCard.setVisibility("digital".equals(nextType) ? View.VISIBLE : View.GONE);
            if (stockForm[0] != null) {
                stockForm[0].setAuction(auction);
                if ("digital".equals(nextType) && stockForm[0].individual()) {
                    stockField.setText(String.valueOf(stockForm[0].quantity()));
                }
            }
            stockField.setEnabled(!auction && !("digital".equals(nextType) && stockForm[0] != null && stockForm[0].individual()));
        };

        // The stock form gets refreshDraft as its change callback, so adding or removing items
        // updates the stock field.
        stockForm[0] = new DigitalStockForm(a, digitalCard, digitalInventory == null ? new JSONObject() : digitalInventory, false, refreshDraft);
        activeStockForm = stockForm[0];

        // This is an anonymous class rather than a lambda so the tile callbacks can call run()
        // again. That rebuilds both tile rows with the new selection highlighted.
        new Runnable() {
            @Override
            public void run() {
                formChoose(typeTiles, new String[]{"Produk fisik", "Produk digital", "Jasa"},
                        new int[]{R.drawable.web_package, R.drawable.web_monitor, R.drawable.web_wrench},
                        selectedType[0], choice -> {
                            // The product type is fixed once a product exists.
                            if (editing) return;
                            selectedType[0] = choice;
                            run();
                        });
                saleModeOptions.removeAllViews();
                a.gap(saleModeOptions, 12);
                line(saleModeOptions, "Cara menjual", 12, a.ink, true);
                LinearLayout modeTiles = a.row();
                formChoose(modeTiles, new String[]{"Jual langsung", "Lelang"},
                        new int[]{R.drawable.web_bag, R.drawable.web_gavel},
                        selectedMode[0], choice -> {
                            selectedMode[0] = choice;
                            run();
                        });
                saleModeOptions.addView(modeTiles);
                refreshDraft.run();
            }
        }.run();

        LinearLayout submitCard = a.card(a.body);
        String submitLabel = editing ? "Simpan perubahan" : "Terbitkan produk";
        add(submitCard, submitLabel, true, () -> {
            Long price = number(priceField), stock = number(stockField);
            // Name needs at least 4 characters and price at least 1. Stock must be at least 1 for
            // a new product, but an edit may set it to 0. City needs 2 characters unless the
            // product is digital, which hides the location block.
            if (value(nameField).length() < 4 || price == null || price < 1 || stock == null || stock < (editing ? 0 : 1)
                    || (!"digital".equals(productTypes[selectedType[0]]) && value(cityField).length() < 2)) {
                a.toast("Periksa nama, harga, stok, dan kota.");
                return;
            }
            String type = productTypes[selectedType[0]];
            // Worked out again from the raw selections, because the visibility logic in
            // refreshDraft does not feed this handler.
            final boolean auction = !editing && selectedMode[0] == 1 && !type.equals("service");
            // Position 2 is "both". An auction of a physical item must use a single handover
            // method.
            if (auction && type.equals("physical") && handoverSpinner.getSelectedItemPosition() == 2) {
                a.toast("Untuk lelang, pilih kurir atau COD.");
                return;
            }
            JSONObject product = QuarivikApi.json("kind", auction ? "auction" : "direct", "product_type", type,
                    "title", value(nameField), "description", value(descriptionField), "price", price,
                    "stock", auction ? 1L : stock, "city", value(cityField), "condition", conditionSpinner.getSelectedItem().toString(),
                    "handover", handoverValues[handoverSpinner.getSelectedItemPosition()]);
            if (auction) {
                Long bidStep = number(bidStepField);
                if (bidStep == null || bidStep < 1) { a.toast("Masukkan kenaikan tawaran minimum."); return; }
                // Matches the spinner entries in order. The end time comes from the device clock
                // at submit; picking "3 hari" gives now plus 72 hours as an ISO-8601 UTC string.
                int[] days = {1, 3, 7};
                put(product, "step", bidStep);
                put(product, "ends_at", Instant.now().plus(days[durationSpinner.getSelectedItemPosition()], ChronoUnit.DAYS).toString());
            }
            // Sent as the raw text, so an empty discount field goes out as an empty string.
            if (!auction) put(product, "sale_price", value(discountField));
            // The condition block is hidden for services, so a fixed value replaces whatever the
            // spinner still holds.
            if ("service".equals(type)) put(product, "condition", "Baru");
            if (editing) put(product, "id", current.optString("id"));
            // The URI is copied into a local first, because the field can be reset by another form
            // before the background task runs.
            final Uri photo = productPhoto;
            // The plan is taken on the UI thread from the form's current state. Its encoding and
            // uploads run later in the background task.
            final DigitalStockForm.Plan digitalPlan = "digital".equals(type) ? stockForm[0].plan(editing) : null;
            a.run(() -> {
                // The photo is read only when creating. Edits never change the image.
                if (!editing && photo != null) put(product, "image", readPhoto(photo));
                if (digitalPlan != null) {
                    JSONObject inventory = digitalPlan.encode(this::upload);
                    if (inventory != null) put(product, "digital_inventory", inventory);
                }
                return a.api.action(editing ? "product.update" : "product.create", product); }, result -> {
                a.open("my-products", "");
                if (!editing) a.toast("Produk berhasil diterbitkan.");
                a.refresh(true);
            });
        });
        add(submitCard, "Batal", false, () -> a.go(editing ? 6 : 0));
    }

    private void numberedHeading(LinearLayout container, String number, String title, String description) {
        LinearLayout row = a.row();
        TextView badge = a.text(number, 11, a.green, true);
        badge.setBackground(a.shape(a.soft, 22, 0));
        badge.setGravity(Gravity.CENTER);
        row.addView(badge, new LinearLayout.LayoutParams(a.dp(33), a.dp(33)));
        a.chrome.spacer(row, 10);
        LinearLayout text = a.column();
        line(text, title, 18, a.ink, true);
        line(text, description, 11, a.muted, false);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(row);
        a.gap(container, 13);
    }

    /**
     * Clears and rebuilds the row each time, giving every tile equal width and a 62dp height. The
     * selected tile uses the action colours, and taps report the tile's index.
     */
    private void formChoose(LinearLayout row, String[] labels, int[] icons, int selected, IntConsumer choose) {
        row.removeAllViews();
        for (int index = 0; index < labels.length; index += 1) {
            boolean active = index == selected;
            LinearLayout option = a.chrome.iconLabel(icons[index], labels[index], active ? a.actionInk : a.ink, 11, active, false);
            option.setBackground(a.touchBackground(active ? a.action : a.surface, 11, active ? a.action : a.border));
            option.setSelected(active);
            int position = index;
            a.clickable(option, () -> choose.accept(position));
            if (index > 0) a.chrome.spacer(row, 6);
            row.addView(option, new LinearLayout.LayoutParams(0, a.dp(62), 1));
        }
    }
}
