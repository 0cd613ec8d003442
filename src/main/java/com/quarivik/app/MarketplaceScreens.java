package com.quarivik.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScreens {
    private final MainActivity a;
    private String requestQuery = "";
    private String requestCategory = "physical";
    private int requestSort;
    private Uri productPhoto;
    private TextView chosenPhoto;
    private String downloadPath;
    private int walletHistory;
    private DigitalStockForm activeStockForm;
    static final int SELL_FILE = 82;
    private static final int SELL_PHOTO = 83;
    private static final int DOWNLOAD = 81, TEXT = 1, NUMBER = 2, MULTILINE = 131073;
    private static final long WITHDRAWAL_FEE = 5_000;
    /**
     * Static, so all screens share these three image threads.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    /**
     * The cache budget is 12 MiB of bitmap bytes, because sizeOf returns each bitmap's byte count
     * rather than 1 per entry.
     */
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private static final long[] WALLET_PRESETS = { 10_000, 25_000, 50_000, 100_000, 250_000, 500_000 };
    private static final String[][] DESTINATIONS = {{"BCA","bca"},{"BRI","bri"},{"Mandiri","mandiri"},{"BNI","bni"},{"BSI","bsi"},{"Bank Jago","jago"},{"BTN","btn"},{"SeaBank","seabank"},{"DANA","dana"},{"GoPay","gopay"},{"OVO","ovo"},{"ShopeePay","shopee-pay"}};
    MarketplaceScreens(MainActivity a) { this.a = a; }

    void show() {
        // Named routes are checked before the tab, so any non-empty route other than these falls
        // through to the tab screens, and tab 0 or an unknown tab shows home.
        if ("login".equals(a.route) || "register".equals(a.route) || "forgot".equals(a.route) || "verify-email".equals(a.route)) showAuth(a.route);
        else if ("product".equals(a.route)) product();
        else if ("checkout".equals(a.route)) checkout();
        else if ("orders".equals(a.route)) orders();
        else if ("order".equals(a.route)) order();
        else if ("chat".equals(a.route)) chat();
        else if ("messages".equals(a.route)) messages();
        else if ("notices".equals(a.route)) notices();
        else if ("topup".equals(a.route)) topUp();
        else if ("payment".equals(a.route)) payment();
        else if ("withdraw".equals(a.route)) withdraw();
        else if ("account-data".equals(a.route)) accountData();
        else if ("saved".equals(a.route)) savedProducts();
        else if ("my-offers".equals(a.route)) accountCollection(true);
        else if ("my-requests".equals(a.route)) accountCollection(false);
        else if ("my-products".equals(a.route)) myProducts();
        else if ("edit-profile".equals(a.route)) editProfile();
        else if ("profile".equals(a.route)) profile();
        else if ("edit".equals(a.route)) editProduct();
        else if ("requests".equals(a.route)) requests();
        else if ("new-request".equals(a.route)) requestForm();
        else if ("request".equals(a.route)) request();
        else if (a.tab == 1) catalog(false);
        else if (a.tab == 2) requests();
        else if (a.tab == 3) sell(null);
        else if (a.tab == 4) catalog(true);
        else if (a.tab == 5) wallet();
        else if (a.tab == 6) account();
        else home();
    }

    private void home() {
        JSONObject user = a.user();
        line(a.body, "PASAR UNTUK CERITA BERIKUTNYA", 8, a.muted, true).setLetterSpacing(.17f);
        a.title(user == null ? "Selamat datang di Quarivik." : "Halo, " + firstName(user) + ".",
                user == null ? "Marketplace untuk jual beli barang, produk digital, jasa, dan lelang online."
                        : "Temukan yang kamu cari. Jual yang kamu punya.");
        // Posting a buyer request needs an account, so a signed-out user is sent to login instead.
        View buying = HomeHero.create(a, false, () -> {
            if (a.user() == null) a.showLogin();
            else a.open("new-request", "");
        });
        // The sell tab is selected before opening so the screen shown matches the highlighted tab.
        View selling = HomeHero.create(a, true, () -> {
            a.tab = 3;
            a.open("sell-auction", "");
        });
        PromoCarousel carousel = new PromoCarousel(a);
        carousel.addView(buying);
        carousel.addView(selling);
        a.body.addView(carousel, new LinearLayout.LayoutParams(-1, -2));
        a.gap(a.body, 23);
        section(a.body, "Jelajahi kategori", "Lihat katalog", () -> a.go(1));
        categories(a.body, false);
        controls(a.body, true); section(a.body, "Temuan pilihan.", "", null);
        drawProducts(a.body, products(false, true, true), 4, true);
        a.gap(a.body, 8); section(a.body, "Permintaan pembeli", "Lihat semua", () -> a.go(2));
        JSONArray requestsValue = a.searchItems("requests"); int shown = 0;
        // At most two matching requests are listed on home; the loop stops once two have been
        // shown.
        for (int index = 0; index < requestsValue.length() && shown < 2; index++) {
            JSONObject item = requestsValue.optJSONObject(index);
            // Only open requests pass. A missing product_type counts as "physical", and the
            // buyer's city must match the chosen search area.
            if (item == null || !"open".equals(item.optString("status")) || (!a.category.isEmpty() && !a.category.equals(item.optString("product_type", "physical"))) || !matchesCity(item.optString("buyer_city"))) continue;
            shown++; entry(item.optString("title"), MainActivity.rp(item.optLong("budget")) + " · " + item.optString("buyer_city"), () -> a.open("request", item.optString("id")));
        }
        if (shown == 0) empty(a.body, "Belum ada permintaan yang cocok. Coba kategori atau lokasi lain.");
        LinearLayout shield = a.card(a.body); shield.setBackground(a.shape(a.soft, 11, 0));
        line(shield, "Pembayaran melalui Quarivik", 13, a.green, true);
        line(shield, "Dana ditahan sampai transaksi selesai.", 12, a.muted, false);
        a.gap(a.body, 6); List<JSONObject> auctions = products(true, false, true);
        section(a.body, "Ruang lelang", auctions.isEmpty() ? "Lihat lelang" : "Ikuti lelang", () -> a.go(4));
        if (auctions.isEmpty()) empty(a.body, "Belum ada lelang aktif untuk lokasi pilihanmu.");
        else drawProducts(a.body, auctions, 4, true);
    }

    private void catalog(boolean auction) {
        a.title(auction ? "Ruang lelang" : "Jelajahi produk", auction ? "Tawar dengan saldo dompet. Ongkir disepakati dengan penjual." : "Temukan barang, produk digital, dan jasa yang kamu butuhkan.");
        categories(a.body, auction); if (!auction) add(a.body, "Lihat permintaan pembeli", false, () -> a.go(2));
        controls(a.body, !auction); if (!a.search.isEmpty()) line(a.body, "Pencarian “" + a.search + "”", 12, a.muted, false);
        drawProducts(a.body, products(auction, true, !auction), 100, false);
        // A plain catalog search also lists matching auctions below the products, but only when
        // there are any.
        if (!auction && !a.search.isEmpty()) { List<JSONObject> matches = products(true, true, true); if (!matches.isEmpty()) { section(a.body, "Lelang yang cocok", "", null); drawProducts(a.body, matches, 100, false); } }
    }

    private void section(LinearLayout parent, String title, String actionText, Runnable action) {
        LinearLayout row = a.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = a.text(title, 20, a.ink, true); label.setLetterSpacing(-.025f);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) { LinearLayout link = labelIcon(actionText, R.drawable.web_arrow, a.green, false); a.clickable(link, action); row.addView(link); }
        parent.addView(row); a.gap(parent, 10);
    }

    private void categories(LinearLayout parent, boolean auction) {
        LinearLayout row = a.row(); String[] values = {"", "physical", "digital", "service"}; int[] symbols = {R.drawable.web_grid, R.drawable.web_package, R.drawable.web_monitor, R.drawable.web_wrench};
        // Auctions offer only the first three categories, so no "service" cell is drawn for them.
        for (int index = 0; index < (auction ? 3 : 4); index++) {
            // With auctions, a stored "service" category has no cell of its own, so "Semua" is
            // highlighted instead.
            final String category = values[index]; boolean selected = a.category.equals(category) || auction && a.category.equals("service") && category.isEmpty();
            String labelText = category.isEmpty() ? "Semua" : label(category);
            LinearLayout cell = a.chrome.iconLabel(symbols[index], labelText, selected ? a.actionInk : a.ink, 11, selected, false);
            cell.setBackground(a.touchBackground(selected ? a.action : a.surface, 12, selected ? a.action : a.border)); cell.setSelected(selected); cell.setContentDescription(labelText);
            a.clickable(cell, () -> { a.category = category; a.redrawAtScroll(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, a.dp(63), 1); if (index > 0) params.leftMargin = a.dp(6); row.addView(cell, params);
        } parent.addView(row);
    }

    private void controls(LinearLayout parent, boolean city) {
        a.gap(parent, 11); LinearLayout row = a.row(); row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (city) { row.addView(outlineControl(a.searchCities.label(a.searchArea), R.drawable.web_pin, this::chooseCity), new LinearLayout.LayoutParams(0, a.dp(44), 1)); a.chrome.spacer(row, 8); }
        // a.sort indexes the sorts array directly and must stay within 0 to 2.
        String[] sorts = {"Paling baru", "Harga terendah", "Harga tertinggi"}; row.addView(outlineControl(sorts[a.sort], R.drawable.web_sort, () -> new AlertDialog.Builder(a.controlsContext()).setTitle("Urutkan produk").setSingleChoiceItems(sorts, a.sort, (dialog, which) -> { a.sort = which; dialog.dismiss(); a.redrawAtScroll(); }).show()), new LinearLayout.LayoutParams(0, a.dp(44), 1)); parent.addView(row);
        a.gap(parent, 11); divider(parent); a.gap(parent, 13);
    }

    private boolean matchesCity(String city) { return a.searchCities.matches(a.searchArea, city); }

    private void chooseCity() { if (a.searchAreaDialog == null) a.searchAreaDialog = new SearchAreaDialog(a); a.searchAreaDialog.show(); }

    private List<JSONObject> products(boolean auction, boolean kind, boolean city) {
        JSONArray values = city ? a.searchItems("products") : a.items("products"); List<JSONObject> result = new ArrayList<>();
        // This mirrors the category row: an auction list with "service" selected is not filtered
        // by type.
        String needle = a.search.trim().toLowerCase(Locale.ROOT); String selected = auction && a.category.equals("service") ? "" : a.category;
        // A product is kept only when it is active, its kind matches the auction flag, and its
        // type matches the selected category, with a missing type counting as "physical". Digital
        // products skip the city check. The search text is matched case-insensitively against
        // title, description and city, and an empty search keeps everything.
        for (int index = 0; index < values.length(); index++) { JSONObject item = values.optJSONObject(index); if (item != null && "active".equals(item.optString("status")) && auction == "auction".equals(item.optString("kind")) && (!kind || selected.isEmpty() || selected.equals(item.optString("product_type", "physical"))) && (!city || "digital".equals(item.optString("product_type")) || matchesCity(item.optString("city"))) && (item.optString("title") + " " + item.optString("description") + " " + item.optString("city")).toLowerCase(Locale.ROOT).contains(needle)) result.add(item); }
        // Sort 0 keeps the source order. Sort 1 is cheapest first and sort 2 dearest first, and
        // auctions are compared by current_price instead of price.
        if (a.sort != 0) { Comparator<JSONObject> price = Comparator.comparingLong(item -> item.optLong(auction ? "current_price" : "price")); result.sort(a.sort == 1 ? price : price.reversed()); }
        return result;
    }

    private void drawProducts(LinearLayout parent, List<JSONObject> values, int limit, boolean featured) {
        // On a screen with no route, the catalog status text replaces the generic "no match"
        // message.
        if (values.isEmpty()) { empty(parent, a.route.isEmpty() ? a.catalogStatus() : "Belum ada produk yang cocok."); return; }
        // Featured lists drop to one column below 360dp. Otherwise there are 2 columns, 3 above
        // 650dp and 4 above 1000dp.
        int columns = a.widthDp < 360 && featured ? 1 : a.widthDp > 1000 ? 4 : a.widthDp > 650 ? 3 : 2,
                available = Math.min(values.size(), limit);
        // The width is capped at 1440dp and reduced by the side padding and the 10dp gaps, then
        // split per column and divided by an aspect factor. For example, at 400dp with 2 featured
        // columns: (400 - 30 - 10) / 2 = 180, and 180 / 1.15 ≈ 157dp.
        LinearLayout row = null; int imageHeight = Math.round((Math.min(a.widthDp, 1440) - (a.widthDp > 650 ? 64 : 30) - (columns - 1) * 10) / columns / (columns == 1 ? 1.45f : featured ? 1.15f : 1.06f));
        for (int index = 0; index < available; index++) {
            // A new row starts at every multiple of columns, and later cells in the same row get a
            // 10dp spacer first.
            if (index % columns == 0) { row = a.row(); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = a.dp(10); parent.addView(row, params); } else a.chrome.spacer(row, 10);
            row.addView(productCard(values.get(index), imageHeight), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Fill the last row with empty cells so its cards keep the same width
        for (int missing = available % columns; missing > 0 && missing < columns; missing++) { a.chrome.spacer(row, 10); row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1)); }
    }

    private View productCard(JSONObject item, int imageHeight) {
        boolean featured = "auction".equals(item.optString("kind")), service = "service".equals(item.optString("product_type")),
                compact = a.widthDp < 360 || a.widthDp > 650; String id = item.optString("id"), title = item.optString("title");
        LinearLayout card = a.column(); card.setBackground(a.touchBackground(a.surface, 12, a.border));
        // Clipping keeps the photo inside the card's rounded corners.
        card.setClipToOutline(true);
        // The "/placeholder.svg" path is treated like a missing image and gets the drawn
        // placeholder.
        FrameLayout media = new FrameLayout(a); String url = item.optString("image"); boolean hasImage = !url.isEmpty() && !url.equals("/placeholder.svg");
        if (hasImage) media.addView(image(url, 380, imageHeight, true), new FrameLayout.LayoutParams(-1, -1));
        else {
            LinearLayout placeholder = a.column(); placeholder.setGravity(Gravity.CENTER); placeholder.setBackgroundColor(MainActivity.color(a.dark ? "#39443B" : "#E9E8DF"));
            placeholder.addView(a.chrome.icon(R.drawable.product_placeholder, a.dark ? a.muted : MainActivity.color("#80917F"), 52));
            a.gap(placeholder, 7); placeholder.addView(a.text("Foto barang belum tersedia", 9, a.dark ? a.muted : MainActivity.color("#536653"), false), new LinearLayout.LayoutParams(-2, -2));
            media.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        }
        // Auctions never show stock. Other items with zero or negative stock are marked
        // unavailable.
        int stock = item.optInt("stock"); boolean unavailable = !featured && stock <= 0;
        String stockLabel = featured ? "" : unavailable ? (service ? "Slot penuh" : "Stok habis") : (service ? "Slot " : "Stok ") + stockQuantity(stock);
        if (featured) productBadge(media, "Lelang", 48, false);
        else { productBadge(media, stockLabel, 80, unavailable); String condition = item.optString("condition"); if (!unavailable && !service && !condition.isEmpty()) productBadge(media, condition, 48, false); }
        JSONArray favoritesValue = a.items("favorites"); boolean favorite = false;
        for (int index = 0; index < favoritesValue.length(); index++) if (id.equals(favoritesValue.optString(index))) { favorite = true; break; }
        // After the favorite toggle, the screen is refreshed so the heart state comes from the new
        // favorites list.
        FrameLayout favoriteButton = a.chrome.iconButton(R.drawable.web_heart, (favorite ? "Hapus favorit " : "Simpan ") + title, 34, () -> a.act("favorite", QuarivikApi.json("id", id), result -> a.refresh(true, true)));
        favoriteButton.setBackground(a.touchBackground(favorite ? a.soft : a.surface, 28, 0)); favoriteButton.setSelected(favorite);
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(a.dp(34), a.dp(34), Gravity.TOP | Gravity.RIGHT); favoriteParams.topMargin = a.dp(6); favoriteParams.rightMargin = a.dp(6); media.addView(favoriteButton, favoriteParams);
        card.addView(media, new LinearLayout.LayoutParams(-1, a.dp(imageHeight)));
        LinearLayout details = a.column(); int padding = a.dp(compact ? 13 : 11); details.setPadding(padding, a.dp(11), padding, a.dp(8));
        card.addView(details, new LinearLayout.LayoutParams(-1, -2));
        line(details, label(item.optString("product_type")), 10, a.muted, false); TextView name = line(details, title, compact ? 15 : 13, a.ink, true); name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        // The old-price line is added even when empty, and the price keeps two lines. This keeps
        // cards in one row the same height.
        long oldPrice = item.optLong("original_price"); TextView oldValue = line(details, oldPrice > 0 ? MainActivity.rp(oldPrice) : "", 11, a.muted, false); oldValue.setSingleLine(true); oldValue.setEllipsize(TextUtils.TruncateAt.END); oldValue.setPaintFlags(oldValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); line(details, MainActivity.rp(item.optLong(featured ? "current_price" : "price")), 16, a.green, true).setLines(2);
        // The city falls back to seller_city. An empty location is made INVISIBLE rather than GONE
        // so it still takes up its space.
        String itemCity = item.optString("city"); if (itemCity.isEmpty()) itemCity = item.optString("seller_city"); LinearLayout locationRow = labelIcon(itemCity, R.drawable.web_pin, a.muted, true); if (itemCity.isEmpty()) locationRow.setVisibility(View.INVISIBLE); details.addView(locationRow, new LinearLayout.LayoutParams(-1, -2));
        if (featured) line(details, item.optInt("bid_count") + " tawaran", 10, a.muted, false);
        a.gap(details, 8); divider(details); a.gap(details, 6);
        LinearLayout seller = a.row(); seller.setGravity(Gravity.CENTER_VERTICAL); details.addView(seller); seller.addView(avatar(QuarivikApi.json("name", item.optString("seller_name"), "avatar_url", item.optString("seller_avatar")), 20), new LinearLayout.LayoutParams(a.dp(20), a.dp(20))); a.chrome.spacer(seller, 5);
        TextView sellerName = a.text(item.optString("seller_name"), 10, a.muted, false); seller.addView(sellerName, new LinearLayout.LayoutParams(0, -2, 1)); badges(seller, item, "seller_"); sellerName.setSingleLine(true); sellerName.setEllipsize(TextUtils.TruncateAt.END);
        // The seller row opens a profile only when a seller id is present.
        if (!item.optString("seller_id").isEmpty()) a.clickable(seller, () -> a.open("profile", item.optString("seller_id")));
        card.setContentDescription("Lihat " + title + (featured ? "" : ", " + stockLabel)); a.clickable(card, () -> a.open("product", id)); return card;
    }

}
