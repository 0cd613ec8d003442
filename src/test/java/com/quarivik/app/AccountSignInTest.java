/*
 * Drives the app's account flows end to end on a Robolectric-run Phone: email and password
 * sign-in, the Google button, registration with a location fix and an emailed eight-digit code,
 * password reset, verification resend, profile editing, theme persistence, the terms dialog and
 * sign-out. Each test taps and types by visible label and reads the rendered screen() text for
 * toasts, dialogs, mail lines and opened intents. It then checks the server's JSON db or the app's
 * preferences for the lasting effect. The private user helper reads the db under the server's lock
 * and hands back a copy, so checks never hold a live row.
 */
package com.quarivik.app;

import static com.quarivik.app.Accounts.signedIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import device.Phone;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
    /**
     * Finds the first user row, in db order, whose email field equals the given email, and returns
     * null when none matches. The search runs under the server's lock. The match is rebuilt from
     * its toString() into a new JSONObject, so the caller gets a detached snapshot rather than the
     * row the server keeps changing.
     */
    private static JSONObject user(Phone phone, String email) throws Exception {
        synchronized (phone.server) {
            var users = phone.server.db.getJSONArray("users");
            for (int index = 0; index < users.length(); index++)
                if (email.equals(users.getJSONObject(index).optString("email"))) return new JSONObject(users.getJSONObject(index).toString());
        }
        return null;
    }

    /**
     * Walks a signed-in account from its overview through public profiles, profile editing, saved
     * items and sign-out, and finally proves the old session token no longer works on the server.
     */
    @Test public void accountOverviewProfilesDataEditSavedAndLogout() throws Exception {
        Phone phone = signedIn("sari@quarivik.test");
        String overview = phone.screen();
        assertTrue(overview, overview.contains("toast: Berhasil masuk.") && overview.contains("Ruang pribadimu."));
        // The overview figures come from the seeded account: a balance of Rp2.500.000, three
        // products and three transactions.
        assertTrue(overview, overview.contains("Rp2.500.000") && overview.contains("3 produk") && overview.contains("3 transaksi"));
        phone.tap("Barang saya");
        assertEquals("my-products", phone.activity.route);
        phone.tap("Akun");
        phone.tap("Lihat profil publik");
        String own = phone.screen();
        assertTrue(own, own.contains("Pengikut\n128") && own.contains("Tas kulit selempang handmade"));
        phone.tap("Beranda");
        // Another seller's profile must list only that seller's items, so the signed-in user's own
        // bag must be absent.
        phone.tap("Made Wirawan");
        String seller = phone.screen();
        assertTrue(seller, seller.contains("Sepeda dan karya seni dari Bali.") && seller.contains("Sepeda lipat 20 inci"));
        assertFalse(seller, seller.contains("Tas kulit selempang handmade"));

        phone.tap("Akun");
        phone.tap("Lihat data akun");
        assertTrue(phone.screen().contains("sariwulan"));
        phone.tap("Edit profil");
        phone.type("Nama tampilan", "Sari W.");
        phone.type("Kota", "Yogyakarta");
        phone.tap("Simpan perubahan");
        String data = phone.screen();
        assertTrue(data, data.contains("Data akun") && data.contains("Sari W.") && data.contains("Yogyakarta"));
        // The edit must reach the server and not only the screen, so the city is read back from
        // the db row.
        assertEquals("Yogyakarta", user(phone, "sari@quarivik.test").getString("city"));
        phone.tap("Akun");
        assertTrue(phone.screen().contains("Sari W."));

        phone.tap("Disimpan");
        String saved = phone.screen();
        assertTrue(saved, saved.contains("Kain batik tulis motif parang") && saved.contains("Lukisan kanvas pemandangan sawah Ubud"));
        // Only favourited items appear here; the bicycle is a listing that is not saved.
        assertFalse(saved, saved.contains("Sepeda lipat 20 inci"));

        phone.tap("Akun");
        // The token is captured before sign-out so it can be replayed afterwards.
        String session = phone.activity.api.prefs.getString("session", "");
        assertFalse(session.isEmpty());
        phone.tap("Keluar");
        phone.tap("Konfirmasi");
        // Sign-out needs the confirmation tap, after which the stored session key is removed
        // entirely, not just emptied.
        assertFalse(phone.activity.api.prefs.contains("session"));
        assertTrue(phone.screen().contains("Selamat datang di Quarivik."));
        // A raw HTTP call outside the app replays the old bearer token; the 401 shows the server
        // revoked the session rather than the app only forgetting it.
        HttpURLConnection old = (HttpURLConnection) new URL(phone.server.origin() + "/api/android-notifications").openConnection();
        old.setRequestProperty("Authorization", "Bearer " + session);
        assertEquals(401, old.getResponseCode());
    }

    /**
     * The theme choice is written so that a restart reads it back; after switching back to light,
     * the toggle offers the dark theme again, rendered as bracketed control text.
     */
    @Test public void themeSwitchIsKeptAcrossRestarts() {
        Phone phone = new Phone().launch();
        assertFalse(phone.activity.dark);
        phone.tap("Gunakan tema gelap");
        assertTrue(phone.activity.dark);
        phone.restart();
        assertTrue(phone.activity.dark);
        phone.tap("Gunakan tema terang");
        phone.restart();
        assertFalse(phone.activity.dark);
        assertTrue(phone.screen().contains("<Gunakan tema gelap>"));
    }

    /**
     * A wrong password keeps the login form up with the server's own error message, while correct
     * credentials for an unverified account lead to the verification screen with the email filled
     * in.
     */
    @Test public void loginWrongPasswordShowsServerMessageAndUnverifiedGoesToVerification() {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.type("Email", "sari@quarivik.test");
        phone.type("Kata sandi", "salah1234");
        phone.enter();
        String wrong = phone.screen();
        assertTrue(wrong, wrong.contains("toast: Email atau kata sandi salah.") && wrong.contains("Selamat datang kembali."));
        phone.type("Email", "rina@quarivik.test");
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        String verify = phone.screen();
        assertTrue(verify, verify.contains("Verifikasi email.") && verify.contains("[rina@quarivik.test]"));
        // No session is saved until the email is verified.
        assertFalse(phone.activity.api.prefs.contains("session"));
    }

    /**
     * Both requests answer with neutral wording that does not reveal whether the account exists;
     * the screen's 'surel:' lines show the mail the server produced.
     */
    @Test public void forgotPasswordAndResendVerificationShowTheServersMessage() {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Lupa kata sandi?");
        phone.type("Email", "budi@quarivik.test");
        phone.tap("Kirim tautan");
        String forgot = phone.screen();
        assertTrue(forgot, forgot.contains("toast: Jika email terdaftar, tautan atur ulang kata sandi sudah dikirim."));
        assertTrue(forgot, forgot.contains("surel: [mail] to budi@quarivik.test: Atur ulang kata sandi Quarivik"));
        phone.tap("Kembali ke masuk");
        phone.type("Email", "rina@quarivik.test");
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        // Signing in with the unverified account lands on the verification screen, whose 'Kirim
        // tautan' button resends the link.
        phone.tap("Kirim tautan");
        String resend = phone.screen();
        assertTrue(resend, resend.contains("toast: Jika akun belum terverifikasi, tautan verifikasi baru sudah dikirim ke email."));
        assertTrue(resend, resend.contains("surel: [mail] to rina@quarivik.test: Verifikasi email Quarivik"));
    }

    /**
     * Registration asks for the coarse location permission first. Denying it stops with a message,
     * and a second attempt with the permission granted and a fix completes registration and mails
     * a code.
     */
    @Test public void registerWithLocationDeniedOnceThenEmailCode() throws Exception {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Belum punya akun? Daftar");
        phone.type("Nama lengkap", "Nina Putri");
        phone.type("Email", "nina@quarivik.test");
        phone.type("Kata sandi", "rahasia999");
        phone.tap("Buat akun");
        assertTrue(phone.screen().contains("dibuka: android.content.pm.action.REQUEST_PERMISSIONS"));
        // Denial blocks registration instead of letting it go ahead without a location.
        phone.permission("ACCESS_COARSE_LOCATION", false);
        assertTrue(phone.screen().contains("Izin lokasi diperlukan."));
        phone.tap("Buat akun");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        phone.locate(-6.2, 106.8);
        String code = phone.screen();
        assertTrue(code, code.contains("Masukkan 8 digit yang dikirim ke nina@quarivik.test."));
        // The code is taken from the mail line on screen: exactly eight digits after 'kamu: '.
        Matcher mail = Pattern.compile("surel: .*kamu: ([0-9]{8})").matcher(code);
        assertTrue(code, mail.find());
        // The fix passed to locate is stored on the user row as registration_location.
        assertEquals(-6.2, user(phone, "nina@quarivik.test").getJSONObject("registration_location").getDouble("latitude"), 1e-9);

        // A four-digit entry is rejected on the form before any request is made, because the field
        // needs eight digits.
        phone.type("Kode verifikasi", "1234");
        phone.tap("Verifikasi dan masuk");
        assertTrue(phone.screen().contains("! Masukkan 8 digit kode dari email."));
        // Builds an eight-digit code certain to differ from the mailed one: if the mail holds
        // 00000000 it sends 00000001, otherwise 00000000, so the server must answer with the
        // wrong-code toast.
        phone.type("Kode verifikasi", mail.group(1).equals("00000000") ? "00000001" : "00000000");
        phone.tap("Verifikasi dan masuk");
        assertTrue(phone.screen().contains("toast: Kode verifikasi salah."));
        phone.type("Kode verifikasi", mail.group(1));
        phone.tap("Verifikasi dan masuk");
        String done = phone.screen();
        assertTrue(done, done.contains("toast: Email terverifikasi. Berhasil masuk.") && done.contains("Nina Putri"));
        // Only the correct code marks the user verified on the server.
        assertTrue(user(phone, "nina@quarivik.test").getBoolean("verified"));
    }

    /**
     * Checks the form-side rules before anything is sent, so no mail goes out and no permission
     * request opens.
     */
    @Test public void emailPasswordAndNameRulesAreCheckedOnTheForm() {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.type("Email", "sari@quarivik");
        phone.type("Kata sandi", "rahasia123");
        phone.enter();
        // An address without a dot in the domain is refused, and the error follows the bracketed
        // field value.
        assertTrue(phone.screen().contains("[sari@quarivik] ! Masukkan alamat email yang valid."));
        phone.type("Email", "sari@quarivik.test");
        phone.type("Kata sandi", "");
        phone.enter();
        assertTrue(phone.screen().contains("[] ! Masukkan kata sandi."));

        phone.tap("Belum punya akun? Daftar");
        phone.type("Nama lengkap", "N");
        phone.type("Email", "nina@quarivik.test");
        phone.type("Kata sandi", "rahasia999");
        phone.tap("Buat akun");
        // A one-letter name falls below the 2–80 character range.
        assertTrue(phone.screen().contains("[N] ! Gunakan 2–80 karakter."));
        phone.type("Nama lengkap", "Nina Putri");
        // Both passwords fail the same rule from different sides: 'pendek7' has 7 characters,
        // below 8, while 37 copies of 'é' are 37 characters but 74 bytes in UTF-8, over 72.
        for (String password : new String[]{"pendek7", "é".repeat(37)}) {
            phone.type("Kata sandi", password);
            phone.tap("Buat akun");
            assertTrue(password, phone.screen().contains("! Gunakan minimal 8 karakter dan maksimal 72 byte."));
        }
        // Every attempt failed validation, so the server has sent no mail and the location
        // permission was never requested.
        assertTrue(phone.server.mail().isEmpty());
        assertFalse(phone.screen().contains("REQUEST_PERMISSIONS"));
    }

    /**
     * A fix taken early goes stale: once the clock moves on 15 minutes, 'Buat akun' asks for a new
     * location instead of registering.
     */
    @Test public void registrationNeedsAFixUnderFourteenMinutesOldAndNotFromTheFuture() {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Belum punya akun? Daftar");
        phone.type("Nama lengkap", "Nina Putri");
        phone.type("Email", "nina@quarivik.test");
        phone.type("Kata sandi", "rahasia999");
        phone.tap("Ambil lokasi pendaftaran");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        phone.locate(-6.2, 106.8);
        assertTrue(phone.screen().contains("Lokasi pendaftaran diperoleh."));
        // 15 minutes is past the 14-minute limit the test name states, so the stored fix no longer
        // counts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        phone.tap("Buat akun");
        assertTrue(phone.screen().contains("Sedang mendapatkan lokasi…"));
        // This fix is dated 20 minutes ahead on the wall clock but carries the current
        // elapsed-realtime stamp, so only its time is wrong; the app must ignore it and keep
        // waiting.
        Location future = new Location(LocationManager.GPS_PROVIDER);
        future.setLatitude(-7.8);
        future.setLongitude(110.4);
        future.setTime(System.currentTimeMillis() + 20 * 60_000L);
        future.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(phone.app.getSystemService(LocationManager.class)).simulateLocation(future);
        phone.settle();
        assertTrue(phone.screen().contains("Sedang mendapatkan lokasi…"));
        // No code was mailed while no valid fix had been accepted.
        assertTrue(phone.server.mail().isEmpty());
        // A fresh, current fix is accepted, and exactly one mail is sent.
        phone.locate(-6.9, 107.6);
        assertTrue(phone.screen().contains("Masukkan kode email"));
        assertEquals(1, phone.server.mail().size());
    }

    /**
     * The Google button signs in an account the server already knows. A new Google account added
     * with phone.command instead goes to a finish-registration screen that needs a location, and
     * it ends verified without an email code.
     */
    @Test public void googleSignInKnownAccountThenNewAccountCompletesRegistration() throws Exception {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Lanjutkan dengan Google");
        String known = phone.screen();
        assertTrue(known, known.contains("toast: Berhasil masuk dengan Google.") && known.contains("Sari Wulandari"));
        phone.tap("Keluar");
        phone.tap("Konfirmasi");

        phone.command("account bayu@gmail.test Bayu Pratama");
        phone.tap("Akun");
        phone.tap("Lanjutkan dengan Google");
        assertTrue(phone.screen().contains("Selesaikan pendaftaran"));
        phone.tap("Gunakan lokasi dan buat akun");
        phone.permission("ACCESS_COARSE_LOCATION", true);
        phone.locate(-8.65, 115.2);
        String made = phone.screen();
        assertTrue(made, made.contains("toast: Akun Google berhasil didaftarkan.") && made.contains("Bayu Pratama"));
        JSONObject bayu = user(phone, "bayu@gmail.test");
        assertEquals(115.2, bayu.getJSONObject("registration_location").getDouble("longitude"), 1e-9);
        // Google accounts are stored as verified at once.
        assertTrue(bayu.getBoolean("verified"));
    }

    /**
     * The security check is marked required in the server's platform settings before launch. The
     * reset request is then held until the widget returns a token, and sent exactly once.
     */
    @Test public void requiredSecurityCheckHoldsTheRequestUntilTheWidgetsTokenThenSendsItOnce() throws Exception {
        Phone phone = new Phone();
        synchronized (phone.server) {
            phone.server.db.getJSONObject("platform").getJSONObject("turnstile").put("required", true);
        }
        phone.launch();
        phone.tap("Akun");
        phone.tap("Lupa kata sandi?");
        phone.type("Email", "budi@quarivik.test");
        phone.tap("Kirim tautan");
        // Time advances so that any held request would have gone out; the empty mail list shows it
        // was held.
        phone.advance(1000);
        String waiting = phone.screen();
        assertTrue(waiting, waiting.contains("Verifikasi keamanan") && waiting.contains("toast: Selesaikan verifikasi keamanan."));
        // Only the short toast appears, not the longer blocking message.
        assertFalse(waiting, waiting.contains("Selesaikan verifikasi keamanan terlebih dahulu."));
        assertTrue(phone.server.mail().isEmpty());
        phone.turnstile("XXXX.DUMMY.TOKEN");
        String sent = phone.screen();
        assertTrue(sent, sent.contains("Terverifikasi") && sent.contains("toast: Jika email terdaftar, tautan atur ulang kata sandi sudah dikirim."));
        // A second token from the widget must not resend the held request, so the mail count stays
        // at 1.
        phone.turnstile("XXXX.DUMMY.TOKEN");
        assertEquals(1, phone.server.mail().size());
    }

    /**
     * The legal dialog joins three texts: the terms, the app's own notice and the icon licence.
     */
    @Test public void termsFromTheLoginScreenShowTheThreeTexts() {
        Phone phone = new Phone().launch();
        phone.tap("Akun");
        phone.tap("Ketentuan dan privasi");
        String legal = phone.screen();
        assertTrue(legal, legal.startsWith("┌ dialog\nKetentuan dan privasi"));
        assertTrue(legal, legal.contains("Pembayaran dari pembeli ditahan oleh Quarivik sampai transaksi selesai."));
        assertTrue(legal, legal.contains("Quarivik untuk Android"));
        assertTrue(legal, legal.contains("Lucide (lucide.dev) dan dipakai di bawah Lisensi ISC."));
        phone.tap("Tutup");
        assertFalse(phone.screen().contains("┌ dialog"));
    }

    /**
     * Calling the API directly while signed out must surface the server's status and message on
     * ApiError; reaching fail() means the call answered instead.
     */
    @Test public void serverErrorReachesTheCallerAsApiErrorWithStatusAndMessage() throws Exception {
        Phone phone = new Phone().launch();
        try {
            phone.activity.api.action("favorite", QuarivikApi.json("product_id", "p-tas"));
            fail("signed-out action answered");
        } catch (QuarivikApi.ApiError error) {
            assertEquals(401, error.status);
            assertEquals("Masuk dengan akun Quarivik terlebih dahulu.", error.getMessage());
        }
    }
}
