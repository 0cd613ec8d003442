/*
 * Robolectric tests that drive the app through a device.Phone as a user would, by tapping and
 * typing visible texts, then check the printed screen and the rows in the server replacement's
 * database. Wallet limits are tested against a known balance: setAvailable writes it straight into
 * the users row with id u-sari, and the app is then restarted. The sell-form tests try one bad
 * input at a time and expect the product count to end where it began. They also expect an accepted
 * digital product to reach the server with its per-unit data, stock and handover.
 */
package com.quarivik.app;

import static com.quarivik.app.WalletSellRequestJobsTest.file;
import static com.quarivik.app.Accounts.row;
import static com.quarivik.app.Accounts.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the wallet and sell jobs rest on: amounts, account numbers, the sell form's checks, the digital stock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletSellRequestRulesTest {
    /**
     * Writes the balance while holding the server object's monitor, so the write does not
     * interleave with other code that synchronizes on that same object. Callers restart the app
     * afterwards so the wallet screens are built again.
     */
    static void setAvailable(Phone phone, long amount) throws Exception {
        synchronized (phone.server) {
            row(phone, "users", "id", "u-sari").optJSONObject("wallet").put("available", amount);
        }
    }

    @Test public void amountPresetsAndBounds() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Dompet");
        phone.tap("Top up saldo");
        String topUp = phone.screen();
        // The top-up screen offers presets such as Rp500.000 and, unlike the withdrawal screen, no
        // Maksimum button.
        assertTrue(topUp, topUp.contains("Rp500.000") && !topUp.contains("Maksimum"));
        // Each value lies outside Rp1.000 to Rp100.000.000: 999 is one rupiah under the floor,
        // 100000001 one over the ceiling, and the empty string is no number at all. Every one must
        // show the same range error.
        for (String refused : new String[]{"999", "100000001", ""}) {
            phone.type("Nominal top up (Rp)", refused);
            phone.tap("Lanjutkan ke QRIS");
            assertTrue(refused, phone.screen().contains("! Masukkan Rp1.000 sampai Rp100.000.000."));
        }
        // The floor itself, 1000, is accepted and moves the activity to the payment route.
        phone.type("Nominal top up (Rp)", "1000");
        phone.tap("Lanjutkan ke QRIS");
        assertEquals("payment", phone.activity.route);

        // With 65,000 available, the ceiling is 65,000 minus the Rp5.000 admin fee named in the
        // low-balance message, which is 60,000. The Rp100.000 preset lies above that and must not
        // be offered, while Rp50.000 still is.
        setAvailable(phone, 65_000);
        phone.restart();
        phone.tap("Dompet");
        phone.tap("Tarik saldo");
        String withdraw = phone.screen();
        assertTrue(withdraw, withdraw.contains("Rp50.000\nMaksimum") && !withdraw.contains("Rp100.000"));
        phone.tap("Maksimum");
        // Maksimum fills the amount field with exactly that ceiling.
        assertTrue(phone.screen().contains("[60000]"));
        // 60001 is one over the 60,000 ceiling and 9999 one under the Rp10.000 floor.
        for (String refused : new String[]{"60001", "9999"}) {
            phone.type("Nominal lain (Rp)", refused);
            phone.tap("Tinjau penarikan");
            assertTrue(refused, phone.screen().contains("! Masukkan nominal Rp10.000 sampai Rp60.000."));
        }

        // 14,999 is one short of the 15,000 that the Rp10.000 minimum plus the Rp5.000 fee need.
        // The wallet therefore refuses with the low-balance message, and the route stays empty.
        setAvailable(phone, 14_999);
        phone.restart();
        phone.tap("Dompet");
        phone.tap("Tarik saldo");
        assertTrue(phone.screen().contains("Saldo kurang. Penarikan minimal Rp10.000 dan biaya admin Rp5.000."));
        assertEquals("", phone.activity.route);
    }

    @Test public void withdrawalAccountPatternsAndHolderName() {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Dompet");
        phone.tap("Tarik saldo");
        phone.tap("Rp10.000");
        // Each row holds the method to tap, the label of the number field, the label of the holder
        // field, the number typed, and whether the confirm dialog must appear. Bank numbers pass
        // at 6 and 24 digits but fail at 5 or with a dash. Wallet numbers pass when they start 08
        // or 628 and at 14 digits, and fail when they start 07, at 6 digits or at 15.
        String[][] cases = {
                {"BCA", "Nomor rekening", "Nama pemilik rekening", "123456", "yes"}, {"BCA", "Nomor rekening", "Nama pemilik rekening", "12345", "no"},
                {"BCA", "Nomor rekening", "Nama pemilik rekening", "1234-5678", "no"}, {"SeaBank", "Nomor rekening", "Nama pemilik rekening", "123456789012345678901234", "yes"},
                {"DANA", "Nomor HP terdaftar", "Nama pemilik dompet", "0812345678", "yes"}, {"DANA", "Nomor HP terdaftar", "Nama pemilik dompet", "62812345678", "yes"},
                {"OVO", "Nomor HP terdaftar", "Nama pemilik dompet", "0712345678", "no"}, {"OVO", "Nomor HP terdaftar", "Nama pemilik dompet", "081234", "no"},
                {"OVO", "Nomor HP terdaftar", "Nama pemilik dompet", "08123456789012", "yes"}, {"GoPay", "Nomor HP terdaftar", "Nama pemilik dompet", "081234567890123", "no"}};
        for (String[] each : cases) {
            phone.tap(each[0]);
            phone.type(each[1], each[3]);
            phone.type(each[2], "Sari Wulandari");
            phone.tap("Tinjau penarikan");
            String screen = phone.screen();
            // The message names both method and number, so a failure says which row broke.
            assertEquals(each[0] + " " + each[3], "yes".equals(each[4]), screen.contains("Ajukan penarikan Rp10.000?"));
            // An accepted row leaves the confirm dialog open; Batal closes it without submitting,
            // so the form is in front again.
            if (screen.contains("┌ dialog")) phone.tap("Batal");
            // Switching to BRI after every row means the next row's method is tapped as a change,
            // even when two rows in a row both use OVO.
            phone.tap("BRI");
        }
        // BRI is selected at this point. A valid number with a holder name of only spaces must
        // still be refused, so blank names count as empty.
        phone.type("Nomor rekening", "1234567890");
        phone.type("Nama pemilik rekening", "  ");
        phone.tap("Tinjau penarikan");
        assertTrue(phone.screen().contains("! Nama pemilik wajib diisi."));
        // None of the reviews above, whether confirmed and then cancelled or refused, may add a
        // withdrawal; the table must still hold two rows.
        assertEquals(2, phone.server.db.optJSONArray("withdrawals").length());
    }

    @Test public void sellFormRefusesShortNameEmptyPriceNonImagePhotoBothForAuctionsAndFarPoints() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        // The product count is taken first, and the last line checks that none of the refusals
        // below changed it.
        int before = phone.server.db.optJSONArray("products").length();
        phone.tap("Jual");
        // A three-letter name, an empty price and a zero stock all give the same combined toast.
        // Each is tried on its own, with the other fields valid, so each one is shown to be
        // refused.
        phone.type("Nama produk", "Kam");
        phone.type("Harga jual (Rp)", "2500000");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Periksa nama, harga, stok, dan kota."));
        phone.type("Nama produk", "Kamera saku");
        phone.type("Harga jual (Rp)", "");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Periksa nama, harga, stok, dan kota."));
        phone.type("Harga jual (Rp)", "900000");
        phone.type("Stok tersedia", "0");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Periksa nama, harga, stok, dan kota."));
        phone.type("Stok tersedia", "1");
        phone.tap("Pilih foto");
        assertTrue(phone.screen().contains("pemilih dokumen menunggu: android.intent.action.OPEN_DOCUMENT image/*"));
        phone.pick(file("catatan.txt", "bukan foto".getBytes()));
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Pilih foto JPEG, PNG, atau WebP."));
        // The city is cleared and a fix at 0.5, −30 is given. The app names no city there, says so
        // and keeps the field empty, so publishing then fails the city check.
        phone.type("Kota / kabupaten", "");
        phone.locate(0.5, -30);
        phone.tap("Gunakan lokasi saya");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        String far = phone.screen();
        assertTrue(far, far.contains("toast: Kota belum dikenali. Masukkan kota secara manual.") && far.contains("Kota / kabupaten\n[]"));
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Periksa nama, harga, stok, dan kota."));
        // Auctions refuse the delivery choice that lets the buyer pick courier or COD, and they
        // also refuse an empty minimum bid step.
        phone.tap("Lelang");
        phone.type("Kota / kabupaten", "Jakarta");
        phone.choose("Cara penyerahan", "Pembeli memilih kurir atau COD");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Untuk lelang, pilih kurir atau COD."));
        phone.choose("Cara penyerahan", "Kirim kurir");
        phone.type("Kenaikan tawaran minimum (Rp)", "");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Masukkan kenaikan tawaran minimum."));
        assertEquals(before, phone.server.db.optJSONArray("products").length());
    }

    @Test public void digitalStockPerUnitFollowsTheUnitsAndThePlanReachesTheServer() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        phone.tap("Jual");
        phone.tap("Produk digital");
        phone.type("Nama produk", "Voucher kelas yoga");
        phone.type("Harga jual (Rp)", "60000");
        // In auction mode only winner data is offered; the per-unit option appears only for direct
        // sales.
        phone.tap("Lelang");
        String auction = phone.screen();
        assertTrue(auction, auction.contains("Data untuk pemenang") && !auction.contains("Data berbeda untuk tiap stok"));
        phone.tap("Jual langsung");
        phone.tap("Data berbeda untuk tiap stok");
        // Starting from one unit, two additions give Stok 3, and the stock field follows at 3.
        // Removing one unit brings both down to 2.
        phone.tap("+ Tambah stok");
        phone.tap("+ Tambah stok");
        assertTrue(phone.screen().contains("Stok 3"));
        assertTrue(phone.screen().contains("Stok tersedia\n[3]"));
        phone.tap("Hapus stok ini");
        assertTrue(phone.screen().contains("Stok tersedia\n[2]"));
        // Publishing with the units' data still empty is refused before any link is checked.
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Lengkapi semua data digital sebelum menyimpan."));
        phone.tap("Tautan");
        phone.type("Tautan HTTPS", "http://yoga.example/1");
        phone.type("Teks atau kode akses", "YOGA-2");
        phone.tap("Terbitkan produk");
        assertTrue(phone.screen().contains("toast: Tautan harus diawali https://."));
        phone.type("Tautan HTTPS", "https://yoga.example/1");
        phone.tap("Terbitkan produk");
        // The saved row must show individual mode and stock 2, taken from the units. It also holds
        // one group per unit, with the link first and YOGA-2 second, and automatic handover.
        JSONObject product = row(phone, "products", "title", "Voucher kelas yoga");
        JSONObject digital = product.optJSONObject("digital");
        assertEquals("individual", digital.optString("mode"));
        assertEquals(2, product.optInt("stock"));
        JSONArray groups = digital.optJSONArray("groups");
        assertEquals("link", groups.optJSONArray(0).optJSONObject(0).optString("kind"));
        assertEquals("https://yoga.example/1", groups.optJSONArray(0).optJSONObject(0).optString("content"));
        assertEquals("YOGA-2", groups.optJSONArray(1).optJSONObject(0).optString("content"));
        assertEquals("automatic", product.optString("handover"));
        assertFalse(phone.screen().contains("Lengkapi"));
    }
}
