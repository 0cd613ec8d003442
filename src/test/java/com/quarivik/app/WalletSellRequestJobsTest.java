/*
 * Runs the wallet, top-up, withdrawal, selling, product-editing and buyer-request flows through
 * MainActivity by tapping labels, typing into named fields and answering pickers, then checks both
 * the screen text and the server's rows. Accounts.row and Accounts.wallet read those rows and
 * balances, and several tests read a row's status again after later taps, so they rely on row
 * giving the server's own object. Each test signs in fresh, so the balances it asserts start from
 * the account's seeded values. The static helpers write files under target/tmp/jobs8 for the
 * pickers and find the QRIS image in the view tree.
 */
package com.quarivik.app;

import static com.quarivik.app.Accounts.row;
import static com.quarivik.app.Accounts.signedIn;
import static com.quarivik.app.Accounts.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import device.Phone;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The wallet, sell and buyer-request jobs, each run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletSellRequestJobsTest {
    /**
     * Creates the folder if needed, overwrites any earlier file of the same name and returns it
     * for Phone.pick.
     */
    static File file(String name, byte[] bytes) throws Exception {
        File folder = new File("target/tmp/jobs8");
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static File photo() throws Exception {
        // Encodes an 8×8 solid-colour ARGB bitmap as PNG and saves it as foto.png, so the sell
        // form gets a real image to read and encode.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF8000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        return file("foto.png", png.toByteArray());
    }

    /**
     * Depth-first search of the view tree for the first ImageView whose content description is the
     * top-up QR label; String.valueOf turns a missing description into "null" so it cannot match,
     * and null is returned when nothing is found.
     */
    static ImageView qr(View view) {
        if (view instanceof ImageView image && "Kode QRIS untuk top up Quarivik".contentEquals(String.valueOf(image.getContentDescription()))) return image;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                ImageView found = qr(group.getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    @Test public void walletShowsBalancesAndTheThreeHistoriesAndHidesAnEntry() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Dompet");
        String wallet = phone.screen();
        assertTrue(wallet, wallet.contains("Rp2.500.000") && wallet.contains("Rp3.559.000") && wallet.contains("ID pay-1"));
        phone.tap("Penarikan");
        assertTrue(phone.screen().contains("BCA · 1234567890 · Sari Wulandari"));
        phone.tap("Mutasi");
        // Tapping a ledger entry's product title opens that product's route.
        phone.tap("Desain logo dan identitas merek");
        assertEquals("product", phone.activity.route);
        phone.tap("Dompet");
        phone.tap("Mutasi");
        // Confirming the hide removes entry led-6 from the ledger, while led-5 and the Rp2.500.000
        // balance still show.
        phone.tap("Hapus dari riwayat");
        phone.tap("Konfirmasi");
        String ledger = phone.screen();
        assertFalse(ledger, ledger.contains("ID led-6"));
        assertTrue(ledger, ledger.contains("ID led-5") && ledger.contains("Rp2.500.000"));
    }

    @Test public void topUpShowsTheDecodedQrAndExpiryThenChecksAndCancels() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Dompet");
        phone.tap("Top up saldo");
        // A preset is tapped and then 75000 typed, so the payment screen must show the typed
        // amount, not the preset.
        phone.tap("Rp50.000");
        phone.type("Nominal top up (Rp)", "75000");
        phone.tap("Lanjutkan ke QRIS");
        String payment = phone.screen();
        assertTrue(payment, payment.contains("Pembayaran QRIS") && payment.contains("Rp75.000") && payment.contains("Berlaku hingga"));
        // The QR must be a bitmap wider than 100 pixels, so the payment payload was drawn into a
        // real image.
        ImageView qr = qr(phone.activity.getWindow().getDecorView());
        assertNotNull(payment, qr);
        assertTrue(qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 100);
        // Fetched once and read again after each tap: checking leaves it pending, and cancelling
        // with confirmation sets it to cancelled.
        JSONObject created = row(phone, "payments", "amount", "75000");
        phone.tap("Periksa pembayaran");
        assertEquals("pending", created.optString("status"));
        assertTrue(phone.screen().contains("Menunggu pembayaran"));
        phone.tap("Batalkan top up");
        phone.tap("Konfirmasi");
        assertEquals("cancelled", created.optString("status"));
        assertTrue(phone.screen().contains("Dibatalkan"));
    }

    @Test public void withdrawToABankAppearsUnderPenarikanAndTakesAmountAndFee() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Dompet");
        phone.tap("Tarik saldo");
        phone.tap("Rp100.000");
        phone.tap("BCA");
        phone.type("Nomor rekening", "1234567890");
        phone.type("Nama pemilik rekening", "Sari Wulandari");
        phone.tap("Tinjau penarikan");
        assertTrue(phone.screen().contains("Ajukan penarikan Rp100.000?"));
        phone.tap("Konfirmasi");
        phone.tap("Penarikan");
        String wallet = phone.screen();
        assertTrue(wallet, wallet.contains("Penarikan Rp100.000 diajukan ke BCA.") && wallet.contains("Diajukan"));
        // Counting occurrences with split and limit -1 shows the withdrawal list holds exactly one
        // entry with a hide button.
        assertEquals(wallet, 1, wallet.split("Hapus dari riwayat", -1).length - 1);
        // Available falls from 2,500,000 to 2,395,000, taking 105,000: the 100,000 amount plus a
        // 5,000 fee, and that sum shows as pending.
        assertEquals(2_395_000, wallet(phone, "u-sari", "available"));
        assertEquals(105_000, wallet(phone, "u-sari", "pending"));
    }

    @Test public void sellPhysicalWithAPickedPhotoAndTheCityFromTheDevice() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.type("Nama produk", "Kamera mirrorless bekas");
        phone.type("Harga jual (Rp)", "2500000");
        phone.tap("Pilih foto");
        // Tapping the photo button opens an OPEN_DOCUMENT picker for images, and pick answers it
        // with the PNG from photo().
        assertTrue(phone.screen().contains("pemilih dokumen menunggu: android.intent.action.OPEN_DOCUMENT image/*"));
        phone.pick(photo());
        // The city is cleared first, so the value checked later can only have come from the
        // location lookup.
        phone.type("Kota / kabupaten", "");
        phone.tap("Gunakan lokasi saya");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        // After coarse location is granted, these coordinates must fill the city field with
        // Bandung, shown bracketed as a field value.
        phone.locate(-6.91, 107.61);
        String located = phone.screen();
        assertTrue(located, located.contains("[Bandung]"));
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("Produk berhasil diterbitkan."));
        JSONObject product = row(phone, "products", "title", "Kamera mirrorless bekas");
        assertEquals("Bandung", product.optString("city"));
        // The picked photo is sent inline as a base64 PNG data URI.
        assertTrue(product.optString("image").startsWith("data:image/png;base64,"));
        assertEquals("my-products", phone.activity.route);
    }

    @Test public void sellAServiceAndAnAuctionWithStepAndDuration() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.tap("Jasa");
        phone.type("Nama produk", "Servis laptop ke rumah");
        phone.type("Harga jual (Rp)", "150000");
        phone.tap("Terbitkan produk");
        assertEquals("service", row(phone, "products", "title", "Servis laptop ke rumah").optString("product_type"));
        phone.tap("Jual");
        phone.tap("Lelang");
        phone.type("Nama produk", "Jam tangan antik 1970");
        phone.type("Harga jual (Rp)", "800000");
        phone.type("Kenaikan tawaran minimum (Rp)", "25000");
        phone.choose("Durasi lelang", "7 hari");
        phone.choose("Cara penyerahan", "COD / temu langsung");
        phone.tap("Terbitkan produk");
        JSONObject auction = row(phone, "products", "title", "Jam tangan antik 1970");
        assertEquals("auction", auction.optString("kind"));
        assertEquals(25_000, auction.optLong("minimum_step"));
        assertEquals("cod", auction.optString("handover"));
        // A seven-day auction ends 168 hours out; toHours truncates, so 167 covers the time spent
        // between publishing and this check.
        long days = java.time.Duration.between(java.time.Instant.now(), java.time.Instant.parse(auction.optString("ends_at"))).toHours();
        assertTrue(String.valueOf(days), days >= 167 && days <= 168);
    }

    @Test public void sellDigitalUploadsTheFileAndSendsTheSharedGroup() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.tap("Produk digital");
        phone.type("Nama produk", "Preset Lightroom Senja");
        phone.type("Harga jual (Rp)", "45000");
        phone.tap("File");
        phone.tap("Pilih PDF, EPUB, atau ZIP");
        assertTrue(phone.screen().contains("pemilih dokumen menunggu"));
        // The picker gets a minimal PDF named panduan.pdf, whose name must then show on the form.
        phone.pick(file("panduan.pdf", "%PDF-1.4\n%%EOF\n".getBytes()));
        assertTrue(phone.screen().contains("panduan.pdf"));
        // A second data row holding an access code becomes the second item in the same group as
        // the file.
        phone.tap("+ Tambah data");
        phone.type("Teks atau kode akses", "KODE-SENJA-1");
        phone.tap("Terbitkan produk");
        String published = phone.screen();
        assertTrue(published, published.contains("Produk berhasil diterbitkan."));
        // In shared mode, groups[0] holds the file item first, whose file_id must exist in files,
        // and then the text item.
        JSONObject digital = row(phone, "products", "title", "Preset Lightroom Senja").optJSONObject("digital");
        assertEquals("shared", digital.optString("mode"));
        JSONArray items = digital.optJSONArray("groups").optJSONArray(0);
        assertEquals("panduan.pdf", items.optJSONObject(0).optString("filename"));
        assertNotNull(row(phone, "files", "id", items.optJSONObject(0).optString("file_id")));
        assertEquals("KODE-SENJA-1", items.optJSONObject(1).optString("content"));
    }

    @Test public void editPhysicalKeepsTheDiscountThenArchiveReactivateAndDelete() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.type("Nama produk", "Sepeda lipat 20 inci");
        phone.type("Harga jual (Rp)", "3000000");
        phone.type("Harga diskon (Rp, opsional)", "2700000");
        phone.tap("Terbitkan produk");
        JSONObject product = row(phone, "products", "title", "Sepeda lipat 20 inci");
        // With a discount, price stores the discounted 2,700,000 and the form later shows both
        // prices.
        assertEquals(2_700_000, product.optLong("price"));
        phone.tap("Edit produk");
        String form = phone.screen();
        assertTrue(form, form.contains("[3000000]") && form.contains("[2700000]"));
        phone.type("Harga diskon (Rp, opsional)", "2600000");
        phone.tap("Simpan perubahan");
        // Saving a new discount moves price to 2,600,000 while original_price stays at 3,000,000.
        assertEquals(2_600_000, product.optLong("price"));
        assertEquals(3_000_000, product.optLong("original_price"));
        // Archive, reactivate and delete each change status on the same row, and the deleted
        // product disappears from the list.
        phone.tap("Arsipkan");
        assertEquals("archived", product.optString("status"));
        phone.tap("Aktifkan kembali");
        assertEquals("active", product.optString("status"));
        phone.tap("Hapus produk");
        phone.tap("Konfirmasi");
        assertEquals("deleted", product.optString("status"));
        assertFalse(phone.screen().contains("Sepeda lipat 20 inci"));
    }

    @Test public void editDigitalLoadsItsStockAndSendsUnchangedItemsByIdWithTheRevision() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.tap("Produk digital");
        phone.type("Nama produk", "Kode akses kelas menulis");
        phone.type("Harga jual (Rp)", "99000");
        phone.type("Teks atau kode akses", "AKSES-001");
        phone.tap("Terbitkan produk");
        JSONObject product = row(phone, "products", "title", "Kode akses kelas menulis");
        // The item id is taken before the edit so it can be compared after saving.
        String itemId = product.optJSONObject("digital").optJSONArray("groups").optJSONArray(0).optJSONObject(0).optString("id");
        phone.tap("Edit produk");
        assertTrue(phone.screen().contains("[AKSES-001]"));
        phone.type("Nama produk", "Kode akses kelas menulis kreatif");
        phone.tap("Simpan perubahan");
        JSONObject digital = product.optJSONObject("digital");
        assertEquals("Kode akses kelas menulis kreatif", product.optString("title"));
        // After a title-only edit the revision becomes 2 and the untouched item keeps its id, so
        // unchanged stock is sent by id rather than recreated.
        assertEquals(2, digital.optInt("revision"));
        assertEquals(itemId, digital.optJSONArray("groups").optJSONArray(0).optJSONObject(0).optString("id"));
    }

    @Test public void requestListSearchesFiltersSortsByAreaAndResets() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Beranda");
        phone.tap("Lihat semua");
        // The list opens on 2 physical requests; searching laptop narrows it to 1.
        assertTrue(phone.screen().contains("2 permintaan · Produk fisik"));
        phone.type("Cari permintaan", "laptop");
        assertTrue(phone.screen().contains("1 permintaan · Produk fisik"));
        // A search with a term followed by reset brings back the full count.
        phone.type("Cari permintaan", "sepeda");
        phone.tap("Reset pencarian");
        assertTrue(phone.screen().contains("2 permintaan · Produk fisik"));
        phone.tap("Jasa");
        assertTrue(phone.screen().contains("Fotografer prewedding di Bandung"));
        phone.tap("Produk fisik");
        // Moving from newest to largest budget puts the laptop request above the desk one.
        phone.tap("Terbaru");
        phone.tap("Anggaran terbesar");
        String sorted = phone.screen();
        assertTrue(sorted, sorted.indexOf("Dicari laptop bekas") < sorted.indexOf("Meja kerja kayu jati"));
        // Setting the city to Medan keeps the laptop request and hides the desk request.
        phone.tap("Atur lokasi");
        phone.choose("Pilih kota", "Medan");
        phone.tap("Terapkan lokasi");
        String medan = phone.screen();
        assertTrue(medan, medan.contains("Dicari laptop bekas") && !medan.contains("Meja kerja kayu jati"));
    }

    @Test public void createARequestOfferFromAnotherAccountAndAcceptIt() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Beranda");
        phone.tap("Lihat semua");
        phone.tap("+  Buat permintaan");
        phone.type("Judul kebutuhan", "Tas ransel kamera");
        phone.type("Anggaran rupiah", "300000");
        phone.tap("Buat permintaan");
        assertEquals("request", phone.activity.route);
        // After creating the 300,000 request the held balance is 3,859,000.
        assertEquals(3_859_000, wallet(phone, "u-sari", "held"));
        // focus holds the new request's id, used to find its offer and later its order.
        String requestId = phone.activity.focus;
        // Logs out and signs in as a second account to make the offer, then returns to the owner
        // to accept it.
        phone.tap("Akun");
        phone.tap("Keluar");
        phone.tap("Konfirmasi");
        phone.tap("Akun");
        phone.type("Email", "budi@quarivik.test");
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        phone.tap("Beranda");
        phone.tap("Lihat semua");
        phone.tap("Tas ransel kamera");
        phone.tap("Ajukan penawaran");
        phone.type("Harga total", "280000");
        phone.type("Detail penawaran", "Ransel Lowepro bekas, masih mulus");
        phone.tap("Lanjutkan");
        // Continuing from the offer form saves the offer as submitted for this request.
        assertEquals("submitted", row(phone, "offers", "request_id", requestId).optString("status"));
        phone.tap("Akun");
        phone.tap("Penawaran saya");
        assertTrue(phone.screen().contains("Tas ransel kamera"));
        phone.tap("Akun");
        phone.tap("Keluar");
        phone.tap("Konfirmasi");
        phone.tap("Akun");
        phone.type("Email", "sari@quarivik.test");
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        phone.tap("Permintaan saya");
        phone.tap("Tas ransel kamera");
        phone.tap("Terima penawaran");
        phone.tap("Konfirmasi");
        // Accepting opens the order route, focused on the order created for this request.
        assertEquals("order", phone.activity.route);
        assertEquals(row(phone, "orders", "request_id", requestId).optString("id"), phone.activity.focus);
    }

    @Test public void deletingARequestGivesTheBudgetBack() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Akun");
        phone.tap("Permintaan saya");
        phone.tap("Meja kerja kayu jati minimalis");
        phone.tap("Hapus permintaan");
        phone.tap("Konfirmasi");
        // Deleting req-meja marks it deleted and returns its budget: available goes from 2,500,000
        // to 4,000,000, so 1,500,000 came back.
        assertEquals("deleted", row(phone, "requests", "id", "req-meja").optString("status"));
        assertEquals(4_000_000, wallet(phone, "u-sari", "available"));
        phone.tap("Akun");
        phone.tap("Permintaan saya");
        assertTrue(phone.screen().contains("Belum ada permintaan."));
    }
}
