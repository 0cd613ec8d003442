/*
 * Runs the buyer and seller jobs through the UI as a user would: the home screen and catalog,
 * filtering by area, product detail actions, checkout, order steps with digital delivery, messages
 * and notifications. Narrower checks follow for sorting, bid minimums, handover options,
 * notification link routing and the delivery file provider. Most tests sign in with the Google
 * button through signIn and change server rows under the server's lock with Accounts.row. They
 * then call activity.refresh(true) and settle so the app shows the changed data before tapping.
 */
package com.quarivik.app;

import static com.quarivik.app.Accounts.row;
import static com.quarivik.app.Accounts.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.net.Uri;

import device.Phone;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shopping jobs, each run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingJobsTest {
    /**
     * The first launch caches the catalog. The title is then changed on the server and the network
     * cut, so a restart must show the cached title and never the new one.
     */
    @Test public void startShowsTheCachedCatalogWhenOffline() throws Exception {
        Phone phone = new Phone().launch();
        assertTrue(phone.screen().contains("Sepeda lipat 20 inci"));
        synchronized (phone.server) { row(phone, "products", "id", "prd-sepeda").put("title", "Sepeda gunung"); }
        phone.network(false);
        phone.restart();
        String cached = phone.screen();
        assertTrue(cached, cached.contains("Sepeda lipat 20 inci") && !cached.contains("Sepeda gunung"));
        phone.type("Cari barang", "zzzqqq");
        // With no network, search runs over the cached products and says so when nothing matches.
        assertTrue(phone.screen().contains("Kamu sedang offline. Belum ada produk tersimpan yang cocok."));
    }

    @Test public void homeGreetsBannersAndLists() throws Exception {
        Phone phone = new Phone().launch();
        String home = phone.screen();
        assertTrue(home, home.contains("Selamat datang di Quarivik.") && home.contains("Jelajahi kategori")
                && home.contains("Temuan pilihan.") && home.contains("Lukisan kanvas pemandangan sawah Ubud"));
        // The signed-out home screen must carry exactly two ' · ' separators, counted with the
        // count helper below.
        assertEquals(2, count(home, " · "));
        // A signed-out tap on the request button routes to login first.
        phone.tap("Buat permintaan");
        assertEquals("login", phone.activity.route);
        signIn(phone);
        phone.tap("Beranda");
        assertTrue(phone.screen().contains("Halo, Sari."));
        // The swipe brings the auction shortcut into view; it opens the sell tab, index 3, on the
        // sell-auction route.
        phone.swipe();
        phone.tap("Buat lelang");
        assertEquals(3, phone.activity.tab);
        assertEquals("sell-auction", phone.activity.route);
    }

    /**
     * Category chips narrow the list and 'Semua' clears them, while the sort menu opened from
     * 'Paling baru' reorders by price. Text search also matches city names and puts auction hits
     * in their own section.
     */
    @Test public void catalogFiltersSortsAndSearches() throws Exception {
        Phone phone = new Phone().launch();
        phone.tap("Cari");
        phone.tap("Produk digital");
        String digital = phone.screen();
        assertTrue(digital, digital.contains("E-book Panduan") && !digital.contains("Sepeda lipat"));
        phone.tap("Semua");
        phone.tap("Paling baru");
        phone.tap("Harga terendah");
        String cheap = phone.screen();
        // Cheapest first: Rp59.000 must come before Rp149.000, which comes before Rp7.250.000.
        assertTrue(cheap, cheap.indexOf("Rp59.000") < cheap.indexOf("Rp149.000") && cheap.indexOf("Rp149.000") < cheap.indexOf("Rp7.250.000"));
        phone.type("Cari barang", "Jakarta");
        String city = phone.screen();
        assertTrue(city, city.contains("Tas kulit") && city.contains("Kamera mirrorless") && !city.contains("Kain batik"));
        phone.type("Cari barang", "kanvas");
        assertTrue(phone.screen().contains("Lelang yang cocok"));
        phone.type("Cari barang", "zzzqqq");
        assertTrue(phone.screen().contains("Belum ada produk yang cocok."));
    }

    /**
     * The search area can come from a city list, a map drag or the device location. Only after
     * 'Terapkan lokasi' is it saved and restored on restart, and 'Semua lokasi' clears it to null.
     */
    @Test public void searchAreaLimitsListsAndSurvivesRestart() throws Exception {
        Phone phone = new Phone().launch();
        phone.tap("Atur lokasi");
        phone.choose("Pilih kota", "Denpasar");
        assertTrue(phone.screen().contains("Denpasar · 25 km"));
        // Dragging the map replaces the city name with a map-point label while keeping the radius.
        phone.drag(120, 0);
        assertTrue(phone.screen().contains("Titik peta · 25 km"));
        phone.tap("Lokasi saya");
        // A denied permission leaves the area as it was and shows a message.
        phone.permission("ACCESS_COARSE_LOCATION", false);
        assertTrue(phone.screen().contains("Izin lokasi belum diberikan."));
        phone.tap("Lokasi saya");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        phone.locate(-7.7956, 110.3695);
        assertTrue(phone.screen().contains("Yogyakarta · 25 km"));
        phone.choose("Pilih kota", "Jakarta");
        // Moving the radius slider changes the radius in the label; here it ends at 50 km.
        phone.slide("Radius pencarian 5 sampai 200 kilometer", 45);
        assertTrue(phone.screen().contains("Jakarta · 50 km"));
        phone.tap("Terapkan lokasi");
        phone.restart();
        String area = phone.screen();
        // With Jakarta at 50 km, listings outside the area, such as the bicycle and the laptop
        // request, drop out.
        assertTrue(area, area.contains("Jakarta · 50 km") && area.contains("Tas kulit") && area.contains("E-book Panduan")
                && area.contains("Meja kerja") && !area.contains("Sepeda lipat") && !area.contains("Dicari laptop"));
        phone.tap("Jakarta · 50 km");
        phone.tap("Semua lokasi");
        assertTrue(phone.screen().contains("Sepeda lipat"));
        assertNull(phone.activity.searchArea);
    }

    /**
     * Covers favourite toggling, the own-product view that offers management instead of buying,
     * the seller link and chat, and bids measured against an auction's minimum.
     */
    @Test public void productDetailFavouriteSellerChatBidAndOwn() throws Exception {
        Phone phone = signIn(new Phone().launch());
        phone.tap("Cari");
        phone.tap("Simpan Sepeda lipat 20 inci");
        assertTrue(phone.screen().contains("Hapus favorit Sepeda lipat 20 inci"));
        phone.tap("Hapus favorit Sepeda lipat 20 inci");
        assertTrue(phone.screen().contains("Simpan Sepeda lipat 20 inci"));
        phone.tap("Lihat Tas kulit");
        String own = phone.screen();
        // The signed-in user owns the bag, so its detail shows 'Kelola produk' and no buy button.
        assertTrue(own, own.contains("Kelola produk") && !own.contains("Beli sekarang"));
        phone.tap("Cari");
        phone.tap("Lihat Kain batik");
        phone.tap("Penjual");
        assertEquals("profile", phone.activity.route);
        // The seller link opens the profile route focused on the seller's user id.
        assertEquals("u-budi", phone.activity.focus);
        phone.back();
        phone.tap("Lihat Kain batik");
        phone.tap("Tanya penjual");
        assertEquals("chat", phone.activity.route);
        assertTrue(phone.screen().contains("Toko Budi"));
        phone.tap("Beranda");
        phone.tap("Lihat Lukisan kanvas");
        phone.tap("Ajukan tawaran");
        // One rupiah under the Rp1.200.000 minimum is refused with a toast naming the minimum.
        phone.type("Nominal rupiah", "1199999");
        phone.tap("Lanjutkan");
        assertTrue(phone.screen().contains("toast: Tawaran minimal Rp1.200.000."));
        // Reopening the bid dialog and confirming without typing must end with Rp1.200.000 shown.
        phone.tap("Ajukan tawaran");
        phone.tap("Lanjutkan");
        assertTrue(phone.screen().contains("Rp1.200.000"));
    }

    /**
     * A short address is refused before payment, and a full one pays and holds the funds on the
     * order. A COD-only item shows no address field, fails on balance and stays on checkout.
     */
    @Test public void checkoutChecksTheAddressPaysAndReportsTheBalance() throws Exception {
        Phone phone = signIn(new Phone().launch());
        phone.tap("Cari");
        phone.tap("Lihat Kain batik");
        phone.tap("Beli sekarang");
        phone.type("Alamat pengiriman lengkap", "Jl. Mawar 3");
        phone.tap("Konfirmasi pembayaran");
        assertTrue(phone.screen().contains("toast: Lengkapi alamat pengiriman."));
        phone.type("Alamat pengiriman lengkap", "Jl. Mawar No. 3, Sleman, Yogyakarta");
        phone.tap("Konfirmasi pembayaran");
        assertEquals("order", phone.activity.route);
        assertTrue(phone.screen().contains("Dana ditahan"));
        phone.tap("Cari");
        phone.tap("Lihat Sepeda lipat");
        phone.tap("Beli sekarang");
        String cod = phone.screen();
        assertTrue(cod, cod.contains("Atur serah terima lewat chat.") && !cod.contains("Alamat pengiriman"));
        phone.tap("Konfirmasi pembayaran");
        assertTrue(phone.screen().contains("toast: Saldo tidak cukup. Top up saldo terlebih dahulu."));
        assertEquals("checkout", phone.activity.route);
    }

    /**
     * Plays the seller's steps on a physical order, then the buyer's digital delivery: copy text,
     * open a link, preview and save the file, and finish the order to credit the seller. Finally a
     * service is bought and cancelled to show the debit refunded.
     */
    @Test public void ordersStepsAndDigitalDelivery() throws Exception {
        Phone phone = signIn(new Phone().launch());
        phone.tap("Akun");
        phone.tap("Transaksi");
        phone.tap("Tas kulit selempang handmade");
        // Each step button advances the order; the courier note typed before 'Tandai dikirim' is
        // shown afterwards, and the server row ends as delivered.
        phone.tap("Tandai sudah dikemas");
        phone.type("Kurir / resi / catatan COD", "JNE 123456");
        phone.tap("Tandai dikirim");
        phone.tap("Tandai barang tiba");
        assertTrue(phone.screen().contains("JNE 123456"));
        assertEquals("delivered", row(phone, "orders", "id", "ord-fisik").getString("status"));
        phone.tap("Kembali ke transaksi");
        phone.tap("E-book Panduan Fotografi Ponsel");
        phone.tap("Lihat produk digital");
        phone.tap("Salin teks");
        assertEquals("Kode akses kelas: FOTO-PONSEL-7K2Q", phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        phone.tap("Buka tautan 2");
        assertTrue(phone.screen().contains("dibuka: android.intent.action.VIEW https://kelas.example/fotografi-ponsel"));
        phone.tap("Buka file");
        // The preview opens through the app's content provider with a produk-<digits>.pdf name,
        // the PDF type and its 792-byte size.
        assertTrue(phone.screen().matches("(?s).*content://com.quarivik.app.delivery/files/produk-[0-9]+\\.pdf application/pdf \\(produk-[0-9]+\\.pdf, 792 byte\\).*"));
        phone.tap("Unduh file");
        assertTrue(phone.screen().contains("pemilih dokumen menunggu: android.intent.action.CREATE_DOCUMENT application/pdf produk-1.pdf"));
        File saved = File.createTempFile("ebook", ".pdf");
        // pick answers the pending CREATE_DOCUMENT with a temp file, and the saved bytes must
        // start with the PDF header.
        phone.pick(saved);
        assertTrue(phone.screen().contains("toast: File tersimpan."));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("%PDF"));
        // The seller's available balance is read before completion so that a strict increase can
        // be shown.
        long seller = wallet(phone, "u-budi", "available");
        phone.tap("Selesaikan pesanan");
        phone.tap("Konfirmasi");
        assertTrue(wallet(phone, "u-budi", "available") > seller);
        long buyer = wallet(phone, "u-sari", "available");
        phone.tap("Cari");
        phone.tap("Lihat Servis AC");
        phone.tap("Beli sekarang");
        phone.tap("Konfirmasi pembayaran");
        // Buying the service takes 150,000 rupiah from the buyer's available balance, and
        // cancelling returns exactly that amount.
        assertEquals(buyer - 150_000, wallet(phone, "u-sari", "available"));
        phone.tap("Batalkan pesanan");
        phone.tap("Konfirmasi");
        assertTrue(phone.screen().contains("Dibatalkan"));
        assertEquals(buyer, wallet(phone, "u-sari", "available"));
    }

    /**
     * Opening a chat from the batik listing makes that conversation the newest, so it sorts above
     * the older one. The list search filters by name or item, and sending a message, deleting it
     * and deleting the conversation are each confirmed.
     */
    @Test public void messagesSearchSendDeleteAndSortByNewest() throws Exception {
        Phone phone = signIn(new Phone().launch());
        phone.tap("Cari");
        phone.tap("Lihat Kain batik");
        phone.tap("Tanya penjual");
        phone.tap("Akun");
        phone.tap("Pesan");
        String list = phone.screen();
        assertTrue(list, list.indexOf("Toko Budi") < list.indexOf("Made Wirawan"));
        phone.type("Cari nama atau barang…", "zzz");
        assertTrue(phone.screen().contains("Percakapan tidak ditemukan."));
        phone.type("Cari nama atau barang…", "sepeda");
        assertFalse(phone.screen().contains("Toko Budi"));
        phone.tap("Sepeda lipat 20 inci");
        // With the message field still empty, tapping send throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> phone.tap("Kirim pesan"));
        phone.type("Pesan baru", "Apakah masih ada?");
        phone.tap("Kirim pesan");
        assertTrue(phone.screen().contains("Apakah masih ada?"));
        // A long press on the message offers deletion, confirmed by the next tap.
        phone.hold("Apakah masih ada?");
        phone.tap("Konfirmasi");
        assertFalse(phone.screen().contains("Apakah masih ada?"));
        phone.tap("Opsi percakapan");
        phone.tap("Hapus percakapan");
        phone.tap("Konfirmasi");
        assertEquals("messages", phone.activity.route);
        assertFalse(phone.screen().contains("Sepeda lipat 20 inci"));
    }

    /**
     * Tapping a notification opens its target chat and marks that row read on the server. Marking
     * all as read removes every 'Baru ·' tag, and granting the notification permission hides the
     * prompt.
     */
    @Test public void notificationsMarkFollowAndAskPermission() throws Exception {
        Phone phone = signIn(new Phone().launch());
        phone.tap("Notifikasi");
        phone.tap("Pesan baru dari Made Wirawan");
        assertEquals("chat", phone.activity.route);
        assertEquals("conv-sepeda", phone.activity.focus);
        assertTrue(row(phone, "notifications", "id", "ntf-4").getBoolean("read"));
        phone.back();
        phone.tap("Notifikasi");
        phone.tap("Tandai semua dibaca");
        assertFalse(phone.screen().contains("Baru ·"));
        phone.tap("Aktifkan notifikasi Android");
        assertTrue(phone.screen().contains("REQUEST_PERMISSIONS"));
        phone.permission("POST_NOTIFICATIONS", true);
        assertFalse(phone.screen().contains("Aktifkan notifikasi Android"));
    }

    // The rules the jobs rest on

    @Test public void sortsAndFiltersFollowTheCatalogRules() throws Exception {
        // Highest price first reverses the cheap order, and search also matches descriptions. A
        // category chip hides other categories, and the auction tab reached by go(4) shows no
        // category chips.
        Phone phone = new Phone().launch();
        phone.tap("Cari");
        phone.tap("Paling baru");
        phone.tap("Harga tertinggi");
        String dear = phone.screen();
        // Rp7.250.000 must lead, then Rp2.150.000, then Rp59.000.
        assertTrue(dear, dear.indexOf("Rp7.250.000") < dear.indexOf("Rp2.150.000") && dear.indexOf("Rp2.150.000") < dear.indexOf("Rp59.000"));
        phone.type("Cari barang", "imogiri");
        String described = phone.screen();
        assertTrue(described, described.contains("Kain batik") && !described.contains("Tas kulit"));
        phone.type("Cari barang", "");
        phone.tap("Jasa");
        assertFalse(phone.screen().contains("Kain batik"));
        phone.activity.go(4);
        phone.settle();
        String auctions = phone.screen();
        assertTrue(auctions, auctions.contains("Lukisan kanvas") && !auctions.contains("\nJasa\n"));
    }

    /**
     * Removing the bids resets the auction, so its minimum becomes the starting price Rp1.150.000
     * rather than the Rp1.200.000 seen once a bid exists; refresh(true) and settle make the app
     * reload the changed row.
     */
    @Test public void bidMinimumIsThePriceUntilTheFirstBid() throws Exception {
        Phone phone = signIn(new Phone().launch());
        synchronized (phone.server) { row(phone, "products", "id", "prd-lelang").put("bid_count", 0).remove("top_bidder"); }
        phone.activity.refresh(true);
        phone.settle();
        phone.tap("Beranda");
        phone.tap("Lihat Lukisan kanvas");
        phone.tap("Ajukan tawaran");
        assertTrue(phone.screen().contains("Minimal Rp1.150.000"));
        // Words instead of digits are refused as an invalid amount.
        phone.type("Nominal rupiah", "satu juta");
        phone.tap("Lanjutkan");
        assertTrue(phone.screen().contains("toast: Masukkan nominal yang valid."));
        phone.tap("Ajukan tawaran");
        phone.tap("Lanjutkan");
        // Confirming the prefilled minimum records one bid on the server.
        assertEquals(1, row(phone, "products", "id", "prd-lelang").getInt("bid_count"));
    }

    /**
     * A product offered with both handovers lets the buyer pick COD, which drops the address field
     * and stores the order with handover cod and an empty address; a digital product asks for no
     * address at all.
     */
    @Test public void cashOnDeliveryNeedsNoAddressAndDigitalNoShipping() throws Exception {
        Phone phone = signIn(new Phone().launch());
        synchronized (phone.server) { row(phone, "products", "id", "prd-batik").put("handover", "both"); }
        phone.activity.refresh(true);
        phone.settle();
        phone.tap("Cari");
        phone.tap("Lihat Kain batik");
        phone.tap("Beli sekarang");
        phone.type("Alamat pengiriman lengkap", "");
        phone.choose("Cara menerima barang", "COD / temu langsung");
        assertFalse(phone.screen().contains("Alamat pengiriman"));
        phone.tap("Konfirmasi pembayaran");
        JSONObject cod = order(phone, "prd-batik");
        assertEquals("cod", cod.getString("handover"));
        assertEquals("", cod.optString("address"));
        phone.tap("Cari");
        phone.tap("Lihat E-book");
        phone.tap("Beli sekarang");
        assertFalse(phone.screen().contains("Alamat pengiriman"));
        phone.tap("Konfirmasi pembayaran");
        assertEquals("order", phone.activity.route);
        assertNotNull(order(phone, "prd-ebook"));
    }

    @Test public void noticeLinksRouteInsideTheApp() throws Exception {
        Phone phone = signIn(new Phone().launch());
        // Each row holds an href, the route it must open, and either the expected focus or, when
        // the route is empty, the expected tab. Off-site and unknown paths leave the app on the
        // notices route.
        String[][] routes = {{"/produk/prd-batik", "product", "prd-batik"}, {"/transaksi", "orders", ""}, {"/cari/req-meja", "request", "req-meja"},
                {"/profil/u-made", "profile", "u-made"}, {"/favorit", "saved", ""}, {"/dompet", "", "5"}, {"/lelang", "", "4"},
                {"//luar.example/x", "notices", ""}, {"/tidak-ada", "notices", ""}};
        for (String[] route : routes) {
            // Resetting href and read each round makes the same notification unread again with the
            // next link, and reopening notices with a refresh shows it.
            synchronized (phone.server) { row(phone, "notifications", "id", "ntf-1").put("href", route[0]).put("read", false); }
            phone.activity.open("notices", "");
            phone.activity.refresh(true);
            phone.settle();
            phone.tap("Produk digital siap");
            assertEquals(route[0], route[1], phone.activity.route);
            if (route[1].isEmpty()) assertEquals(route[0], Integer.parseInt(route[2]), phone.activity.tab);
            else assertEquals(route[0], route[2], phone.activity.focus);
        }
        // After the loop, the screen still shows the toast for a page the app cannot open.
        assertTrue(phone.screen().contains("toast: Halaman ini belum tersedia di Quarivik Android."));
    }

    /**
     * The provider is queried without launching the app. Only existing files in cache/delivery
     * named produk-<digits> with a known extension resolve; a wrong prefix, wrong extension,
     * non-digit id, encoded path or missing file each give a null type and a null cursor. Write
     * modes fail with FileNotFoundException, reading returns the 3 bytes, and delete is
     * unsupported.
     */
    @Test public void deliveryPreviewProviderServesOnlyPreviewNamesReadOnly() throws Exception {
        Phone phone = new Phone();
        File dir = new File(phone.app.getCacheDir(), "delivery");
        dir.mkdirs();
        Files.write(new File(dir, "produk-7.epub").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "buku-7.pdf").toPath(), new byte[]{1});
        var resolver = phone.app.getContentResolver();
        Uri good = Uri.parse("content://com.quarivik.app.delivery/files/produk-7.epub");
        // The .epub extension maps to the EPUB MIME type, and the cursor's first two columns are
        // the display name and the size.
        assertEquals("application/epub+zip", resolver.getType(good));
        try (var cursor = resolver.query(good, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("produk-7.epub", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        for (String name : new String[]{"buku-7.pdf", "produk-7.exe", "produk-x.pdf", "..%2Fproduk-7.epub", "produk-8.pdf"}) {
            Uri bad = Uri.parse("content://com.quarivik.app.delivery/files/" + name);
            assertNull(name, resolver.getType(bad));
            assertNull(name, resolver.query(bad, null, null, null, null));
        }
        assertThrows(java.io.FileNotFoundException.class, () -> resolver.openFileDescriptor(good, "w"));
        assertThrows(java.io.FileNotFoundException.class, () -> resolver.openFileDescriptor(good, "rw"));
        try (var input = resolver.openInputStream(good)) {
            assertEquals(3, input.readAllBytes().length);
        }
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(good, null, null));
    }

    /**
     * Signs in through the Google button, which on this phone signs in the seeded account without
     * any form.
     */
    private static Phone signIn(Phone phone) {
        phone.tap("Akun");
        phone.tap("Lanjutkan dengan Google");
        return phone;
    }

    /**
     * Returns the first order row in db order for the product, unlike Accounts.row, which searches
     * from the newest. The live row is returned, not a copy, after the lock is released.
     */
    private static JSONObject order(Phone phone, String product) {
        synchronized (phone.server) {
            JSONArray rows = phone.server.db.optJSONArray("orders");
            for (int index = 0; index < rows.length(); index++)
                if (product.equals(rows.optJSONObject(index).optString("product_id"))) return rows.optJSONObject(index);
        }
        return null;
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
     * number of occurrences: 'a · b · c' splits into 3 pieces, giving 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
