/*
 * Builds the marketplace screens as views added to a.body, and show() picks the screen from
 * a.route first and a.tab second. The screens read JSON collections through a.items,
 * a.searchItems, a.object and a.user. They send changes through a.act or a.run, and the result
 * callback usually calls a.refresh so the screen is rebuilt from new data. Pickers started with
 * startActivityForResult report back through fileResult, which reads state parked in fields
 * beforehand: the photo button, the active digital stock form or the pending download path. Images
 * and the payment QR code are decoded on a shared three-thread pool, stored in a byte-bounded LRU
 * cache and posted back through a.ui. Shared helpers at the end build rows, buttons, spinners and
 * dialogs, parse input fields and route in-app links.
 */
package com.quarivik.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance renders into a's views. Its fields hold state that must outlive a single render:
 * request filters, the sell form's photo and stock form, a pending download path and the wallet
 * history tab. They survive the rebuild that a.redrawAtScroll triggers, because the screen methods
 * read them back when they run again.
 */
final class MarketplaceScreens {
    private final MainActivity a;
    /**
     * Free-text filter of the requests screen. It is rewritten on every keystroke in the search
     * box, so the typed text comes back after a redraw.
     */
    private String requestQuery = "";
    /**
     * Category filter of the requests screen, one of "physical", "digital", "service" or "other".
     * "Reset pencarian" sets it back to "physical". An empty value would disable the category
     * check in requestResults.
     */
    private String requestCategory = "physical";
    /**
     * Sort mode of the requests screen: 0 newest first, 1 ending soonest, 2 largest budget. It
     * indexes sortLabels in requests().
     */
    private int requestSort;
    // Temporary product-form state.
    private Uri productPhoto;
    /**
     * Button whose text fileResult replaces with the picked file's name. It is null while editing,
     * because the edit form shows no photo picker.
     */
    private TextView chosenPhoto;
    /**
     * The DigitalStockForm most recently created by sell(). fileResult forwards SELL_FILE picks to
     * it, so a pick lands in whichever form was built last.
     */
    private DigitalStockForm activeStockForm;
    /**
     * API path of a delivery file waiting for the document picker. fileResult clears it before
     * starting the copy, so one path is saved at most once.
     */
    private String downloadPath;
    /**
     * Selected wallet history tab: 0 top ups, 1 withdrawals, 2 ledger. It indexes both the labels
     * and sections arrays in wallet(), so values outside 0 to 2 would throw.
     */
    private int walletHistory;
    /**
     * Request code for picking a digital stock file. It is package-visible so other classes can
     * start the picker with it, and fileResult matches it to route the result to activeStockForm.
     */
    static final int SELL_FILE = 82;
    /**
     * Request code for the product photo picker. fileResult stores the returned Uri in
     * productPhoto.
     */
    private static final int SELL_PHOTO = 83;
    /**
     * DOWNLOAD is the request code of the create-document picker used by "Unduh file". The other
     * constants are shorthand InputType values for text, number and multi-line text fields.
     */
    private static final int DOWNLOAD = 81, TEXT = InputType.TYPE_CLASS_TEXT, NUMBER = InputType.TYPE_CLASS_NUMBER,
            MULTILINE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    /**
     * Admin fee added on top of each withdrawal. With the 10,000 minimum, wallet() and withdraw()
     * need at least 15,000 available before a withdrawal can start.
     */
    private static final long WITHDRAWAL_FEE = 5_000;
    /**
     * This pool is shared by every instance and caps image loading and QR decoding at three
     * threads in parallel.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    /**
     * The cache is shared by all instances and holds at most 12 MiB of decoded pixels, because
     * sizeOf counts bitmap bytes rather than entries. For example, a 400 by 300 ARGB_8888 bitmap
     * takes 480,000 bytes, so about 26 of them fit before the least recently used is evicted.
     */
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Candidate amounts for the preset buttons. amountPresets keeps only those not above the
     * screen's maximum.
     */
    private static final long[] WALLET_PRESETS = { 10_000, 25_000, 50_000, 100_000, 250_000, 500_000 };
    /**
     * Each entry pairs a display name with the suffix of its asset file. The order carries
     * meaning: indexes 0 to 7 are banks and 8 onward are e-wallets. withdraw() and
     * walletDestinations both test the index against 8, so reordering or inserting entries changes
     * which fields and account rules apply.
     */
    private static final String[][] DESTINATIONS = {{"BCA","bca"},{"BRI","bri"},{"Mandiri","mandiri"},{"BNI","bni"},{"BSI","bsi"},{"Bank Jago","jago"},{"BTN","btn"},{"SeaBank","seabank"},{"DANA","dana"},{"GoPay","gopay"},{"OVO","ovo"},{"ShopeePay","shopee-pay"}};
    MarketplaceScreens(MainActivity a) { this.a = a; }

    /**
     * Only one screen is drawn per call. A route named here wins over the tab. A route not named
     * here, such as "sell-auction", falls through to the tab checks, and tab 0 or any unknown tab
     * ends at home().
     */
    void show() {
        // The four authentication routes share one screen and pass the route on as its mode.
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

    /**
     * Draws the landing page from top to bottom: greeting, two promo heroes in a carousel,
     * categories, featured products, up to two open buyer requests, a payment note and active
     * auctions. Each list reads the current a.category and city selection.
     */
    private void home() {
        JSONObject user = a.user();
        line(a.body, "PASAR UNTUK CERITA BERIKUTNYA", 8, a.muted, true).setLetterSpacing(.17f);
        a.title(user == null ? "Selamat datang di Quarivik." : "Halo, " + firstName(user) + ".",
                user == null ? "Marketplace untuk jual beli barang, produk digital, jasa, dan lelang online."
                        : "Temukan yang kamu cari. Jual yang kamu punya.");
        // The buying hero sends guests to login, because creating a request needs an account.
        View buying = HomeHero.create(a, false, () -> {
            if (a.user() == null) a.showLogin();
            else a.open("new-request", "");
        });
        // Setting tab 3 first matters. show() has no case for the "sell-auction" route, so it
        // falls through to tab 3. sell() then sees that route and preselects the auction mode.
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
        // Scans the area-filtered requests and stops once two have been shown. A later match is
        // never reached, even if an earlier item was skipped.
        JSONArray requestsValue = a.searchItems("requests"); int shown = 0;
        for (int index = 0; index < requestsValue.length() && shown < 2; index++) {
            JSONObject item = requestsValue.optJSONObject(index);
            // A request is skipped unless it is open, its product_type matches a non-empty
            // a.category (a missing type counts as "physical") and its buyer_city passes the city
            // check.
            if (item == null || !"open".equals(item.optString("status")) || (!a.category.isEmpty() && !a.category.equals(item.optString("product_type", "physical"))) || !matchesCity(item.optString("buyer_city"))) continue;
            shown++; entry(item.optString("title"), MainActivity.rp(item.optLong("budget")) + " · " + item.optString("buyer_city"), () -> a.open("request", item.optString("id")));
        }
        if (shown == 0) empty(a.body, "Belum ada permintaan yang cocok. Coba kategori atau lokasi lain.");
        LinearLayout shield = a.card(a.body); shield.setBackground(a.shape(a.soft, 11, 0));
        line(shield, "Pembayaran melalui Quarivik", 13, a.green, true);
        line(shield, "Dana ditahan sampai transaksi selesai.", 12, a.muted, false);
        // Auctions are listed with category filtering off and city filtering on.
        a.gap(a.body, 6); List<JSONObject> auctions = products(true, false, true);
        section(a.body, "Ruang lelang", auctions.isEmpty() ? "Lihat lelang" : "Ikuti lelang", () -> a.go(4));
        if (auctions.isEmpty()) empty(a.body, "Belum ada lelang aktif untuk lokasi pilihanmu.");
        else drawProducts(a.body, auctions, 4, true);
    }

    /**
     * Shows the catalog for direct sales, or for auctions when auction is true. Auctions skip the
     * city control and city filtering, because products() is called with byCity equal to !auction.
     */
    private void catalog(boolean auction) {
        a.title(auction ? "Ruang lelang" : "Jelajahi produk", auction ? "Tawar dengan saldo dompet. Ongkir disepakati dengan penjual." : "Temukan barang, produk digital, dan jasa yang kamu butuhkan.");
        categories(a.body, auction); if (!auction) add(a.body, "Lihat permintaan pembeli", false, () -> a.go(2));
        controls(a.body, !auction); if (!a.search.isEmpty()) line(a.body, "Pencarian “" + a.search + "”", 12, a.muted, false);
        // The limit of 100 caps the grid. Products beyond that are not drawn.
        drawProducts(a.body, products(auction, true, !auction), 100, false);
        // A direct-sale search also shows matching auctions, filtered by category and city, under
        // their own heading. Without a search the heading is left out.
        if (!auction && !a.search.isEmpty()) { List<JSONObject> matches = products(true, true, true); if (!matches.isEmpty()) { section(a.body, "Lelang yang cocok", "", null); drawProducts(a.body, matches, 100, false); } }
    }

    /**
     * Adds a title row with an optional link on the right. When action is null the link is left
     * out and actionText is ignored.
     */
    private void section(LinearLayout parent, String title, String actionText, Runnable action) {
        LinearLayout row = a.row(); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = a.text(title, 20, a.ink, true); label.setLetterSpacing(-.025f);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        // The link text and arrow are tinted green and made clickable as one row.
        if (action != null) { LinearLayout link = labelIcon(actionText, R.drawable.web_arrow, a.green, false); a.clickable(link, action); row.addView(link); }
        parent.addView(row); a.gap(parent, 10);
    }

    /**
     * Builds the category tiles. Clicking a tile stores its value in a.category and redraws at the
     * current scroll position.
     */
    private void categories(LinearLayout parent, boolean auction) {
        LinearLayout row = a.row(); String[] values = {"", "physical", "digital", "service"}; int[] symbols = {R.drawable.web_grid, R.drawable.web_package, R.drawable.web_monitor, R.drawable.web_wrench};
        // Auctions get three tiles, so "Jasa" is hidden, because services cannot be auctioned.
        for (int index = 0; index < (auction ? 3 : 4); index++) {
            // In auction mode, a leftover "service" selection marks "Semua" as selected. This
            // matches products(), which treats "service" as no filter for auctions.
            final String category = values[index]; boolean selected = a.category.equals(category) || auction && a.category.equals("service") && category.isEmpty();
            String labelText = category.isEmpty() ? "Semua" : label(category);
            LinearLayout cell = a.chrome.iconLabel(symbols[index], labelText, selected ? a.actionInk : a.ink, 11, selected, false);
            cell.setBackground(a.touchBackground(selected ? a.action : a.surface, 12, selected ? a.action : a.border)); cell.setSelected(selected); cell.setContentDescription(labelText);
            a.clickable(cell, () -> { a.category = category; a.redrawAtScroll(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, a.dp(63), 1); if (index > 0) params.leftMargin = a.dp(6); row.addView(cell, params);
        } parent.addView(row);
    }

    /**
     * Adds the city picker (when city is true) and the sort picker, then a divider.
     */
    private void controls(LinearLayout parent, boolean city) {
        a.gap(parent, 11); LinearLayout row = a.row(); row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (city) { row.addView(outlineControl(a.searchCities.label(a.searchArea), R.drawable.web_pin, this::chooseCity), new LinearLayout.LayoutParams(0, a.dp(44), 1)); a.chrome.spacer(row, 8); }
        // The sort dialog writes the chosen index, 0 to 2, into a.sort. products() uses it: 0
        // keeps the source order, 1 sorts by ascending price, 2 by descending price.
        String[] sorts = {"Paling baru", "Harga terendah", "Harga tertinggi"}; row.addView(outlineControl(sorts[a.sort], R.drawable.web_sort, () -> new AlertDialog.Builder(a.controlsContext()).setTitle("Urutkan produk").setSingleChoiceItems(sorts, a.sort, (dialog, which) -> { a.sort = which; dialog.dismiss(); a.redrawAtScroll(); }).show()), new LinearLayout.LayoutParams(0, a.dp(44), 1)); parent.addView(row);
        a.gap(parent, 11); divider(parent); a.gap(parent, 13);
    }

    /**
     * Delegates the area check for one city string to a.searchCities with the current
     * a.searchArea.
     */
    private boolean matchesCity(String city) { return a.searchCities.matches(a.searchArea, city); }

    /**
     * Creates the area dialog on first use and reuses it afterwards.
     */
    private void chooseCity() { if (a.searchAreaDialog == null) a.searchAreaDialog = new SearchAreaDialog(a); a.searchAreaDialog.show(); }

    /**
     * Returns the active products of one kind that pass the category, city and text filters,
     * sorted by a.sort.
     */
    private List<JSONObject> products(boolean auction, boolean byCategory, boolean byCity) {
        // With byCity set, the source is a.searchItems and the city test applies as well.
        // Otherwise a.items is read and city is not checked.
        JSONArray values = byCity ? a.searchItems("products") : a.items("products"); List<JSONObject> result = new ArrayList<>();
        // An empty search makes needle empty, and every text contains the empty string, so nothing
        // is filtered out. For auctions a "service" category becomes empty, meaning all
        // categories.
        String needle = a.search.trim().toLowerCase(Locale.ROOT); String selected = auction && a.category.equals("service") ? "" : a.category;
        // Digital products pass the city test whatever their city. The text match runs over title,
        // description and city joined with spaces and lowercased, so "Kamera" matches a title
        // containing "kamera".
        for (int index = 0; index < values.length(); index++) { JSONObject item = values.optJSONObject(index); if (item != null && "active".equals(item.optString("status")) && auction == "auction".equals(item.optString("kind")) && (!byCategory || selected.isEmpty() || selected.equals(item.optString("product_type", "physical"))) && (!byCity || "digital".equals(item.optString("product_type")) || matchesCity(item.optString("city"))) && (item.optString("title") + " " + item.optString("description") + " " + item.optString("city")).toLowerCase(Locale.ROOT).contains(needle)) result.add(item); }
        // List.sort is stable, so equal prices keep their source order. Auctions sort by
        // current_price and direct sales by price. For example, sort 2 on prices 50,000, 20,000
        // and 90,000 gives 90,000, 50,000, 20,000.
        if (a.sort != 0) { Comparator<JSONObject> price = Comparator.comparingLong(item -> item.optLong(auction ? "current_price" : "price")); result.sort(a.sort == 1 ? price : price.reversed()); }
        return result;
    }

    /**
     * Lays out up to limit product cards in rows of equal-width columns.
     */
    private void drawProducts(LinearLayout parent, List<JSONObject> values, int limit, boolean featured) {
        // With no route, the empty state shows a.catalogStatus(), presumably reflecting loading;
        // on routed screens it shows a fixed message.
        if (values.isEmpty()) { empty(parent, a.route.isEmpty() ? a.catalogStatus() : "Belum ada produk yang cocok."); return; }
        // Column count by width in dp: featured grids under 360 use 1, above 1000 use 4, above 650
        // use 3, and all others use 2.
        int columns = a.widthDp < 360 && featured ? 1 : a.widthDp > 1000 ? 4 : a.widthDp > 650 ? 3 : 2,
                available = Math.min(values.size(), limit);
        // The image height is the usable width (capped at 1440, minus side padding and 10dp gaps)
        // divided per column, then divided by an aspect factor. At 400dp featured with two
        // columns: (400 - 30 - 10) / 2 = 180, and 180 / 1.15 rounds to 157.
        LinearLayout row = null; int imageHeight = Math.round((Math.min(a.widthDp, 1440) - (a.widthDp > 650 ? 64 : 30) - (columns - 1) * 10) / columns / (columns == 1 ? 1.45f : featured ? 1.15f : 1.06f));
        for (int index = 0; index < available; index++) {
            // Every columns-th card starts a new row with a bottom margin. Other cards get a 10dp
            // spacer before them.
            if (index % columns == 0) { row = a.row(); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = a.dp(10); parent.addView(row, params); } else a.chrome.spacer(row, 10);
            row.addView(productCard(values.get(index), imageHeight), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Fill the last row with empty cells so its cards keep the same width
        for (int missing = available % columns; missing > 0 && missing < columns; missing++) { a.chrome.spacer(row, 10); row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1)); }
    }

    /**
     * Builds one clickable product card: image or placeholder with badges and a favorite button,
     * then type, title, prices, location, seller and trust badges.
     */
    private View productCard(JSONObject item, int imageHeight) {
        // compact is true on narrow and on wide screens. It gives the details larger side padding
        // and a 15sp title instead of 13sp.
        boolean auction = "auction".equals(item.optString("kind")), service = "service".equals(item.optString("product_type")),
                compact = a.widthDp < 360 || a.widthDp > 650; String id = item.optString("id"), title = item.optString("title");
        LinearLayout card = a.column(); card.setBackground(a.touchBackground(a.surface, 12, a.border));
        card.setClipToOutline(true);
        // An empty image or the "/placeholder.svg" path counts as no image, so the drawn
        // placeholder is shown instead.
        FrameLayout media = new FrameLayout(a); String url = item.optString("image"); boolean hasImage = !url.isEmpty() && !url.equals("/placeholder.svg");
        if (hasImage) media.addView(image(url, 380, imageHeight, true), new FrameLayout.LayoutParams(-1, -1));
        else {
            LinearLayout placeholder = a.column(); placeholder.setGravity(Gravity.CENTER); placeholder.setBackgroundColor(MainActivity.color(a.dark ? "#39443B" : "#E9E8DF"));
            placeholder.addView(a.chrome.icon(R.drawable.product_placeholder, a.dark ? a.muted : MainActivity.color("#80917F"), 52));
            a.gap(placeholder, 7); placeholder.addView(a.text("Foto barang belum tersedia", 9, a.dark ? a.muted : MainActivity.color("#536653"), false), new LinearLayout.LayoutParams(-2, -2));
            media.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        }
        // Only direct sales can be unavailable. Auctions ignore stock.
        int stock = item.optInt("stock"); boolean unavailable = !auction && stock <= 0;
        // Services say "Slot" and goods say "Stok". For example, stock 1200 on a physical item
        // reads "Stok 1.200", and stock 0 on a service reads "Slot penuh".
        String stockLabel = auction ? "" : unavailable ? (service ? "Slot penuh" : "Stok habis") : (service ? "Slot " : "Stok ") + stockQuantity(stock);
        if (auction) productBadge(media, "Lelang", Gravity.TOP, false);
        else { productBadge(media, stockLabel, Gravity.BOTTOM, unavailable); String condition = item.optString("condition"); if (!unavailable && !service && !condition.isEmpty()) productBadge(media, condition, Gravity.TOP, false); }
        // Favorites is read as an array of product ids, and a linear scan finds this card's id.
        JSONArray favoritesValue = a.items("favorites"); boolean favorite = false;
        for (int index = 0; index < favoritesValue.length(); index++) if (id.equals(favoritesValue.optString(index))) { favorite = true; break; }
        // The heart sends a "favorite" action with the product id and then refreshes. Its
        // accessibility label tells whether the tap saves or removes.
        FrameLayout favoriteButton = a.chrome.iconButton(R.drawable.web_heart, (favorite ? "Hapus favorit " : "Simpan ") + title, 34, () -> a.act("favorite", QuarivikApi.json("id", id), result -> a.refresh(true, true)));
        favoriteButton.setBackground(a.touchBackground(favorite ? a.soft : a.surface, 28, 0)); favoriteButton.setSelected(favorite);
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(a.dp(34), a.dp(34), Gravity.TOP | Gravity.RIGHT); favoriteParams.topMargin = a.dp(6); favoriteParams.rightMargin = a.dp(6); media.addView(favoriteButton, favoriteParams);
        card.addView(media, new LinearLayout.LayoutParams(-1, a.dp(imageHeight)));
        LinearLayout details = a.column(); int padding = a.dp(compact ? 13 : 11); details.setPadding(padding, a.dp(11), padding, a.dp(8));
        card.addView(details, new LinearLayout.LayoutParams(-1, -2));
        line(details, label(item.optString("product_type")), 10, a.muted, false); TextView name = line(details, title, compact ? 15 : 13, a.ink, true); name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        // The old-price line is added even when it is empty, and the price line keeps two lines,
        // so cards in a row keep the same text height. The old price is struck through.
        long oldPrice = item.optLong("original_price"); TextView oldValue = line(details, oldPrice > 0 ? MainActivity.rp(oldPrice) : "", 11, a.muted, false); oldValue.setSingleLine(true); oldValue.setEllipsize(TextUtils.TruncateAt.END); oldValue.setPaintFlags(oldValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); line(details, MainActivity.rp(item.optLong(auction ? "current_price" : "price")), 16, a.green, true).setLines(2);
        // The location falls back to seller_city. If both are empty the row becomes INVISIBLE, not
        // GONE, so it still takes its space.
        String itemCity = item.optString("city"); if (itemCity.isEmpty()) itemCity = item.optString("seller_city"); LinearLayout locationRow = labelIcon(itemCity, R.drawable.web_pin, a.muted, true); if (itemCity.isEmpty()) locationRow.setVisibility(View.INVISIBLE); details.addView(locationRow, new LinearLayout.LayoutParams(-1, -2));
        if (auction) line(details, item.optInt("bid_count") + " tawaran", 10, a.muted, false);
        a.gap(details, 8); divider(details); a.gap(details, 6);
        LinearLayout seller = a.row(); seller.setGravity(Gravity.CENTER_VERTICAL); details.addView(seller); seller.addView(avatar(QuarivikApi.json("name", item.optString("seller_name"), "avatar_url", item.optString("seller_avatar")), 20), new LinearLayout.LayoutParams(a.dp(20), a.dp(20))); a.chrome.spacer(seller, 5);
        TextView sellerName = a.text(item.optString("seller_name"), 10, a.muted, false); seller.addView(sellerName, new LinearLayout.LayoutParams(0, -2, 1)); badges(seller, item, "seller_"); sellerName.setSingleLine(true); sellerName.setEllipsize(TextUtils.TruncateAt.END);
        // The seller row opens the seller's profile only when seller_id is present.
        if (!item.optString("seller_id").isEmpty()) a.clickable(seller, () -> a.open("profile", item.optString("seller_id")));
        card.setContentDescription("Lihat " + title + (auction ? "" : ", " + stockLabel)); a.clickable(card, () -> a.open("product", id)); return card;
    }

  /**
   * Overlays a rounded text badge on the image at the given top or bottom edge. The warm colors
   * mark an unavailable item.
   */
  private void productBadge(FrameLayout root, String text, int verticalGravity, boolean warm) {
    TextView badge = a.text(text, 10, warm ? MainActivity.color(a.dark ? "#FFD6C7" : "#803D2D") : a.green, true);
    badge.setSingleLine(true);
    badge.setBackground(a.shape(warm ? MainActivity.color(a.dark ? "#553325" : "#FFF0E9") : a.surface, 14, 0));
    badge.setPadding(a.dp(9), a.dp(4), a.dp(9), a.dp(4));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, verticalGravity | Gravity.START);
    params.topMargin = params.bottomMargin = a.dp(8);
    params.setMarginStart(a.dp(8));
    root.addView(badge, params);
  }

  /**
   * Formats with Indonesian grouping, so 1234 becomes "1.234".
   */
  private String stockQuantity(int quantity) {
    return NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(quantity);
  }

  private void divider(LinearLayout parent) {
    View divider = new View(a);
    divider.setBackgroundColor(a.border);
    parent.addView(divider, new LinearLayout.LayoutParams(-1, a.dp(1)));
  }

  /**
   * With leading true, the icon comes first and a non-bold 10sp label fills the remaining width.
   * Otherwise a bold 11sp label comes first with a 15dp icon after it.
   */
  private LinearLayout labelIcon(String text, int icon, int tint, boolean leading) {
    LinearLayout row = a.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = a.text(text, leading ? 10 : 11, tint, !leading);
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    if (leading) row.addView(a.chrome.icon(icon, tint, 13)); else row.addView(label);
    a.chrome.spacer(row, 5);
    if (leading) row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    else row.addView(a.chrome.icon(icon, tint, 15));
    return row;
  }

  /**
   * Builds the outlined pickers used for city and sort. The sort icon also gets a chevron at the
   * end.
   */
  private View outlineControl(String text, int icon, Runnable action) {
    LinearLayout row = labelIcon(text, icon, a.green, true);
    if (icon == R.drawable.web_sort) {
      row.addView(a.chrome.icon(R.drawable.web_chevron, a.muted, 13));
    }
    row.setPadding(a.dp(10), 0, a.dp(10), 0);
    row.setBackground(a.touchBackground(a.surface, 10, a.control));
    a.clickable(row, action);
    return row;
  }

  /**
   * Shows one product from a.focus. Sellers viewing their own product get only a manage button.
   * Other users get a bid or buy button, depending on kind and state, plus a contact button.
   */
  private void product() {
    JSONObject item = find("products", a.focus);
    if (item == null) {
      empty(a.body, "Produk tidak tersedia.");
      return;
    }
    boolean auction = "auction".equals(item.optString("kind"));
    String type = item.optString("product_type");

    LinearLayout back = labelIcon(auction ? "Kembali ke lelang" : "Kembali ke marketplace",
        R.drawable.web_back, a.green, true);
    back.setMinimumHeight(a.dp(38));
    a.clickable(back, () -> a.go(auction ? 4 : 1));
    a.body.addView(back);
    // The image height is 245dp below 650dp of width and 320dp otherwise.
    a.body.addView(image(item.optString("image"), 440, 220),
        new LinearLayout.LayoutParams(-1, a.dp(a.widthDp < 650 ? 245 : 320)));
    a.gap(a.body, 13);
    eyebrow(label(type).toUpperCase(Locale.ROOT) + (auction ? " / LELANG" : " / JUAL LANGSUNG"));
    a.title(item.optString("title"), "");

    // The normal price line appears only when original_price is present and not JSON null.
    if (!item.isNull("original_price")) {
      line(a.body, "Harga normal " + MainActivity.rp(item.optLong("original_price")), 12, a.muted, false);
    }
    line(a.body, MainActivity.rp(item.optLong(auction ? "current_price" : "price")), 25, a.green, true);
    line(a.body, auction ? "Harga tawaran" :
        (type.equals("service") ? "Sisa slot " : "Sisa stok ") + stockQuantity(item.optInt("stock")),
        12, a.muted, false);

    LinearLayout seller = a.card(a.body);
    LinearLayout sellerRow = a.row();
    sellerRow.setGravity(Gravity.CENTER_VERTICAL);
    sellerRow.addView(
        avatar(QuarivikApi.json("name", item.optString("seller_name"), "avatar_url", item.optString("seller_avatar")), 44),
        new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
    a.chrome.spacer(sellerRow, 10);
    LinearLayout sellerText = a.column();
    line(sellerText, "Penjual", 11, a.muted, false);
    LinearLayout sellerNameRow = a.row();
    sellerNameRow.setGravity(Gravity.CENTER_VERTICAL);
    sellerNameRow.addView(a.text(item.optString("seller_name"), 15, a.ink, true),
        new LinearLayout.LayoutParams(0, -2, 1));
    badges(sellerNameRow, item, "seller_");
    sellerText.addView(sellerNameRow);
    sellerRow.addView(sellerText, new LinearLayout.LayoutParams(0, -2, 1));
    a.chrome.spacer(sellerRow, 8);
    sellerRow.addView(a.chrome.icon(R.drawable.web_chevron, a.muted, 17));
    seller.addView(sellerRow);
    a.clickable(seller, () -> a.open("profile", item.optString("seller_id")));

    LinearLayout detail = a.card(a.body);
    line(detail, type.equals("service") ? "Tentang jasa ini" : "Tentang produk ini", 17, a.ink, true);
    String description = item.optString("description");
    if (!description.isEmpty()) { a.gap(detail, 6); line(detail, description, 15, a.ink, false); }

    String place = item.optString("city");
    if (place.isEmpty()) place = item.optString("seller_city");
    String condition = item.optString("condition");
    if (!type.equals("service") && !condition.isEmpty()) quote(detail, "Kondisi", condition);
    if (!place.isEmpty()) quote(detail, "Lokasi", place);

    String handover = item.optString("handover");
    // The handover text comes from product type first: digital and service have fixed texts. A
    // physical product maps "cod", "both" and anything else to courier.
    quote(detail, "Penyerahan", type.equals("digital") ? "Otomatis setelah pembayaran"
        : type.equals("service") ? "Atur lewat chat"
        : handover.equals("cod") ? "COD / temu langsung"
        : handover.equals("both") ? "Kurir atau COD" : "Kirim dengan kurir");
    // Shipping applies to physical goods not marked "cod", so "both" counts as shipping.
    boolean shipping = type.equals("physical") && !handover.equals("cod");
    quote(detail, "Ongkir", shipping ? "Dibayar terpisah" : "Tanpa ongkir");
    if (shipping) line(detail, "Sepakati ongkir kurir lewat chat dengan penjual.", 12, a.muted, false);

    // The seller's own product stops here, before any buy or bid button is added.
    if (own(item.optString("seller_id"))) {
      add(a.body, "Kelola produk", true, () -> a.open("my-products", ""));
      return;
    }

    // Bidding is offered only while auction_status is "active".
    if (auction && "active".equals(item.optString("auction_status"))) {
      // The suggested minimum bid is the current price plus the step, except before the first bid.
      // For example, 100,000 with a 10,000 step gives 110,000 after one bid and 100,000 with no
      // bids.
      long amount = item.optLong("current_price") + (item.optInt("bid_count") == 0 ? 0 : item.optLong("minimum_step"));
      add(a.body, "Ajukan tawaran", true, () -> promptMoney("Ajukan tawaran", "Minimal " + MainActivity.rp(amount), amount, value ->
          a.act("bid", QuarivikApi.json("id", item.optString("id"), "amount", value), ignored -> a.refresh(true))));
    } else if (!auction && item.optInt("stock") > 0 && "active".equals(item.optString("status"))) {
      add(a.body, "Beli sekarang", true, () -> {
        if (a.user() == null) a.showLogin(); else a.open("checkout", item.optString("id"));
      });
    }
    add(a.body, "Tanya penjual", false, () -> contact(item.optString("seller_id"), item.optString("title")));
  }

  /**
   * Shows the checkout summary for a.focus. Physical goods add a handover choice (only when the
   * seller allows both) and an address field. Confirming is delegated to CheckoutAction.
   */
  private void checkout() {
    JSONObject item = find("products", a.focus);
    if (item == null || !requireAccount()) return;
    long amount = item.optLong("price");
    a.title("Ringkasan checkout", item.optString("title"));
    LinearLayout summary = a.card(a.body);
    line(summary, "Total pembayaran", 14, a.muted, false);
    line(summary, MainActivity.rp(amount), 25, a.green, true);
    line(summary, "Saldo tersedia " + MainActivity.rp(a.object("wallet").optLong("available")), 13, a.muted, false);
    boolean physical = "physical".equals(item.optString("product_type"));
    Spinner handoverSelect = null;
    EditText addressInput = null;
    LinearLayout shipping = null, addressGroup = null;
    // Digital goods and services skip the shipping card, so shipping, handoverSelect, addressInput
    // and checkoutHint stay null.
    if (physical) {
      shipping = a.card(a.body);
      // The spinner exists only for "both". For "ship" or "cod" the mode is fixed by the product.
      if ("both".equals(item.optString("handover"))) {
        handoverSelect = select(shipping, "Cara menerima barang", new String[]{"Dikirim kurir", "COD / temu langsung"}, 0);
      }
      addressGroup = a.column();
      shipping.addView(addressGroup);
      // The address is prefilled from the signed-in user's saved address.
      addressInput = a.input(addressGroup, "Alamat pengiriman lengkap", a.user().optString("address"),
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    // The hint is created only for physical goods because it needs the shipping card as parent.
    TextView checkoutHint = physical ? line(shipping, "", 14, a.muted, false) : null;
    Runnable updateHandoverMode = null;
    if (physical) {
      // Copies into effectively final locals so the lambda can capture them. The originals are
      // assigned more than once above.
      LinearLayout addressView = addressGroup;
      Spinner selectedHandover = handoverSelect;
      updateHandoverMode = () -> {
        boolean cashOnDelivery = selectedHandover == null
            ? "cod".equals(item.optString("handover"))
            : selectedHandover.getSelectedItemPosition() == 1;
        addressView.setVisibility(cashOnDelivery ? View.GONE : View.VISIBLE);
        checkoutHint.setText(cashOnDelivery ? "Atur serah terima lewat chat." : "Sepakati kurir dan ongkir lewat chat.");
      };
      // With a spinner, each selection change re-runs the update. The direct run below sets the
      // first state.
      if (handoverSelect != null) onSelected(handoverSelect, updateHandoverMode);
      updateHandoverMode.run();
    }
  // CheckoutAction carries the views and values to confirmCheckout for the click.
  add(a.body, "Konfirmasi pembayaran", true, new CheckoutAction(this, physical, handoverSelect, item, addressInput, amount));
  add(a.body, "Tanya penjual", false, () -> contact(item.optString("seller_id"), item.optString("title")));
  }

  /**
   * The "Konfirmasi pembayaran" action of checkout(), run through CheckoutAction.
   */
  void confirmCheckout(boolean physical, Spinner handoverChoice, JSONObject item, EditText address, long amount) {
    // The handover is read again at click time. The spinner's position 1 means COD, and without a
    // spinner the product's own handover decides.
    boolean cashOnDelivery = physical && (handoverChoice == null
        ? "cod".equals(item.optString("handover")) : handoverChoice.getSelectedItemPosition() == 1);
    // A shipped order needs an address of at least 15 characters after trimming. COD and
    // non-physical orders skip this check.
    if (physical && !cashOnDelivery && value(address).length() < 15) {
      a.toast("Lengkapi alamat pengiriman."); return;
    }
    // expected_total carries the price shown on this screen.
    JSONObject body = QuarivikApi.json("id", item.optString("id"), "expected_total", amount);
    if (physical) {
      // Only physical orders send handover, and only shipped ones send the address.
      put(body, "handover", cashOnDelivery ? "cod" : "ship");
      if (!cashOnDelivery) put(body, "address", value(address));
    }
    // The result's href is followed when it is a recognised in-app path, then data is refreshed.
    a.act("checkout", body, result -> {
      follow(result.optString("href"));
      a.refresh(true);
    });
  }

  /**
   * Lists all orders with localized status and amount. Tapping one opens its detail.
   */
  private void orders() {
    if (!requireAccount()) return;
    a.title("Setiap transaksi, jelas ceritanya.", "Pembelian dan penjualan dalam satu tempat.");
    renderRows("orders", "Belum ada transaksi.", item -> item.optString("title"),
        item -> status(item.optString("status")) + " · " + MainActivity.rp(item.optLong("amount")),
        item -> a.open("order", item.optString("id")));
  }

  /**
   * Shows one order. The user's role comes from buyer_id, and the buttons offered depend on that
   * role, the status and whether the goods are physical.
   */
  private void order() {
    if (!requireAccount()) return;
    JSONObject item = find("orders", a.focus);
    if (item == null) { empty(a.body, "Memuat transaksi…"); return; }
    String id = item.optString("id");
    String status = item.optString("status");
    // Anyone who is not the buyer is treated as the seller below.
    boolean buyer = own(item.optString("buyer_id"));
    boolean physical = "physical".equals(item.optString("product_type"));

    LinearLayout back = a.row();
    back.setGravity(Gravity.CENTER_VERTICAL);
    add(back, "Kembali ke transaksi", false, () -> a.open("orders", ""));
    a.body.addView(back);
    a.gap(a.body, 8);
    // The order number shows the first eight characters of the id, or the whole id if it is
    // shorter.
    a.title(item.optString("title"), "Pesanan #" + id.substring(0, Math.min(8, id.length())));

    LinearLayout summary = a.card(a.body);
    line(summary, status(status), 13, a.green, true);
    a.gap(summary, 8);
    quote(summary, "Total pesanan", MainActivity.rp(item.optLong("amount")));
    line(summary, (buyer ? "Penjual: " : "Pembeli: ") + item.optString(buyer ? "seller_name" : "buyer_name"),
        14, a.muted, false);
    // An explicit JSON null for product_href counts as empty, so no "Lihat produk" button is
    // added.
    String detail = item.isNull("product_href") ? "" : item.optString("product_href");
    if (!detail.isEmpty()) add(summary, "Lihat produk", false, () -> follow(detail));
    if (!item.isNull("address") && !item.optString("address").isEmpty()) line(summary, item.optString("address"), 14, a.ink, false);
    if (!item.isNull("tracking") && !item.optString("tracking").isEmpty()) line(summary, item.optString("tracking"), 14, a.ink, false);
    if (!item.isNull("confirm_by")) line(summary, "Batas konfirmasi · " + date(item.optString("confirm_by")), 12, a.muted, false);

    // Digital deliveries ("automatic" handover) show to the buyer once the order is shipped,
    // completed or disputed.
    if (buyer && "automatic".equals(item.optString("handover"))
        && (status.equals("shipped") || status.equals("completed") || status.equals("disputed"))) {
      LinearLayout delivery = a.card(a.body);
      line(delivery, "Produk digitalmu", 18, a.ink, true);
      // The content is fetched only on tap. The button's "delivery-loaded" tag lets showDelivery
      // find and hide it once the content is drawn.
      add(delivery, "Lihat produk digital", true, () -> a.run(
          () -> a.api.get("/api/order-delivery/" + Uri.encode(id)),
          result -> {
            // If the user left the screen before the fetch finished, the detached card is not
            // filled.
            if (delivery.isAttachedToWindow()) showDelivery(delivery, id, result);
          })).setTag("delivery-loaded");
    }

    LinearLayout actions = a.card(a.body);
    line(actions, "Kelola pesanan", 18, a.ink, true);
    // Seller steps follow the status: funds_held leads to process, processing to ship (with a
    // tracking note), and a shipped physical order to delivered.
    if (!buyer && status.equals("funds_held")) add(actions, physical ? "Tandai sudah dikemas" : "Proses pesanan", true,
      () -> orderAction(id, "order.process", new JSONObject()));
    // The tracking field is only there in the processing state, and its trimmed text is sent with
    // "order.ship".
    if (!buyer && status.equals("processing")) {
      EditText tracking = a.input(actions, physical ? "Kurir / resi / catatan COD" : "Catatan penyerahan", "", InputType.TYPE_CLASS_TEXT);
      add(actions, physical ? "Tandai dikirim" : "Tandai diserahkan", true,
        () -> orderAction(id, "order.ship", QuarivikApi.json("tracking", value(tracking))));
    }
    // Only physical orders have the "delivered" step. Digital orders go from shipped straight to
    // completion by the buyer.
    if (!buyer && physical && status.equals("shipped")) add(actions, "Tandai barang tiba", true,
      () -> orderAction(id, "order.delivered", new JSONObject()));
    // The buyer can complete a shipped or delivered order after confirming. The dialog text says
    // the funds pass to the seller.
    if (buyer && (status.equals("shipped") || status.equals("delivered"))) add(actions, "Selesaikan pesanan", true,
      () -> confirm("Selesaikan pesanan?", "Dana akan diteruskan ke penjual.", () -> orderAction(id, "order.complete", new JSONObject())));
    // The buyer can cancel only while funds are held.
    if (buyer && status.equals("funds_held")) add(actions, "Batalkan pesanan", false,
      () -> confirm("Batalkan pesanan?", "Dana yang ditahan akan dikembalikan.", () -> orderAction(id, "order.cancel", new JSONObject())));
    add(actions, buyer ? "Hubungi penjual" : "Hubungi pembeli", false,
      () -> contact(item.optString(buyer ? "seller_id" : "buyer_id"), "Pesanan " + id.substring(0, Math.min(8, id.length()))));
    add(actions, "Muat ulang transaksi", false, () -> a.refresh(true, true));
  }

  /**
   * Adds the order id into the given body, which changes the caller's object, and sends the
   * action. The result is ignored apart from a refresh.
   */
  private void orderAction(String id, String action, JSONObject body) {
    put(body, "id", id);
    a.act(action, body, ignored -> a.refresh(true));
  }

  /**
   * Draws the delivered content. A file gets open and save buttons, a link gets an external open
   * button, and any other kind is shown as selectable text with a copy button.
   */
  private void showDelivery(LinearLayout parent, String id, JSONObject payload) {
    JSONArray contents = payload.optJSONArray("items");
    // A payload without an "items" array is treated as a single entry.
    if (contents == null) contents = new JSONArray().put(payload);
    for (int index = 0; index < contents.length(); index++) {
      JSONObject entry = contents.optJSONObject(index);
      if (entry == null) continue;
      if ("file".equals(entry.optString("kind"))) {
        String filename = entry.optString("filename", "Quarivik");
        line(parent, filename, 13, a.muted, true);
        String entryId = entry.optString("id");
        // The download path asks for the raw file and, when the entry has an id, selects that
        // item. Both ids are URI-encoded.
        String deliveryPath = "/api/order-delivery/" + Uri.encode(id) + "?download=1" +
          (entryId.isEmpty() ? "" : "&item=" + Uri.encode(entryId));
        add(parent, "Buka file", true, () -> previewDeliveryFile(deliveryPath, filename));
        add(parent, "Unduh file", false, () -> {
          // Kept in a field before the document picker opens. Its result comes back later under
          // request code DOWNLOAD, after this handler has finished.
          downloadPath = deliveryPath;
          a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .setType(deliveryMime(filename)).addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_TITLE, filename), DOWNLOAD);
        });
      } else if ("link".equals(entry.optString("kind"))) {
        // A single link reads "Buka tautan". With several entries each button is numbered by its
        // position starting at 1.
        add(parent, contents.length() == 1 ? "Buka tautan" : "Buka tautan " + (index + 1), true,
            () -> a.openExternal(entry.optString("content")));
      } else {
        String delivered = entry.optString("content");
        line(parent, delivered, 15, a.ink, false).setTextIsSelectable(true);
        // Copies the delivered text to the system clipboard under a fixed label.
        add(parent, "Salin teks", false, () -> {
          a.getSystemService(ClipboardManager.class)
              .setPrimaryClip(ClipData.newPlainText("Produk digital", delivered));
          a.toast("Teks disalin.");
        });
      }
    }
    // Hides the button that loaded the delivery, now that its content is on screen.
    View loading = parent.findViewWithTag("delivery-loaded");
    if (loading != null) loading.setVisibility(View.GONE);
  }

  /**
   * Picks the MIME type from the file extension, ignoring case. Any name not ending in .pdf or
   * .epub is treated as ZIP.
   */
  static String deliveryMime(String filename) {
    String name = filename.toLowerCase(Locale.ROOT);
    if (name.endsWith(".pdf")) return "application/pdf";
    if (name.endsWith(".epub")) return "application/epub+zip";
    return "application/zip";
  }

    /**
     * Downloads a delivery file into the cache in the background, then opens it in another app
     * through a content URI with a read grant. If no app can open it, a toast points to the save
     * option.
     */
    private void previewDeliveryFile(String path, String name) {
        a.run(() -> {
            File dir = new File(a.getCacheDir(), "delivery");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cache unavailable");
            // Drop previews cached more than an hour ago.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File item : old)
                    if (System.currentTimeMillis() - item.lastModified() > 3_600_000L)
                        item.delete();
            }
            // The extension is the text after the last dot. A name without a dot yields the whole
            // name, which fails the check below.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!extension.matches("pdf|epub|zip"))
                throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Format file tidak didukung.");
            // A unique temp name avoids clashes when the same file is previewed twice within the
            // hour.
            File out = File.createTempFile("produk-", "." + extension, dir);
            // saved flips only after the copy succeeds. The outer finally deletes a partial or
            // failed file.
            boolean saved = false;
            try {
                HttpURLConnection connection = a.api.connection(path);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "File tidak tersedia.");
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(out)) {
                        // The copy stops with an error beyond 100,000,000 bytes.
                        copy(input, output, 100_000_000L);
                    }
                } finally {
                    connection.disconnect();
                }
                saved = true;
                return QuarivikApi.json("file", out.getName());
            } finally {
                if (!saved) out.delete();
            }
        }, result -> {
            // The URI uses the package name plus ".delivery" as authority and the temp file's name
            // under "files/". It must match a provider declared for the cache's delivery folder.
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

    /**
     * Creates (or reuses, as the server decides) a conversation with userId about subject, then
     * opens it and refreshes.
     */
    private void contact(String userId, String subject) {
        a.act("conversation.create", QuarivikApi.json("user_id", userId, "subject", subject), created -> {
            a.open("chat", created.optString("id"));
            a.refresh(true);
        });
    }

    /**
     * Lists conversations, filtered by a search box and sorted by the time of their latest
     * message, newest first.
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
        // draw rebuilds the list from the captured arrays on every keystroke, without fetching
        // again.
        Runnable draw = () -> {
            list.removeAllViews();
            String query = value(search).toLowerCase(Locale.ROOT);
            List<JSONObject> rows = new ArrayList<>();
            for (int index = 0; index < conversations.length(); index++) {
                JSONObject item = conversations.optJSONObject(index);
                if (item != null && (item.optString("other_name") + " " + item.optString("subject")).toLowerCase(Locale.ROOT).contains(query))
                    rows.add(item);
            }
            // Timestamps are compared as strings, which orders ISO-8601 values of one format by
            // time. A conversation with no messages sorts by its own created_at.
            rows.sort(Comparator.comparing((JSONObject item) -> {
                JSONObject last = latest.get(item.optString("id"));
                return last == null ? item.optString("created_at") : last.optString("created_at");
            }).reversed());
            for (JSONObject item : rows) {
                String id = item.optString("id");
                JSONObject last = latest.get(id);
                // A divider is added before every row except the first.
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
                // Only conversations with a message show a time on the right.
                if (last != null) row.addView(a.text(chatTime(last.optString("created_at")), 10, a.muted, false));
                a.clickable(row, () -> a.open("chat", id));
                list.addView(row);
            }
            if (rows.isEmpty()) line(list, query.isEmpty()
                    ? "Belum ada percakapan. Gunakan Tanya penjual untuk mulai chat."
                    : "Percakapan tidak ditemukan.", 14, a.muted, false);
        };
        // The watcher is attached before the first draw.
        watchText(search, draw);
        draw.run();
    }

    /**
     * Shows one conversation as dated bubbles, with a delete menu, a safety note and a composer
     * fixed to a.root below the scrolling body.
     */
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
        // The button is created with an empty action and its real action is attached next. The
        // popup has to anchor on menuButton, which a lambda cannot reference while it is still
        // being initialised.
        FrameLayout menuButton = a.chrome.iconButton(R.drawable.web_more, "Opsi percakapan", 44, () -> {
        });
        // a.clickable presumably takes over as the button's click handler, replacing the empty one
        // from creation.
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
        String day = "";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !conversationId.equals(message.optString("conversation_id"))) continue;
            String created = message.optString("created_at");
            // date() keeps the first ten characters of the timestamp, so messages sharing a
            // calendar date share one header.
            String itemDay = date(created);
            // Day header before the first message of each day.
            if (!itemDay.equals(day)) line(a.body, itemDay, 11, a.muted, false).setGravity(Gravity.CENTER);
            day = itemDay;
            boolean mine = own(message.optString("sender_id"));
            LinearLayout bubble = a.column();
            bubble.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(7));
            bubble.setBackground(a.shape(mine ? a.soft : a.surface, 14, mine ? 0 : a.border));
            TextView text = line(bubble, message.optString("body"), 14, a.ink, false);
            // A bubble is at most 68% of the screen width and never wider than 470dp. At 400dp
            // that gives 272dp.
            text.setMaxWidth(a.dp(Math.min(470, (int) (a.widthDp * .68))));
            TextView stamp = line(bubble, chatTime(created) + (mine ? "  ✓" : ""), 10, a.muted, false);
            stamp.setGravity(Gravity.END);
            // Only the user's own messages get the long-press delete.
            if (mine) {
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
        // day stays empty when no message matched, which is what selects the empty-state text.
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
        // The send handler rejects a blank trimmed message. On success the callback clears the
        // draft and refreshes.
        FrameLayout send = a.chrome.iconButton(R.drawable.web_send, "Kirim pesan", 48, () -> {
            if (value(draft).isEmpty()) {
                a.toast("Isi pesan terlebih dahulu.");
                return;
            }
            a.act("message.send", QuarivikApi.json("id", conversationId, "body", value(draft)), sent -> {
                draft.setText("");
                a.refresh(true);
            });
        });
        // Shrinks the send icon to 23dp inside the 48dp button.
        send.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(a.dp(23), a.dp(23), Gravity.CENTER));
        // ready enables the button and switches its colors whenever the draft goes from empty to
        // non-empty or back.
        Runnable ready = () -> {
            boolean empty = value(draft).isEmpty();
            send.setEnabled(!empty);
            send.setBackground(a.touchBackground(empty ? a.soft : a.action, 24, 0));
            ((ImageView) send.getChildAt(0)).setImageTintList(ColorStateList.valueOf(empty ? a.muted : a.actionInk));
        };
        watchText(draft, ready);
        ready.run();
        composer.addView(send, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        // The composer goes into a.root rather than a.body, so it sits outside the scrolling
        // content.
        a.root.addView(composer);
        // Posting waits until layout is done, so the scroll reaches the real bottom with the
        // newest message.
        a.scroll.post(() -> a.scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View conversationAvatar(JSONObject item) {
        return avatar(QuarivikApi.json("name", item.optString("other_name"), "avatar_url", item.optString("other_avatar")), 40);
    }

    /**
     * Formats an ISO instant as hours and minutes in the Asia/Jakarta zone (UTC+7). For example,
     * 01:30 UTC reads "08.30". An unparseable value gives "".
     */
    private static String chatTime(String value) {
        try {
            return DateTimeFormatter.ofPattern("HH.mm", new Locale("id", "ID")).withZone(ZoneId.of("Asia/Jakarta"))
                    .format(Instant.parse(value));
        } catch (DateTimeException error) {
            return "";
        }
    }

    /**
     * Lists notifications, with "mark all read" when any is unread and a prompt when Android
     * notifications are off. Tapping one marks it read and follows its link.
     */
    private void notices() {
        if (!requireAccount()) return;
        a.title("Notifikasi", "Pesanan, pesan, dan pengumuman Quarivik.");
        JSONArray list = a.items("notifications");
        boolean hasUnread = false;
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item != null && !item.optBoolean("read")) hasUnread = true;
        }
        // The bulk button appears only if at least one entry has read false.
        if (hasUnread)
            add(a.body, "Tandai semua dibaca", false,
                    () -> a.act("notifications.read", new JSONObject(), ignored -> a.refresh(true)));
        // This check runs before the empty test, so the prompt also shows when there are no
        // notifications.
        if (!NotificationJob.canNotify(a))
            add(a.body, "Aktifkan notifikasi Android", false, a::askNotifications);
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
            line(entry, (read ? "" : "Baru · ") + date(item.optString("created_at")), 11, a.muted, false);
            // If the href is not followed (not an in-app path, or an unknown section), the list
            // refreshes so the read state shows.
            a.clickable(entry, () -> a.act("notifications.read", QuarivikApi.json("id", item.optString("id")), ignored -> {
                if (!follow(item.optString("href"))) a.refresh(true);
            }));
        }
    }

    /**
     * Shows balances, the top-up and withdraw buttons allowed by the platform flags, and a
     * three-tab history. Pending top-ups and finished entries get their own actions.
     */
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
        // Each button appears only when the matching platform flag is true. A spacer goes between
        // them only when both are shown.
        if (a.object("platform").optBoolean("deposits_enabled"))
            actions.addView(walletAction("Top up saldo", R.drawable.web_arrowdown, MainActivity.color("#244C3B"), MainActivity.color("#FFFFFF"), MainActivity.color("#FFFFFF"), () -> a.open("topup", "")), new LinearLayout.LayoutParams(0, a.dp(48), 1));
        if (a.object("platform").optBoolean("withdrawals_enabled")) {
            if (actions.getChildCount() > 0) a.chrome.spacer(actions, 10);
            actions.addView(walletAction("Tarik saldo", R.drawable.web_external, MainActivity.color("#FFFFFF"), MainActivity.color("#244C3B"), MainActivity.color("#7C9586"), () -> {
                // minimum withdrawal plus the admin fee
                if (wallet.optLong("available") < 15_000) a.toast("Saldo kurang. Penarikan minimal Rp10.000 dan biaya admin Rp5.000.");
                else a.open("withdraw", "");
            }), new LinearLayout.LayoutParams(0, a.dp(48), 1));
        }
        hero.addView(actions);

        // Held and pending sums come from the same wallet object as the available balance.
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
            // Switching tabs stores the index in walletHistory and redraws, so the tab stays
            // selected after the rebuild.
            tabs.addView(a.button(labels[tab], walletHistory == tab, () -> {
                walletHistory = index;
                a.redrawAtScroll();
            }), new LinearLayout.LayoutParams(0, a.dp(45), 1));
        }
        history.addView(tabs);
        a.gap(history, 8);

        // The tab index picks the collection: 0 payments, 1 withdrawals, 2 ledger.
        String[] sections = {"payments", "withdrawals", "ledger"};
        String section = sections[walletHistory];
        JSONArray entries = a.items(section);
        if (entries.length() == 0) line(history, "Belum ada riwayat.", 13, a.muted, false);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item == null) continue;
            divider(history);
            a.gap(history, 10);
            String id = item.optString("id");
            String status = item.optString("status");
            // Only a pending top-up offers to reopen its QR and to cancel.
            boolean pendingPayment = walletHistory == 0 && "pending".equals(status);
            String detail = walletHistory == 0 ? "Top up QRIS"
                    : walletHistory == 1 ? "Tarik saldo" : item.optString("description");
            // Ledger rows linked to a product become a tappable block that follows product_href.
            if (walletHistory == 2 && !item.isNull("product_href")) {
                LinearLayout linkedLedger = a.column();
                linkedLedger.setBackground(a.touchBackground(a.soft, 10, a.border));
                linkedLedger.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
                quote(linkedLedger, detail, MainActivity.rp(item.optLong("amount")));
                line(linkedLedger, item.optString("product_title") + "  \u2197", 12, a.green, true);
                a.clickable(linkedLedger, () -> follow(item.optString("product_href")));
                history.addView(linkedLedger);
            } else {
                quote(history, detail, MainActivity.rp(item.optLong("amount")));
            }
            String created = item.optString("created_at");
            line(history, date(created) + "  \u00b7  " + chatTime(created) + "  \u00b7  "
                    + (walletHistory == 2 ? "Tercatat" : status(status)), 12, a.muted, false);
            line(history, "ID " + id, 11, a.muted, false).setTextIsSelectable(true);
            if (walletHistory == 1) line(history, item.optString("destination"), 12, a.muted, false);
            // Pending top-ups cannot be hidden. Every other entry can be, except withdrawals still
            // requested or processing.
            if (pendingPayment) {
                add(history, "Buka QRIS", true, () -> a.open("payment", id));
                add(history, "Batalkan top up", false, () -> cancelTopUp(id));
            } else {
                // Hiding is withheld while a withdrawal is still in flight.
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
     * Package-visible entry that draws the wallet screen.
     */
    void showWalletBackground() {
        wallet();
    }

    /**
     * Builds a wallet hero button with the given colors. A null action leaves it not clickable.
     */
    private View walletAction(String label, int icon, int foreground, int background, int border, Runnable action) {
        LinearLayout button = labelIcon(label, icon, foreground, true);
        button.setPadding(a.dp(11), 0, a.dp(8), 0);
        button.setBackground(a.touchBackground(background, 10, border));
        if (action != null) a.clickable(button, action);
        return button;
    }

    /**
     * Builds one small balance tile with icon, amount and note.
     */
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

    /**
     * Draws the shared header of the wallet forms, with a close button that returns to tab 5, and
     * returns the empty column that the caller fills.
     */
    private LinearLayout walletForm(String title, String subtitle) {
        LinearLayout header = a.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = a.column();
        line(text, "DOMPET QUARIVIK", 9, a.muted, true).setLetterSpacing(.13f);
        line(text, title, 25, a.ink, true);
        line(text, subtitle, 13, a.muted, false);
        header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        a.chrome.spacer(header, 8);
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

    /**
     * Only onTextChanged is used, so changed runs once for each edit of the text.
     */
    private void watchText(EditText input, Runnable changed) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { changed.run(); }
            @Override public void afterTextChanged(Editable value) { }
        });
    }

    /**
     * Adds preset amount buttons in rows of three that fill input, and highlights whichever preset
     * equals the typed number.
     */
    private void amountPresets(LinearLayout host, EditText input, long maximum) {
        List<TextView> buttons = new ArrayList<>();
        List<Long> presets = new ArrayList<>();
        // Presets above maximum are left out. With a maximum of 75,000 that keeps 10,000, 25,000
        // and 50,000.
        for (long preset : WALLET_PRESETS) if (preset <= maximum) presets.add(preset);
        // A maximum from 10,000 to below 100,000,000 is added as its own button when not already a
        // preset. Top up passes exactly 100,000,000, so it gets no extra button.
        if (maximum >= 10_000 && maximum < 100_000_000 && !presets.contains(maximum)) presets.add(maximum);
        LinearLayout row = null;
        // Presets stay in insertion order, so the extra maximum button comes last.
        for (int index = 0; index < presets.size(); index++) {
            final long preset = presets.get(index);
            if (index % 3 == 0) {
                row = a.row();
                host.addView(row);
                a.gap(host, 7);
            } else {
                a.chrome.spacer(row, 7);
            }
            // The button equal to a sub-100,000,000 maximum reads "Maksimum". This also applies
            // when the maximum is itself a preset, for example 50,000.
            String label = preset == maximum && maximum < 100_000_000 ? "Maksimum"
                    : MainActivity.rp(preset);
            TextView button = a.button(label, false,
                    () -> input.setText(Long.toString(preset)));
            button.setPadding(a.dp(3), 0, a.dp(3), 0);
            button.setTextSize(12);
            row.addView(button, new LinearLayout.LayoutParams(0, a.dp(45), 1));
            buttons.add(button);
        }
        // A typed number matching no preset leaves all buttons unselected. Unparseable text gives
        // null, which matches none.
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
        watchText(input, sync);
        sync.run();
    }

    /**
     * Adds a label and value row and returns the value view, so callers can update the amount as
     * input changes.
     */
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

    /**
     * Adds the bordered panel that holds quote rows.
     */
    private LinearLayout quotePanel(LinearLayout form) {
        LinearLayout quote = a.column();
        quote.setPadding(a.dp(13), a.dp(8), a.dp(13), a.dp(8));
        quote.setBackground(a.shape(a.bg, 12, a.border));
        form.addView(quote);
        return quote;
    }

    /**
     * Top-up form: amount with presets, a live summary and a button that creates a payment and
     * opens it.
     */
    private void topUp() {
        if (!requireAccount()) return;
        LinearLayout form = walletForm("Top up saldo", "Pilih nominal atau masukkan jumlah lainnya.");
        LinearLayout presets = a.column();
        form.addView(presets);
        // The field starts at 10000, matching the summary's starting value.
        EditText amount = a.input(form, "Nominal top up (Rp)", "10000", InputType.TYPE_CLASS_NUMBER);
        amountPresets(presets, amount, 100_000_000);

        line(form, "Minimal Rp1.000.", 12, a.muted, false);
        a.gap(form, 10);
        LinearLayout quote = quotePanel(form);
        TextView total = quote(quote, "Nominal top up", MainActivity.rp(10_000));
        quote(quote, "Biaya admin", "Rp0");
        // Unparseable input shows "Rp0" in the summary.
        watchText(amount, () -> {
            Long value = number(amount);
            total.setText(value == null ? "Rp0" : MainActivity.rp(value));
        });
        line(form, "Total pembayaran QRIS ditampilkan sebelum kamu membayar.", 12, a.muted, false);
        add(form, "Lanjutkan ke QRIS", true, () -> {
            Long value = number(amount);
            // The accepted range is 1,000 to 100,000,000 inclusive. Anything else marks the field
            // with an error and sends nothing.
            if (value == null || value < 1_000 || value > 100_000_000) {
                amount.setError("Masukkan Rp1.000 sampai Rp100.000.000.");
                return;
            }
            a.act("payment.create", QuarivikApi.json("amount", value), data -> {
                // A reply without an id is treated as top up not being available.
                if (data.optString("id").isEmpty()) a.toast("Top up belum tersedia.");
                else {
                    a.open("payment", data.optString("id"));
                    a.refresh(true);
                }
            });
        });
        add(form, "Batal", false, () -> a.go(5));
    }

    /**
     * Asks before cancelling a top-up, then returns to the wallet tab and refreshes.
     */
    private void cancelTopUp(String id) {
        confirm("Batalkan top up?", "QRIS akan ditutup di Quarivik. Jika sudah membayar, periksa pembayaran terlebih dahulu.",
                () -> a.act("payment.cancel", QuarivikApi.json("id", id), data -> {
                    a.go(5);
                    a.refresh(true);
                }));
    }

    /**
     * Shows one top-up. A pending one gets its QR code, expiry time and check or cancel buttons.
     * Others get a final status and a done button.
     */
    private void payment() {
        if (!requireAccount()) return;
        JSONObject payment = find("payments", a.focus);
        if (payment == null) {
            empty(a.body, "Memuat pembayaran\u2026");
            return;
        }
        String status = payment.optString("status");
        boolean pending = "pending".equals(status);
        LinearLayout form = walletForm("Pembayaran QRIS", status(status));
        line(form, pending ? "Total pembayaran" : "Nominal top up", 13, a.muted, false).setGravity(Gravity.CENTER);
        line(form, MainActivity.rp(payment.optLong("amount")), 28, a.ink, true).setGravity(Gravity.CENTER);
        if (pending) {
            String image = payment.optString("qr_image");
            // Only a PNG data URI is decoded. Any other value shows a text asking to check the
            // payment.
            if (image.startsWith("data:image/png;base64,")) {
                LinearLayout qrFrame = a.column();
                qrFrame.setGravity(Gravity.CENTER);
                qrFrame.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
                qrFrame.setBackground(a.shape(Color.WHITE, 17, a.border));
                // The frame is at most 258dp wide and leaves 78dp of the screen width free. At
                // 320dp that gives 242dp.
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
                // Decoding runs on IMAGES, and PaymentQrTask calls decodePaymentQr with these
                // views.
                IMAGES.execute(new PaymentQrTask(this, image, qr, qrFrame, hint));
            } else {
                line(form, "Kode QRIS belum tersedia. Tekan Periksa pembayaran.", 13, a.muted, false);
            }
        }
        LinearLayout quote = quotePanel(form);
        quote(quote, "Biaya admin", "Rp0");
        quote(quote, "Saldo yang masuk", MainActivity.rp(payment.optLong("amount")));
        if (pending) {
            // The expiry is shown in the device's time zone. A missing or unparseable value leaves
            // the row out without any message.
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
            line(form, "confirmed".equals(status) ? "Saldo sudah ditambahkan ke dompetmu."
                    : "Tagihan sudah tidak aktif.", 13, a.muted, false);
            add(form, "Selesai", true, () -> a.go(5));
        }
    }

    /**
     * The QR decode task of payment(), run on IMAGES through PaymentQrTask.
     */
    void decodePaymentQr(String image, ImageView qr, LinearLayout qrFrame, TextView hint) {
                    // Decodes the base64 part after the first comma. Bad base64 makes
                    // Base64.decode throw IllegalArgumentException, and undecodable bytes give
                    // null. Either way bitmap stays null.
                    Bitmap bitmap = null;
                    try {
                        byte[] png = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                    } catch (IllegalArgumentException ignored) {
                    }
                    Bitmap decoded = bitmap;
                    // The view is touched only on the main thread, and only if the QR view is
                    // still attached and the activity not destroyed. A failed decode hides the
                    // frame and switches the hint to the unavailable text.
                    a.ui.post(() -> {
                        if (!qr.isAttachedToWindow() || a.isDestroyed()) return;
                        if (decoded == null) {
                            qrFrame.setVisibility(View.GONE);
                            hint.setText("Kode QRIS belum tersedia. Tekan Periksa pembayaran.");
                        } else {
                            qr.setImageBitmap(decoded);
                        }
                    });
    }

    /**
     * Withdrawal form: amount with presets, a destination grid, account fields, a live summary,
     * then validation and a confirmation dialog before sending.
     */
    private void withdraw() {
        if (!requireAccount()) return;
        long available = a.object("wallet").optLong("available");
        // 5000 is the admin fee, 10000 the minimum withdrawal
        long maxAmount = available - WITHDRAWAL_FEE;
        // With 60,000 available the maximum is 55,000. Below 15,000 available the maximum drops
        // under 10,000 and the screen returns to the wallet.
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
        // One-element arrays let the lambdas below change the selection and replace the field
        // references.
        final int[] selectedDestination = {-1};
        LinearLayout destinationGrid = a.column();
        form.addView(destinationGrid);
        LinearLayout accountFields = a.column();
        form.addView(accountFields);
        final EditText[] accountNumber = new EditText[1];
        final EditText[] accountName = new EditText[1];
        // The account fields are rebuilt on each destination change, so typed values are cleared.
        // The labels switch to phone and wallet owner for e-wallets.
        Runnable refreshAccountFields = () -> {
            accountFields.removeAllViews();
            accountFields.setVisibility(selectedDestination[0] >= 0 ? View.VISIBLE : View.GONE);
            // destinations from index 8 on are e-wallets
            boolean ewallet = selectedDestination[0] >= 8;
            // The first run, with no destination chosen, still creates hidden fields, so
            // accountNumber[0] and accountName[0] are never null when the submit button runs.
            accountNumber[0] = a.input(accountFields, ewallet ? "Nomor HP terdaftar" : "Nomor rekening", "", InputType.TYPE_CLASS_PHONE);
            accountName[0] = a.input(accountFields, ewallet ? "Nama pemilik dompet" : "Nama pemilik rekening", "", InputType.TYPE_CLASS_TEXT);
        };
        walletDestinations(destinationGrid, selectedDestination, refreshAccountFields);
        refreshAccountFields.run();

        LinearLayout quote = quotePanel(form);
        TextView receive = quote(quote, "Nominal diterima", "Rp0");
        quote(quote, "Biaya admin", MainActivity.rp(WITHDRAWAL_FEE));
        TextView total = quote(quote, "Total dipotong", MainActivity.rp(WITHDRAWAL_FEE));
        watchText(amount, () -> {
            Long value = number(amount);
            // Clamping keeps credit plus the fee within long range. For example, typing 20000
            // shows Rp20.000 received and Rp25.000 deducted.
            long credit = value == null ? 0 : Math.min(value, Long.MAX_VALUE - WITHDRAWAL_FEE);
            receive.setText(MainActivity.rp(credit));
            total.setText(MainActivity.rp(credit + WITHDRAWAL_FEE));
        });
        add(form, "Tinjau penarikan", true, () -> {
            Long value = number(amount);
            // The amount must lie between 10,000 and maxAmount inclusive.
            if (value == null || value < 10000 || value > maxAmount) {
                amount.setError("Masukkan nominal Rp10.000 sampai " + MainActivity.rp(maxAmount) + ".");
                return;
            }
            if (selectedDestination[0] < 0) {
                a.toast("Pilih tujuan penarikan.");
                return;
            }
            String destination = DESTINATIONS[selectedDestination[0]][0];
            String account = value(accountNumber[0]);
            String holder = value(accountName[0]);
            // E-wallets need a phone number starting with 08 or 628 and then 7 to 12 digits, so
            // 081234567 passes. Banks need 6 to 24 digits.
            String accountPattern = selectedDestination[0] >= 8 ? "(?:08|628)[0-9]{7,12}" : "[0-9]{6,24}";
            if (!account.matches(accountPattern)) {
                accountNumber[0].setError("Periksa kembali nomor tujuan.");
                return;
            }
            if (holder.isEmpty()) {
                accountName[0].setError("Nama pemilik wajib diisi.");
                return;
            }
            // The dialog repeats destination, account, holder and the total deducted. Only the
            // positive button sends "withdrawal.create".
            confirm(
                    "Ajukan penarikan " + MainActivity.rp(value) + "?",
                    destination + " \u00b7 " + account + "\n" + holder
                            + "\nTotal dipotong " + MainActivity.rp(value + WITHDRAWAL_FEE),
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

    /**
     * Builds the destination logo grid and keeps the single selection in selected[0], updating
     * borders and calling onChanged on each change.
     */
    private void walletDestinations(
            LinearLayout grid,
            int[] selected,
            Runnable onChanged
    ) {
        ImageView[] logos = new ImageView[DESTINATIONS.length];
        LinearLayout row = null;
        for (int index = 0; index < DESTINATIONS.length; index++) {
            // Headings go before index 0 (banks) and index 8 (e-wallets).
            if (index == 0 || index == 8) {
                line(grid, index == 0 ? "Bank" : "Dompet digital", 12, a.muted, true);
            }
            // Rows hold four logos. Because 8 is a multiple of 4, the e-wallet heading always
            // starts on a fresh row.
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
            // Logos load from the asset "withdrawal-<suffix>.png". If the asset is missing, the
            // wallet drawable is shown.
            localIcon(logo, "withdrawal-" + DESTINATIONS[index][1], R.drawable.web_wallet);
            logo.setBackground(a.touchBackground(Color.WHITE, 11, a.border));
            int destination = index;
            a.clickable(logo, () -> {
                // Tapping the selected logo again does nothing. Otherwise the previous logo's
                // border is reset before the new one is highlighted.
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

    /**
     * Stores the login screen on a.authScreen before showing it.
     */
    private void showAuth(String mode) {
        a.authScreen = new NativeLogin(a, mode);
        a.authScreen.show();
    }

    /**
     * Account hub for signed-in users: identity card with counts, shortcuts to activity screens,
     * and app settings. Guests get the login screen instead.
     */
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
        // The product count covers the user's own products in any status except "deleted".
        JSONArray products = a.items("products");
        int productCount = 0;
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null && own(product.optString("seller_id"))
                    && !"deleted".equals(product.optString("status"))) productCount++;
        }
        LinearLayout stats = a.row();
        stat(stats, "Saldo tersedia", MainActivity.rp(a.object("wallet").optLong("available")),
                () -> a.go(5));
        stat(stats, "Barangmu", productCount + " produk", () -> a.open("my-products", ""));
        stat(stats, "Aktivitasmu", a.items("orders").length() + " transaksi",
                () -> a.open("orders", ""));
        card.addView(stats);
        add(card, "Lihat profil publik", false,
                () -> a.open("profile", user.optString("id")));
        add(card, "Lihat data akun", false, () -> a.open("account-data", ""));

        LinearLayout activityCard = a.card(a.body);
        line(activityCard, "Aktivitas & koleksi", 19, a.ink, true);
        line(activityCard, "Semua kegiatan jual beli dalam satu tempat.", 12, a.muted, false);
        // Two shortcut columns need at least 350dp of width and a font scale no larger than 1.3.
        // Otherwise each shortcut takes a full row.
        boolean twoColumns = a.widthDp >= 350
                && a.getResources().getConfiguration().fontScale <= 1.3f;
        LinearLayout actionRow = twoColumns ? a.row() : a.column();
        activityCard.addView(actionRow);
        shortcut(actionRow, "Transaksi", R.drawable.web_bag, () -> a.open("orders", ""));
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
        line(a.body, text, 8, a.muted, true).setLetterSpacing(0.16f);
    }

    /**
     * Shows the avatar image when avatar_url is set. Otherwise the initials are drawn in a serif
     * font at half the size.
     */
    private View avatar(JSONObject user, int size) {
        if (!user.optString("avatar_url").isEmpty()) {
            return image(user.optString("avatar_url"), size, size);
        }
        // The initials come from the display name when present, else from the full name.
        String name = display(user);
        TextView fallback = a.text(initials(name), size / 2, a.green, false);
        fallback.setTypeface(Typeface.SERIF);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackground(a.shape(a.soft, 17, 0));
        return fallback;
    }

    /**
     * Prefers display_name and falls back to name when it is empty.
     */
    private static String display(JSONObject user) {
        String name = user.optString("display_name");
        return name.isEmpty() ? user.optString("name") : name;
    }

    /**
     * Loads a PNG from the app assets into icon. An IOException, for example a missing asset,
     * shows the fallback resource.
     */
    private void localIcon(ImageView icon, String asset, int fallback) {
        try (InputStream input = a.getAssets().open(asset + ".png")) {
            icon.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException error) {
            icon.setImageResource(fallback);
        }
    }

    /**
     * Adds the display name with its trust badges in one row.
     */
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

    /**
     * Adds up to three trust badges, in the fixed order of keys, for labels found on the given
     * record. prefix selects the field names, for example "seller_" for product rows.
     */
    private void badges(LinearLayout line, JSONObject user, String prefix) {
        String[] keys = {"trusted", "mall", "company"};
        String[] labels = {"Tepercaya", "Mall", "PT / Perusahaan"};
        String[] colors = a.dark
                ? new String[]{"#84C3FF", "#FFC990", "#D4BDFF"}
                : new String[]{"#1975D2", "#984D17", "#6955A9"};
        String[] backgrounds = a.dark
                ? new String[]{"#193A55", "#48321F", "#372D4A"}
                : new String[]{"#E7F2FF", "#FFF0DE", "#EFEAFF"};
        // Without a prefix the labels array is read from "profile_labels".
        JSONArray userLabels = user.optJSONArray(prefix + "profile_labels");
        // With a prefix the array is read from prefix + "labels", for example "seller_labels".
        if (!prefix.isEmpty()) userLabels = user.optJSONArray(prefix + "labels");
        // The single-string field is used only when no labels array is present.
        String legacy = user.optString(prefix + (prefix.isEmpty() ? "profile_label" : "label"));
        for (int index = 0; index < keys.length; index++) {
            boolean visible = false;
            // A badge shows if its key appears anywhere in the array. Duplicates have no extra
            // effect.
            if (userLabels != null) {
                for (int i = 0; i < userLabels.length(); i++) {
                    visible |= keys[index].equals(userLabels.optString(i));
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

    /**
     * Adds an equal-width stat cell. A null action leaves it not clickable.
     */
    private void stat(LinearLayout row, String label, String value, Runnable action) {
        LinearLayout item = a.column();
        item.setPadding(a.dp(2), a.dp(6), a.dp(4), a.dp(5));
        line(item, label, 10, a.muted, false);
        line(item, value, 13, a.green, true);
        if (action != null) a.clickable(item, action);
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * Builds one shortcut row with icon, label and arrow.
     */
    private void shortcut(LinearLayout parent, String label, int drawable, Runnable action) {
        LinearLayout row = a.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10), 0, a.dp(12), 0);
        row.setBackground(a.touchBackground(a.surface, 10, a.border));
        FrameLayout icon = new FrameLayout(a);
        icon.setBackground(a.shape(a.soft, 9, 0));
        icon.addView(
                a.chrome.icon(drawable, a.green, 17),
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
        // Inside a horizontal row the shortcut shares the width. Inside a column it takes the full
        // width.
        LinearLayout.LayoutParams layout = parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        row.setMinimumHeight(a.dp(62));
        layout.topMargin = a.dp(6);
        parent.addView(row, layout);
        a.clickable(row, action);
    }

    /**
     * Shows the signed-in user's profile and personal fields as read-only, selectable text.
     */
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

    /**
     * An explicit JSON null for the field counts as empty.
     */
    private String fieldValue(JSONObject data, String field) {
        return data.isNull(field) ? "" : data.optString(field);
    }

    /**
     * Adds a label and value pair. An empty value reads "Belum diisi".
     */
    private void accountField(LinearLayout parent, JSONObject data, String field, String label) {
        a.gap(parent, 10);
        line(parent, label, 12, a.muted, false);
        String value = fieldValue(data, field);
        line(parent, value.isEmpty() ? "Belum diisi" : value, 15, a.ink, false)
                .setTextIsSelectable(true);
    }

    /**
     * Edit form prefilled from the user. Saving sends all six fields trimmed and returns to the
     * account data screen.
     */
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
        // Every field is sent, including unchanged ones.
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

    /**
     * Public profile of a.focus with stats and that person's active products.
     */
    private void profile() {
        JSONObject profile = find("people", a.focus);
        // The user's own profile may be missing from "people", so it falls back to a.user().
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
        stat(stats, "Pengikut", profile.optString("followers", "0"), null);
        stat(stats, "Produk", profile.optString("published_count", "0"), null);
        stat(stats, "Terjual", profile.optString("sold_count", "0"), null);
        card.addView(stats);
        List<JSONObject> products = new ArrayList<>();
        JSONArray source = a.items("products");
        // Lists products whose seller_id equals a.focus and whose status is "active".
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && a.focus.equals(item.optString("seller_id"))
                    && "active".equals(item.optString("status"))) products.add(item);
        }
        section(a.body, "Produk", "", null);
        drawProducts(a.body, products, 100, false);
    }

    /**
     * Lists favorited products in the order of the favorites array.
     */
    private void savedProducts() {
        if (!requireAccount()) return;
        a.title("Disimpan", "Produk favoritmu dalam satu tempat.");
        List<JSONObject> products = new ArrayList<>();
        JSONArray ids = a.items("favorites");
        // Ids not found in the loaded products, or in the area results, are skipped.
        for (int index = 0; index < ids.length(); index++) {
            JSONObject product = find("products", ids.optString(index));
            if (product != null) products.add(product);
        }
        drawProducts(a.body, products, 100, false);
    }

    /**
     * Lists the user's offers (offers true) or requests (false). Only records the user owns count,
     * and an empty result shows its own message.
     */
    private void accountCollection(boolean offers) {
        if (!requireAccount()) return;
        a.title(offers ? "Kesempatan yang kamu ikuti." : "Yang sedang kamu cari.",
                offers ? "Penawaran yang sudah kamu kirim." : "Kelola permintaan barang dan jasa.");
        JSONArray source = a.items(offers ? "offers" : "requests");
        int count = 0;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject record = source.optJSONObject(index);
            // Offers are owned through seller_id, requests through buyer_id.
            if (record == null || !own(record.optString(offers ? "seller_id" : "buyer_id"))) continue;
            count += 1;
            String targetId = record.optString(offers ? "request_id" : "id");
            // An offer shows its request's title. When the request is not loaded, the card reads
            // "Penawaran" and is not clickable.
            JSONObject linked = offers ? find("requests", targetId) : record;
            LinearLayout card = a.card(a.body);
            line(card, linked == null ? "Penawaran" : linked.optString("title"), 16, a.ink, true);
            line(card, MainActivity.rp(record.optLong(offers ? "amount" : "budget")) + " · " + status(record.optString("status")),
                    13, a.muted, false);
            // Both kinds open the request screen: an offer opens its linked request, a request
            // opens itself.
            if (linked != null) a.clickable(card, () -> a.open("request", targetId));
        }
        if (count == 0) empty(a.body, offers ? "Belum ada penawaran." : "Belum ada permintaan.");
    }

    /**
     * Seller's own products with counts and per-product actions. Auctions can only be viewed or
     * deleted, while direct sales can also be edited and archived.
     */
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
            // Deleted products are skipped both from the list and from the counts.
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
            // Auctions get no edit button, since the sell form offers auction mode only when
            // creating.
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

    /**
     * Opens the sell form without preloaded digital inventory.
     */
    private void sell(final JSONObject current) {
        sell(current, null);
    }

    /**
     * Edit entry for a product. Non-digital products open the form at once. Digital products first
     * load their inventory and show a manual load button.
     */
    private void editProduct() {
        JSONObject product = find("products", a.focus);
        if (product == null) {
            empty(a.body, "Produk tidak ditemukan.");
            return;
        }
        if (!"digital".equals(product.optString("product_type"))) {
            sell(product);
            return;
        }
        // Digital products open the form only once their stock has been loaded.
        a.title("Edit produk", product.optString("title"));
        add(a.body, "Muat stok digital", false, () -> loadDigitalStock(product));
        // Loads at once when online. Offline, the button can retry later.
        if (a.networkAvailable()) loadDigitalStock(product);
    }

    /**
     * Fetches the product's digital inventory and replaces the screen with the filled form.
     */
    private void loadDigitalStock(final JSONObject product) {
        final String id = product.optString("id");
        a.run(() -> a.api.get("/api/digital-inventory/" + Uri.encode(id)), inventoryResult -> {
            // The result is dropped if the user has moved to another screen or product while it
            // loaded.
            if ("edit".equals(a.route) && id.equals(a.focus)) {
                a.body.removeAllViews();
                sell(product, inventoryResult);
            }
        });
    }

    /**
     * Builds the create or edit form in four cards. The hidden state (type, mode, stock form)
     * lives in one-element arrays shared by the tile callbacks, refreshDraft and the submit
     * action.
     */
    private void sell(final JSONObject current, final JSONObject digitalInventory) {
        if (!requireAccount()) return;
        final boolean editing = current != null;
        a.title(editing ? "Edit produk" : "Barangmu, cerita baru.",
                editing ? current.optString("title") : "Pilih jual langsung atau lelang. Satu barang, banyak kemungkinan.");

        final String[] productTypes = {"physical", "digital", "service"};
        // Editing starts from the product's type. An unknown type falls back to index 0, physical.
        final int[] selectedType = {editing ? index(productTypes, current.optString("product_type")) : 0};
        // Editing always uses direct sale. A new form starts in auction mode only when opened
        // through the "sell-auction" route.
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

        // A photo picked for an earlier form is dropped, so a new form never sends a stale image.
        productPhoto = null;
        LinearLayout uploadPanel = a.column();
        uploadPanel.setPadding(a.dp(12), a.dp(11), a.dp(12), a.dp(9));
        uploadPanel.setBackground(a.shape(a.bg, 10, a.control));
        // The photo picker is only part of the create form.
        if (!editing) {
            itemCard.addView(uploadPanel);
            uploadPanel.addView(labelIcon("Foto produk", R.drawable.web_image, a.green, true));
        }
        // The picked document comes back to the activity under request code SELL_PHOTO. Editing
        // shows no picker because the photo is only sent on create.
        chosenPhoto = editing ? null : add(uploadPanel, "Pilih foto", false,
                () -> a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("image/*")
                                .addCategory(Intent.CATEGORY_OPENABLE),
                        SELL_PHOTO));
        if (!editing) line(uploadPanel, "JPG, PNG, atau WebP · maksimal 2 MB", 11, a.muted, false);

        LinearLayout priceCard = a.card(a.body);
        numberedHeading(priceCard, "03", "Tentukan harga & penyerahan", "Tentukan harga yang sesuai dan lokasi penyerahan.");
        // With a discount, the main field shows original_price and the discount field shows the
        // current price. Without one, the main field shows price.
        EditText priceField = a.input(priceCard, "Harga jual (Rp)", editing
                ? current.isNull("original_price") ? current.optString("price") : current.optString("original_price")
                : "", InputType.TYPE_CLASS_NUMBER);
        LinearLayout discountBlock = a.column();
        priceCard.addView(discountBlock);
        // The discount field stays empty unless the product has an original_price.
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
        // A new area dialog is created and stored in a.searchAreaDialog on each tap. The detected
        // city is written into the field.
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
        // One-element holder so refreshDraft can read the form that is created after it.
        final DigitalStockForm[] stockForm = new DigitalStockForm[1];

        // Shows only the blocks that fit the chosen product type and sale mode.
        final Runnable refreshDraft = () -> {
            // Recomputes visibility and enabled states from the current type and mode. It runs
            // after every tile choice and is also handed to the stock form.
            String productType = productTypes[selectedType[0]];
            boolean service = "service".equals(productType);
            // Services cannot be auctioned, so choosing one forces direct sale.
            if (service) selectedMode[0] = 0;
            boolean auction = !editing && !service && selectedMode[0] == 1;

            saleModeOptions.setVisibility(editing || service ? View.GONE : View.VISIBLE);
            auctionBlock.setVisibility(auction ? View.VISIBLE : View.GONE);
            handoverBlock.setVisibility("physical".equals(productType) ? View.VISIBLE : View.GONE);
            locationBlock.setVisibility("digital".equals(productType) ? View.GONE : View.VISIBLE);
            conditionBlock.setVisibility("service".equals(productType) ? View.GONE : View.VISIBLE);
            discountBlock.setVisibility(auction ? View.GONE : View.VISIBLE);
            digitalCard.setVisibility("digital".equals(productType) ? View.VISIBLE : View.GONE);
            // The null check covers any run before stockForm[0] is assigned.
            if (stockForm[0] != null) {
                stockForm[0].setAuction(auction);
                if ("digital".equals(productType) && stockForm[0].individual()) {
                    stockField.setText(String.valueOf(stockForm[0].quantity()));
                }
            }
            // Stock is locked for auctions, which send a fixed stock of 1, and for digital
            // individual stock, where the stock form supplies the quantity.
            stockField.setEnabled(!auction && !("digital".equals(productType) && stockForm[0] != null && stockForm[0].individual()));
        };

        // An empty inventory object is passed for new products and for non-digital edits.
        stockForm[0] = new DigitalStockForm(a, digitalCard, digitalInventory == null ? new JSONObject() : digitalInventory, false, refreshDraft);
        activeStockForm = stockForm[0];

        // An anonymous Runnable is used so the tile callbacks can call run() again. This rebuilds
        // both tile rows with the new selection and then applies refreshDraft.
        new Runnable() {
            @Override
            public void run() {
                formChoose(typeTiles, new String[]{"Produk fisik", "Produk digital", "Jasa"},
                        new int[]{R.drawable.web_package, R.drawable.web_monitor, R.drawable.web_wrench},
                        selectedType[0], choice -> {
                            // While editing, the type tiles are shown but a tap does not change
                            // the type.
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
        // SellSubmitAction passes all the form's views and state holders to submitProduct.
        add(submitCard, submitLabel, true, new SellSubmitAction(this, priceField, stockField, nameField,
                editing, productTypes, selectedType, cityField, handoverSpinner, descriptionField, conditionSpinner, handoverValues,
                bidStepField, durationSpinner, discountField, current, stockForm, selectedMode));
        // Cancel returns to the account tab when editing and to home when creating.
        add(submitCard, "Batal", false, () -> a.go(editing ? 6 : 0));
    }

    /**
     * The submit action of the sell form, run through SellSubmitAction.
     */
    void submitProduct(EditText priceField, EditText stockField, EditText nameField,
            boolean editing, String[] productTypes, int[] selectedType, EditText cityField, Spinner handoverSpinner,
            EditText descriptionField, Spinner conditionSpinner, String[] handoverValues, EditText bidStepField,
            Spinner durationSpinner, EditText discountField, JSONObject current, DigitalStockForm[] stockForm,
            int[] selectedMode) {
            // Validates, builds the product JSON and sends it in the background. The photo is read
            // and digital files are uploaded there first.
            Long price = number(priceField), stock = number(stockField);
            // The name needs at least four characters and the price at least 1. Stock must be at
            // least 1 when creating and at least 0 when editing. Non-digital products need a city
            // of at least two characters.
            if (value(nameField).length() < 4 || price == null || price < 1 || stock == null || stock < (editing ? 0 : 1)
                    || (!"digital".equals(productTypes[selectedType[0]]) && value(cityField).length() < 2)) {
                a.toast("Periksa nama, harga, stok, dan kota.");
                return;
            }
            String type = productTypes[selectedType[0]];
            // Auction mode applies only to new products that are not services. This repeats the
            // rule in refreshDraft.
            final boolean auction = !editing && selectedMode[0] == 1 && !type.equals("service");
            // A physical auction must pick courier or COD. "Both" (position 2) is rejected.
            if (auction && type.equals("physical") && handoverSpinner.getSelectedItemPosition() == 2) {
                a.toast("Untuk lelang, pilih kurir atau COD.");
                return;
            }
            // Auctions send a stock of 1. The condition and handover are sent from the spinners
            // even when their blocks are hidden.
            JSONObject product = QuarivikApi.json("kind", auction ? "auction" : "direct", "product_type", type,
                    "title", value(nameField), "description", value(descriptionField), "price", price,
                    "stock", auction ? 1L : stock, "city", value(cityField), "condition", conditionSpinner.getSelectedItem().toString(),
                    "handover", handoverValues[handoverSpinner.getSelectedItemPosition()]);
            if (auction) {
                Long bidStep = number(bidStepField);
                if (bidStep == null || bidStep < 1) { a.toast("Masukkan kenaikan tawaran minimum."); return; }
                int[] days = {1, 3, 7};
                put(product, "step", bidStep);
                // The end time is now plus 1, 3 or 7 days, following the duration spinner's
                // position, as an ISO instant.
                put(product, "ends_at", Instant.now().plus(days[durationSpinner.getSelectedItemPosition()], ChronoUnit.DAYS).toString());
            }
            // Direct sales send the discount field's raw trimmed text, which may be empty.
            if (!auction) put(product, "sale_price", value(discountField));
            // Services have their condition overwritten with "Baru", whatever the hidden spinner
            // shows.
            if ("service".equals(type)) put(product, "condition", "Baru");
            if (editing) put(product, "id", current.optString("id"));
            // Photo and plan are captured before a.run, so the background work uses the values
            // from the moment of the tap.
            final Uri photo = productPhoto;
            final DigitalStockForm.Plan digitalPlan = "digital".equals(type) ? stockForm[0].plan(editing) : null;
            // Reading the photo and uploading files happen inside the background call, so errors
            // from them end the submit before the product action is sent.
            a.run(() -> {
                if (!editing && photo != null) put(product, "image", readPhoto(photo));
                if (digitalPlan != null) {
                    // Each stock file in the plan is uploaded through upload(), which returns the
                    // server id that is put into the inventory.
                    JSONObject inventory = digitalPlan.encode(this::upload);
                    if (inventory != null) put(product, "digital_inventory", inventory);
                }
                return a.api.action(editing ? "product.update" : "product.create", product); }, result -> {
                a.open("my-products", "");
                if (!editing) a.toast("Produk berhasil diterbitkan.");
                a.refresh(true);
            });
    }

    /**
     * Adds a numbered badge with a title and description, used as the header of each sell card.
     */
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
     * Rebuilds a row of option tiles with one marked active. Taps report the tile's index to
     * choose.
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

	/**
	 * Requests screen: intro cards, a 2-by-2 category grid, city and sort pickers, and a results
	 * list filtered live by the search text.
	 */
	private void requests() {
add(a.body, "Cari produk", false,
	() -> a.searchProducts(""));
		var hero = a.card(a.body);
		hero.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(16));
		var eyebrow = line(hero, "CARI & TITIP", 9, a.muted, true);
		eyebrow.setLetterSpacing(0.15f);
		line(hero, "Dicari seseorang.\nMungkin kamu punya.", 31, a.ink, false)
.setTypeface(Typeface.SERIF);
line(hero, "Tawarkan barang, produk digital, atau jasa yang sedang dibutuhkan pembeli.",
	13, a.muted, false);
		add(hero, "+  Buat permintaan", true, () -> {
if (a.user() == null) a.showLogin();
else a.open("new-request", "");
});
		var steps = a.card(a.body);
		steps.setBackground(
	a.shape(a.soft, 13, a.border));
		line(steps, "Mulai dari kebutuhan.", 16, a.ink, true);
line(steps, "1    Pembeli menjelaskan kebutuhan dan anggarannya.", 12, a.muted, false);
line(steps, "2    Penjual mengirim penawaran yang sesuai.", 12, a.muted, false);
line(steps, "3    Pembeli memilih, transaksi pun dimulai.", 12, a.muted, false);
a.gap(steps, 6);
line(steps, "Anggaran ditahan saat permintaan dibuat.", 11, a.green, true);

var listCard = a.card(a.body);
		line(listCard, "Permintaan terbuka", 19, a.ink, true);
		line(listCard, "Pilih kategori yang bisa kamu tawarkan.", 12, a.muted, false);
		// The search box starts from requestQuery, so the text survives redraws.
		var search = a.input(listCard, "Cari permintaan", requestQuery,
			InputType.TYPE_CLASS_TEXT);
		search.setHint("Cari kebutuhan…");
		search.setSingleLine(true);
		a.gap(listCard, 10);
		var categories = new String[]{ "physical", "digital", "service", "other" };
		var labels = new String[]{ "Produk fisik", "Produk digital", "Jasa", "Lainnya" };
		var categoryIcons = new int[]{
			R.drawable.web_package, R.drawable.web_monitor,
			R.drawable.web_wrench, R.drawable.web_grid
		};
		// Two passes of two tiles each give the 2-by-2 category grid.
		for (int row = 0; row < 4; row += 2) {
			var choices = a.row();
			for (int i = row; i < row + 2; i++) {
				var category = categories[i];
				var selected = category.equals(requestCategory);
				var choice = a.chrome.iconLabel(categoryIcons[i], labels[i],
					selected ? a.actionInk : a.ink,
					13, selected, false);
				choice.setBackground(a.touchBackground(
					selected ? a.action : a.surface,
					11,
					selected ? a.action : a.border));
				choice.setSelected(selected);
				a.clickable(choice, () -> {
					requestCategory = category;
					a.redrawAtScroll();
				});
				if (i > row) a.chrome.spacer(choices, 8);
				choices.addView(choice, new LinearLayout.LayoutParams(
					0, a.dp(63), 1));
			}
			listCard.addView(choices);
			a.gap(listCard, 8);
		}
		var sortLabels = new String[]{ "Terbaru", "Segera berakhir", "Anggaran terbesar" };
		var controls = a.row();
		controls.addView(outlineControl(a.searchCities.label(a.searchArea),
	R.drawable.web_pin, this::chooseCity),
	new LinearLayout.LayoutParams(0, a.dp(46), 1));
		a.chrome.spacer(controls, 8);
		controls.addView(outlineControl(sortLabels[requestSort],
	R.drawable.web_sort,
			() -> new AlertDialog.Builder(a.controlsContext())
				.setTitle("Urutkan permintaan")
				.setSingleChoiceItems(sortLabels, requestSort, (dialog, which) -> {
					requestSort = which;
					dialog.dismiss();
					a.redrawAtScroll();
				}).show()
		), new LinearLayout.LayoutParams(0, a.dp(46), 1));
		listCard.addView(controls);
		var count = line(a.body, "", 12, a.muted, false);
		var list = a.column();
		a.body.addView(list);
		// Each keystroke saves the text to requestQuery, rebuilds the list and updates the count
		// line.
		Runnable refresh = () -> {
			requestQuery = value(search);
			int total = requestResults(list);
			// index() returns 0 for an unknown category, so the label falls back to "Produk
			// fisik".
			count.setText(total + " permintaan · " + labels[index(categories, requestCategory)]);
		};
		watchText(search, refresh);
		refresh.run();
	}
	/**
	 * Refills list with open requests matching category, city and text, sorted by requestSort, and
	 * returns how many matched.
	 */
	private int requestResults(LinearLayout list) {
		list.removeAllViews();
		var query = requestQuery.toLowerCase(Locale.ROOT).trim();
		var source = a.searchItems("requests");
		var rows = new ArrayList<JSONObject>();
		for (int i = 0; i < source.length(); i++) {
			var item = source.optJSONObject(i);
			if (item == null || !"open".equals(item.optString("status"))) continue;
			// A request without product_type counts as "physical".
			if (!requestCategory.isEmpty() && !requestCategory.equals(
				item.optString("product_type", "physical"))) continue;
			if (!matchesCity(item.optString("buyer_city"))) continue;
			var text = (item.optString("title") + " " + item.optString("description")
				+ " " + item.optString("buyer_city")).toLowerCase(Locale.ROOT);
			if (text.contains(query)) rows.add(item);
		}
		// Timestamps are compared as ISO strings: newest created first for mode 0, earliest end
		// first for mode 1. Mode 2 sorts by budget, largest first.
		if (requestSort == 0)
			rows.sort(Comparator.comparing(
				(JSONObject item) -> item.optString("created_at")).reversed());
		if (requestSort == 1)
			rows.sort(Comparator.comparing(item -> item.optString("ends_at")));
		if (requestSort == 2)
			rows.sort(Comparator.comparingLong(
				(JSONObject item) -> item.optLong("budget")).reversed());
		for (var item : rows) {
			var card = a.card(list);
			var type = item.optString("product_type");
			line(card, ("other".equals(type) ? "Lainnya" : label(type))
			+ "  ·  " + status(item.optString("status")), 11, a.muted, false);
			line(card, item.optString("title"), 16, a.ink, true);
			var description = line(card, item.optString("description"), 12, a.muted, false);
			description.setMaxLines(2);
			description.setEllipsize(TextUtils.TruncateAt.END);
			quote(quotePanel(card), "Anggaran maksimal",
				MainActivity.rp(item.optLong("budget")));
			line(card, item.optString("buyer_city") + "  ·  " + item.optInt("offer_count")
				+ " penawaran", 11, a.muted, false);
			line(card, "Sampai " + date(item.optString("ends_at")), 11, a.muted, false);
			var buyer = a.row();
			buyer.setGravity(Gravity.CENTER_VERTICAL);
			buyer.addView(a.text(item.optString("buyer_name"), 13, a.ink, true),
	new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
badges(buyer, item, "buyer_");
card.addView(buyer);
			add(card, own(item.optString("buyer_id")) ? "Kelola" : "Lihat kebutuhan", false,
				() -> a.open("request", item.optString("id")));
			a.clickable(card, () -> a.open("request", item.optString("id")));
		}
		// The reset button clears query, category, sort and area. Only setSearchArea can cause a
		// redraw here, since the fields are not redrawn directly.
		if (rows.isEmpty()) {
empty(list, "Belum ada kebutuhan yang cocok.");
// Sets the three filters back to their defaults and clears the search area.
add(list, "Reset pencarian", false, () -> {
	requestQuery = "";
	requestCategory = "physical";
	requestSort = 0;
	a.setSearchArea(null);
});
}
		return rows.size();
	}
	/**
	 * Form for a new buyer request. It is sent with an end time seven days from now.
	 */
	private void requestForm() {
		if (!requireAccount()) return;
		a.title("Ceritakan kebutuhanmu.",
			"Sebutkan yang kamu butuhkan, tentukan anggaran yang nyaman.");
		var form = a.card(a.body);
		var title = a.input(form, "Judul kebutuhan", "", InputType.TYPE_CLASS_TEXT);
		var detail = a.input(form, "Detail kebutuhan", "",
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		var budget = a.input(form, "Anggaran rupiah", "",
			InputType.TYPE_CLASS_NUMBER);
		var category = select(form, "Kategori", new String[]{
			"Produk fisik", "Produk digital", "Jasa", "Lainnya"
		}, 0);
add(a.body, "Buat permintaan", true, () -> {
	var amount = number(budget);
	// The budget must be at least 1 and the title at least four characters after trimming.
	if (amount == null || amount < 1 || value(title).length() < 4) {
		a.toast("Lengkapi judul dan anggaran.");
		return;
	}
	var categories = new String[]{ "physical", "digital", "service", "other" };
	// Spinner positions map to "physical", "digital", "service" and "other" in the order shown.
	a.act("request.create", QuarivikApi.json(
		"title", value(title), "description", value(detail), "budget", amount,
		"product_type", categories[category.getSelectedItemPosition()],
		"ends_at", Instant.now().plus(7, ChronoUnit.DAYS).toString()
	), result -> {
		a.open("request", result.optString("id"));
		a.refresh(true);
	});
});
}
	/**
	 * Shows one request. The owner can delete it and accept submitted offers, and others can send
	 * an offer.
	 */
	private void request() {
		var request = find("requests", a.focus);
		if (request == null) { empty(a.body, "Permintaan tidak tersedia."); return; }
		var id = request.optString("id");
		var owner = own(request.optString("buyer_id"));
		a.title(request.optString("title"),
			request.optString("buyer_name") + " · " + status(request.optString("status")));
		var card = a.card(a.body);
		line(card, "Anggaran " + MainActivity.rp(request.optLong("budget")),
			19, a.green, true);
		line(card, request.optString("description"), 14, a.ink, false);
		// Closed requests stop after the budget and description, so no actions and no offers are
		// listed.
		if (!"open".equals(request.optString("status"))) return;
		if (owner) {
add(a.body, "Hapus permintaan", false, () -> confirm(
	"Hapus permintaan?", "Dana anggaran yang ditahan akan dikembalikan.",
	() -> a.act("request.delete", QuarivikApi.json("id", id), ignored -> {
		a.open("requests", "");
		a.refresh(true);
	})));
		} else {
			// The offer dialog validates when "Lanjutkan" is pressed. A standard dialog button
			// closes the dialog even when the toast reports bad input.
			add(a.body, "Ajukan penawaran", true, () -> {
				if (a.user() == null) { a.showLogin(); return; }
				var panel = dialogForm();
				var amount = a.input(panel, "Harga total", "",
					InputType.TYPE_CLASS_NUMBER);
				var description = a.input(panel, "Detail penawaran", "",
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				var days = a.input(panel, "Perkiraan hari", "3",
					InputType.TYPE_CLASS_NUMBER);
				dialog("Ajukan penawaran", panel, () -> {
					// The offer needs a total, at least one day and a description of at least ten
					// characters.
					var total = number(amount);
					var turnaround = number(days);
					if (total == null || turnaround == null || turnaround < 1
						|| value(description).length() < 10) {
						a.toast("Lengkapi harga, waktu, dan detail penawaran.");
						return;
					}
					a.act("offer.create", QuarivikApi.json(
						"id", id, "amount", total, "days", turnaround,
						"description", value(description)
					), ignored -> a.refresh(true));
				});
			});
		}
		var offers = a.items("offers");
		for (int i = 0; i < offers.length(); i++) {
			var offer = offers.optJSONObject(i);
			if (offer == null || !id.equals(offer.optString("request_id"))) continue;
			var offerCard = a.card(a.body);
			line(offerCard, offer.optString("seller_name") + " · "
				+ MainActivity.rp(offer.optLong("amount")), 15, a.ink, true);
			line(offerCard, offer.optString("description"), 14, a.muted, false);
			// Only the owner sees accept buttons, and only on offers still "submitted". The
			// result's href is followed afterwards.
			if (owner && "submitted".equals(offer.optString("status")))
add(offerCard, "Terima penawaran", true, () -> confirm(
	"Terima penawaran?", "Anggaran disesuaikan dengan nilai penawaran.",
	() -> a.act("offer.accept", QuarivikApi.json(
		"id", offer.optString("id")
	), result -> {
		follow(result.optString("href"));
		a.refresh(true);
	})));
		}
	}
	/**
	 * Reads the file's display name from the content resolver. A missing cursor or empty result
	 * gives "".
	 */
	private String filename(Uri uri) {
		try (var cursor = a.getContentResolver().query(
			uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null
		)) { return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : ""; }
	}
	/**
	 * Reads a picked image of at most 2 MiB and returns it as a base64 data URI with its MIME
	 * type.
	 */
	private String readPhoto(Uri uri) throws Exception {
		try (var input = a.getContentResolver().openInputStream(uri)) {
		byte[] bytes;
		// Any IOException from the bounded read is reported as the 2 MB limit.
		try { bytes = QuarivikApi.read(input, 2 * 1024 * 1024); }
		catch (IOException ignored) {
			throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "Foto maksimal 2 MB.");
		}
			// The type comes from the content resolver, not the file name. Only JPEG, PNG and WebP
			// pass.
			var type = a.getContentResolver().getType(uri);
		if (type == null || !type.matches("image/(jpeg|png|webp)"))
			throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Pilih foto JPEG, PNG, atau WebP.");
			// NO_WRAP keeps the base64 on one line, for example "data:image/png;base64,..." with
			// no breaks.
			return "data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
	}
	/**
	 * Streams one picked stock file to the upload endpoint and returns the id from the reply.
	 * Other files and bad replies throw ApiError.
	 */
	private String upload(Uri uri) throws Exception {
		if (uri == null) throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Pilih file digital terlebih dahulu.");
		var name = filename(uri);
		// Only names ending in .pdf, .epub or .zip, ignoring case, are accepted, and they need at
		// least one character before the dot.
		if (!name.toLowerCase(Locale.ROOT).matches(".+\\.(pdf|epub|zip)"))
			throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Gunakan file PDF, EPUB, atau ZIP.");
		var connection = a.api.connection("/api/digital-upload");
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Origin", "https://shop.example");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("X-File-Name", Uri.encode(name));
			// Chunked streaming in 64 KiB parts sends the file without buffering it whole or
			// knowing its length.
			connection.setChunkedStreamingMode(65536);
			connection.setDoOutput(true);
			try (var input = a.getContentResolver().openInputStream(uri);
				var output = connection.getOutputStream()) { copy(input, output, 100_000_000L); }
			// Error replies are read from the error stream. Either way at most 16000 bytes are
			// parsed as JSON.
			var code = connection.getResponseCode();
			try (var input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				var response = new JSONObject(new String(
					QuarivikApi.read(input, 16000), StandardCharsets.UTF_8));
				// Only 201 Created counts as success. Any other code throws with the server's
				// "error" text or a default message.
				if (code != HttpURLConnection.HTTP_CREATED) throw new QuarivikApi.ApiError(code,
					response.optString("error", "Unggahan tidak berhasil."));
				return response.getString("id");
			}
		} finally { connection.disconnect(); }
	}
	/**
	 * SELL_FILE passes the file to the open stock form, SELL_PHOTO stores the product photo, and
	 * DOWNLOAD saves a pending download to the chosen location.
	 */
	void fileResult(int requestCode, Uri uri) {
    // A SELL_FILE pick is ignored when no stock form has been built.
    if (requestCode == SELL_FILE && activeStockForm != null)
        activeStockForm.selectedFile(uri, filename(uri));
    else if (requestCode == SELL_PHOTO) {
        productPhoto = uri;
        if (chosenPhoto != null) chosenPhoto.setText(filename(uri));
    } else if (requestCode == DOWNLOAD && downloadPath != null) {
        // The path is copied and the field cleared before the background copy starts.
        var path = downloadPath;
        downloadPath = null;
        // Writes the download into the chosen document in the background and shows a toast when
        // done.
        a.run(() -> {
            var connection = a.api.connection(
                path);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "File tidak tersedia.");
	// The same 100,000,000-byte limit as previews applies to saved files.
	try (var input = connection.getInputStream();
		var output = a.getContentResolver()
			.openOutputStream(uri)) {
		copy(input, output, 100_000_000L);
	}
	return new JSONObject();
            } finally { connection.disconnect(); }
        }, ignored -> a.toast("File tersimpan."));
    }
}

    // Cached image loading, routing of in-app links, and helpers for rows, forms and dialogs.
    private interface Select { void apply(JSONObject item); }
    /**
     * Maps one JSON record to display text for renderRows.
     */
    private interface Format { String apply(JSONObject item); }
    /**
     * Receives an amount confirmed in promptMoney.
     */
    private interface Money { void apply(long amount); }


    /**
     * Copies in 64 KiB chunks and fails once the running total passes max, before writing the
     * chunk that crossed it. A null stream fails at once.
     */
    private static void copy(InputStream in, OutputStream out, long max) throws Exception {
        if (in == null || out == null) throw new IOException("File tidak tersedia.");
        byte[] buffer = new byte[65536]; long size = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            // With max 100,000,000, the chunk that takes the total past it is not written and an
            // error is thrown.
            if ((size += read) > max) throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, "Berkas digital maksimal 100 MB.");
            out.write(buffer, 0, read);
        }
    }

    /**
     * Package-visible shortcut for rounded images with the app logo as placeholder.
     */
    ImageView image(String url, int width, int height) { return image(url, width, height, false); }

    /**
     * Returns an ImageView at once and fills it later from the cache or from a background load.
     * With edgeToEdge the corners are not rounded and no logo placeholder is shown.
     */
    private ImageView image(String url, int width, int height, boolean edgeToEdge) {
        ImageView image = new ImageView(a);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(a.shape(a.soft, edgeToEdge ? 0 : 12, 0));
        image.setClipToOutline(!edgeToEdge);
        // The logo placeholder stays until a bitmap arrives.
        if (!edgeToEdge) image.setImageResource(R.drawable.quarivik);
        if (url.isEmpty() || url.equals("/placeholder.svg")) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return image;
        }
        // Looks up the bitmap in the cache first. A hit is shown at once with no background work.
        String key = imageKey(url);
        Bitmap cached = IMAGE_CACHE.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return image;
        }
        // On the pool, the bytes come from an inline data URI or from an allowed HTTPS host. Other
        // URLs load nothing.
        IMAGES.execute(() -> {
            try {
                byte[] bytes;
                // Inline images are decoded from the base64 after the first comma.
                if (url.startsWith("data:image/")) {
                    // Data URIs longer than 3,000,000 characters are skipped, leaving the
                    // placeholder.
                    if (url.length() > 3_000_000) return;
                    bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                } else if (url.matches("https://lh[0-9]+\\.googleusercontent\\.com/.*")
                        || url.startsWith("https://images.unsplash.com/")
                        || url.startsWith("https://quarivik.com/")) {
                    // Remote loading is limited to three fixed HTTPS prefixes.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a redirect reply fails and leaves the
                    // placeholder. Connect and read each time out after 7 seconds, and at most
                    // 3,000,000 bytes are read.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(7000);
                    try (InputStream input = connection.getInputStream()) { bytes = QuarivikApi.read(input, 3_000_000); }
                    finally { connection.disconnect(); }
                } else return;
                // The first pass reads only the dimensions, without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The sample size doubles until both sides fit within twice the requested size,
                // but never below 800. A 4000 by 3000 photo for 380 by 220 gets limits of 800 and
                // 800, and ends at 8, giving about 500 by 375.
                while (bounds.outWidth / options.inSampleSize > Math.max(800, width * 2)
                        || bounds.outHeight / options.inSampleSize > Math.max(800, height * 2)) options.inSampleSize *= 2;
                Bitmap bitmap = decodePhoto(bytes, options);
                if (bitmap != null) {
                    // The cache holds the sampled bitmap, and later images with the same key reuse
                    // it whatever size they ask for.
                    IMAGE_CACHE.put(key, bitmap);
                    // The bitmap is set on the main thread, and skipped if the activity is
                    // destroyed.
                    a.ui.post(() -> { if (!a.isDestroyed()) image.setImageBitmap(bitmap); });
                }
            } catch (Exception ignored) {
                // The soft placeholder remains visible when media cannot be loaded.
            }
        });
        return image;
    }

    /**
     * Data URIs are keyed by hex hash plus length, which keeps megabyte strings out of the cache
     * keys. URLs are used as they are.
     */
    private static String imageKey(String url) {
        return url.startsWith("data:")
                ? Integer.toHexString(url.hashCode()) + ":" + url.length() : url;
    }

    /**
     * Decodes with the given sample size. Before Android P, a JPEG whose EXIF orientation is 2 to
     * 8 is rotated and mirrored to display upright.
     */
    private static Bitmap decodePhoto(byte[] bytes, BitmapFactory.Options options) throws IOException {
        // On Android P and later, ImageDecoder is used with the same sample size and no manual
        // rotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                (decoder, info, source) -> decoder.setTargetSampleSize(options.inSampleSize));
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Only data starting with the JPEG start-of-image marker gets an EXIF check. Other formats
        // return as decoded.
        if (source == null || bytes.length < 2 || (bytes[0] & 255) != 255
                || (bytes[1] & 255) != 216) return source;
        int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Orientation 1 (normal), 0 (undefined) and out-of-range values return the bitmap as it
        // is.
        if (orientation < ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation > ExifInterface.ORIENTATION_ROTATE_270) return source;
        Matrix matrix = new Matrix();
        // Rotation indexed by EXIF orientation: 3 and 4 give 180, 5 and 6 give 90, 7 and 8 give
        // 270.
        int rotation = new int[] { 0, 0, 0, 180, 180, 90, 90, 270, 270 }[orientation];
        boolean mirrored = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL;
        // Orientations 2, 4, 5 and 7 are mirrored as well. Scaling by -1 first and rotating
        // afterwards gives the combined transform.
        if (mirrored) matrix.setScale(-1, 1);
        // postRotate applies after the mirror. For orientation 5 the image is flipped
        // horizontally, then rotated 90 degrees.
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Routes an in-app path such as "/transaksi/abc" to its screen and returns true when handled.
     * Absolute URLs, "//" paths and unknown sections return false.
     */
    private boolean follow(String href) {
        // Protocol-relative "//" paths are refused along with anything not starting with "/".
        if (!href.startsWith("/") || href.startsWith("//")) return false;
        String path = Uri.parse(href).getEncodedPath();
        if (path == null) return false;
        // A limit of 4 gives the empty string, the section, the id and the rest. "/transaksi/abc"
        // gives "transaksi" and id "abc", and "/" gives an empty section, which goes home.
        String[] parts = path.split("/", 4);
        String id = parts.length > 2 ? Uri.decode(parts[2]) : "";
        switch (parts.length > 1 ? parts[1] : "") {
            case "pesan": if (id.isEmpty()) a.open("messages", ""); else a.open("chat", id); return true;
            case "transaksi": if (id.isEmpty()) a.open("orders", ""); else a.open("order", id); return true;
            case "profil": a.open("profile", id); return true;
            case "jual": a.go(3); return true;
            case "": a.go(0); return true;
            case "marketplace": a.go(1); return true;
            case "akun": a.go(6); return true;
            // Without an id, "lelang" opens the auction tab and "produk" the catalog. With an id,
            // the product screen opens.
            case "lelang": case "produk":
                if (id.isEmpty()) a.go(!"lelang".equals(parts[1]) ? 1 : 4);
                else {
                    // A product not loaded locally triggers a forced refresh after opening, so the
                    // screen can fill once it arrives.
                    boolean needsRemote = find("products", id) == null;
                    a.open("product", id);
                    if (needsRemote) a.refresh(true, true);
                }
                return true;
            case "android": case "download": a.updates.checkManually(); return true;
            case "dompet": a.go(5); return true;
            case "notifikasi": a.open("notices", ""); return true;
            case "cari": if (id.isEmpty()) a.open("requests", ""); else a.open("request", id); return true;
            case "favorit": a.open("saved", ""); return true;
            case "bantuan": case "privasi": case "ketentuan": LegalInformation.show(a); return true;
            // Unknown sections show a toast and return false, which callers such as notices() use
            // to refresh instead.
            default: a.toast("Halaman ini belum tersedia di Quarivik Android."); return false;
        }
    }

    /**
     * Returns true for a signed-in user. Otherwise it draws the sign-in prompt, and callers return
     * right after.
     */
    private boolean requireAccount() {
        if (a.user() != null) return true;
        empty(a.body, "Masuk dengan akun Quarivik untuk membuka bagian ini.");
        add(a.body, "Masuk atau daftar", true, a::showLogin);
        return false;
    }

    /**
     * False when no one is signed in, so guests own nothing.
     */
    private boolean own(String userId) {
        return a.user() != null && a.user().optString("id").equals(userId);
    }

    /**
     * Looks in the main collection first. For products and requests it then tries the area results
     * while an area is set.
     */
    private JSONObject find(String collection, String id) {
        JSONObject item = find(a.items(collection), id);
        // Other collections and a null area skip the second lookup.
        if (item == null && a.searchArea != null
                && ("products".equals(collection) || "requests".equals(collection))) {
            item = find(a.searchItems(collection), id);
        }
        return item;
    }

    /**
     * Returns the first record whose id matches, or null.
     */
    private JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Draws one tappable card per non-null record, or the fallback text when the collection is
     * empty.
     */
    private void renderRows(String collection, String fallback, Format primary, Format secondary, Select open) {
        JSONArray items = a.items(collection);
        if (items.length() == 0) empty(a.body, fallback);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) entry(primary.apply(item), secondary.apply(item), () -> open.apply(item));
        }
    }

    private void entry(String title, String detail, Runnable action) {
        LinearLayout card = a.card(a.body);
        line(card, title, 16, a.ink, true);
        line(card, detail, 13, a.muted, false);
        a.clickable(card, action);
    }

    /**
     * Wraps the message in a card so empty states look like list entries.
     */
    private void empty(LinearLayout parent, String text) {
        line(a.card(parent), text, 14, a.muted, false);
    }

    /**
     * Adds a full-width text view with a 5dp bottom margin and returns it so callers can style it.
     */
    private TextView line(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView line = a.text(text, sp, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = a.dp(5);
        parent.addView(line, params);
        return line;
    }

    /**
     * Adds a full-width button with small vertical margins and returns it.
     */
    private TextView add(LinearLayout parent, String text, boolean primary, Runnable action) {
        TextView button = a.button(text, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = a.dp(4); params.bottomMargin = a.dp(6);
        parent.addView(button, params);
        return button;
    }

    /**
     * Builds up to two uppercase initials by code point, so surrogate pairs stay whole. "Alpha
     * Beta Gamma" gives "AG", "Gamma" gives "GA", "X" gives "X", and a blank name gives "M".
     */
    static String initials(String name) {
        String[] words = name.trim().split("\\s+");
        // Splitting a blank string gives one empty word, which is caught here.
        if (words[0].isEmpty()) return "M";
        String last = words[words.length - 1];
        // With several words the second initial is the first letter of the last word. With one
        // word it is that word's last letter.
        String second = words.length > 1
                ? last.substring(0, last.offsetByCodePoints(0, 1))
                : last.codePointCount(0, last.length()) > 1
                ? last.substring(last.offsetByCodePoints(last.length(), -1)) : "";
        return (words[0].substring(0, words[0].offsetByCodePoints(0, 1)) + second)
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Adds a labelled spinner with a 48dp minimum height inside a bordered frame and returns it.
     */
    private Spinner select(LinearLayout parent, String label, String[] choices, int selected) {
        line(parent, label, 14, a.ink, true);
        Context spinnerContext = a.controlsContext();
        // Dialog mode shows the choices in a dialog titled with the prompt rather than a dropdown.
        Spinner spinner = new Spinner(spinnerContext, Spinner.MODE_DIALOG);
        spinner.setPrompt(label);
        spinner.setContentDescription(label);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinnerContext,
                android.R.layout.simple_spinner_item, choices) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView shown = (TextView) super.getView(position, convertView, parent);
                shown.setTextColor(a.ink); shown.setMinHeight(a.dp(48));
                shown.setGravity(Gravity.CENTER_VERTICAL);
                return shown;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setMinimumHeight(a.dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = a.dp(10);
        FrameLayout frame = new FrameLayout(a);
        frame.setBackground(a.shape(a.surface, 10, a.control));
        frame.setPadding(a.dp(6), 0, a.dp(6), 0);
        frame.addView(spinner, new FrameLayout.LayoutParams(-1, -2));
        parent.addView(frame, params);
        return spinner;
    }

    /**
     * Runs changed on every selection. Clearing the selection does nothing.
     */
    private void onSelected(Spinner spinner, Runnable changed) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { changed.run(); }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private LinearLayout dialogForm() {
        LinearLayout form = a.column();
        form.setBackgroundColor(a.surface);
        form.setPadding(a.dp(20), a.dp(12), a.dp(20), a.dp(8));
        return form;
    }

    /**
     * Wraps the form in a scroll view so long forms fit in the dialog. Only the positive button
     * runs accept.
     */
    private void dialog(String title, LinearLayout form, Runnable accept) {
        ScrollView scrollView = new ScrollView(a); scrollView.addView(form);
        new AlertDialog.Builder(a.controlsContext()).setTitle(title).setView(scrollView)
                .setNegativeButton("Batal", null).setPositiveButton("Lanjutkan",
                        (dialog, button) -> accept.run()).show();
    }

    /**
     * Yes or no dialog. accept runs only on "Konfirmasi".
     */
    private void confirm(String title, String message, Runnable accept) {
        new AlertDialog.Builder(a.controlsContext()).setTitle(title).setMessage(message)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Konfirmasi", (dialog, button) -> accept.run()).show();
    }

    /**
     * Asks guests to sign in first. Otherwise the dialog is prefilled with the suggested amount,
     * and only a value of 1 or more reaches accept.
     */
    private void promptMoney(String title, String help, long suggested, Money accept) {
        if (a.user() == null) {
            a.showLogin();
            return;
        }
        LinearLayout form = dialogForm();
        line(form, help, 14, a.muted, false);
        EditText amount = a.input(form, "Nominal rupiah", String.valueOf(suggested), InputType.TYPE_CLASS_NUMBER);
        dialog(title, form, () -> {
            Long value = number(amount);
            if (value == null || value < 1) a.toast("Masukkan nominal yang valid.");
            else accept.apply(value);
        });
    }

    /**
     * Trims the field's text, so blank input becomes empty.
     */
    private static String value(EditText input) { return input.getText().toString().trim(); }

    /**
     * Gives null for empty, non-numeric or out-of-range input, so each caller checks for null. A
     * negative number would parse, which is why callers also check lower bounds.
     */
    private static Long number(EditText input) {
        try { return Long.parseLong(value(input)); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Gives 0 when the value is absent, so an unknown stored value selects the first choice.
     */
    private static int index(String[] values, String selected) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) return i;
        return 0;
    }

    /**
     * Turns the checked JSONException into an unchecked one, so lambdas can call it without try
     * blocks.
     */
    private static void put(JSONObject item, String key, Object value) {
        try { item.put(key, value); } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Keeps the first ten characters of an ISO timestamp, which is its year-month-day part.
     * Shorter strings give "".
     */
    private static String date(String iso) { return iso.length() >= 10 ? iso.substring(0, 10) : ""; }

    /**
     * Takes the first space-separated word of the display name, or of the full name when that is
     * empty.
     */
    private static String firstName(JSONObject user) {
        String name = user.optString("display_name");
        if (name.isEmpty()) name = user.optString("name");
        return name.trim().split(" ", 2)[0];
    }

    /**
     * "digital" and "service" get their own labels. Any other value, including empty, reads as
     * physical goods.
     */
    private static String label(String type) {
        return "digital".equals(type) ? "Produk digital"
                : "service".equals(type) ? "Jasa" : "Produk fisik";
    }

    /**
     * Maps status codes to Indonesian labels. An unknown code is returned unchanged, so new states
     * still show as text.
     */
    private static String status(String code) {
        switch (code) {
            case "open": return "Terbuka";
            case "matched": return "Penawaran diterima";
            case "accepted": return "Diterima";
            case "pending": return "Menunggu pembayaran";
            case "rejected": return "Ditolak";
            case "completed": return "Selesai";
            case "cancelled": return "Dibatalkan";
            case "expired": return "Kedaluwarsa";
            case "requested": return "Diajukan";
            case "processing": return "Diproses";
            case "paid": return "Dicairkan";
            case "failed": return "Gagal";
            case "submitted": return "Diajukan";
            case "confirmed": return "Terkonfirmasi";
            case "funds_held": return "Dana ditahan";
            case "delivered": return "Tiba";
            case "disputed": return "Dalam sengketa";
            case "shipped": return "Dikirim / diserahkan";
            default: return code;
        }
    }
}
