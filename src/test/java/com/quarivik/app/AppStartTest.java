/*
 * Checks what a cold start shows and how the app's shell behaves: the splash gives way to a home
 * screen filled from the server catalog, and the bottom dock switches tabs. It also covers a wide
 * screen widening the dock, back stepping out route by route, pressed dock items animating, and
 * resources and the dark theme resolving. The count helper tallies labels that stand on their own
 * line in screen().
 */
package com.quarivik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The splash is already gone once launch returns, and each of the dock's five labels appears
     * as a separate line.
     */
    @Test public void launcherStartShowsSplashThenHomeWithServerCatalogAndEachTab() {
        Phone phone = new Phone().launch();
        assertFalse(phone.activity.splashVisible());
        String home = phone.screen();
        assertTrue(home, home.contains("sound: launch"));
        assertTrue(home, home.contains("Selamat datang di Quarivik."));
        assertTrue(home, home.contains("Meja kerja kayu jati minimalis") && home.contains("E-book Panduan Fotografi Ponsel"));
        assertEquals(5, count(home, "Beranda", "Cari", "Jual", "Dompet", "Akun"));
        phone.tap("Cari");
        assertTrue(phone.screen().contains("Jelajahi produk"));
        phone.tap("Jual");
        // The Jual tab is gated for signed-out users.
        assertTrue(phone.screen().contains("Masuk dengan akun Quarivik untuk membuka bagian ini."));
        phone.tap("Akun");
        assertTrue(phone.screen().contains("Selamat datang kembali."));
    }

    /**
     * An 800dp-wide configuration gives the dock seven tabs, with Lelang at tab index 4.
     */
    @Test @Config(qualifiers = "w800dp-h1280dp") public void wideScreenDockHasSevenTabs() {
        Phone phone = new Phone().launch();
        assertEquals(7, count(phone.screen(), "Beranda", "Produk", "Cari", "Jual", "Lelang", "Dompet", "Akun"));
        phone.tap("Lelang");
        assertEquals(4, phone.activity.tab);
        assertTrue(phone.screen().contains("Ruang lelang"));
        phone.tap("Cari");
        assertTrue(phone.screen().contains("Mulai dari kebutuhan."));
    }

    /**
     * Back first clears the route, then returns to tab 0, and only a press on the home tab
     * finishes the activity.
     */
    @Test public void backLeavesTheRouteThenTheTabThenTheApp() {
        Phone phone = new Phone().launch();
        phone.tap("Cari");
        phone.tap("Lihat Tas kulit selempang handmade");
        assertEquals("product", phone.activity.route);
        phone.back();
        assertEquals("", phone.activity.route);
        assertEquals(1, phone.activity.tab);
        phone.back();
        assertEquals(0, phone.activity.tab);
        assertFalse(phone.activity.isFinishing());
        phone.back();
        assertTrue(phone.activity.isFinishing());
    }

    /**
     * While pressed, the dock cell keeps scale 1 and only its icon frame shrinks to 0.88, or for
     * Jual the badge inside that frame; advancing 400 ms lets each animation finish before the
     * scale is read.
     */
    @Test public void pressingADockItemShrinksItsIconOrSellBadgeNotTheCell() {
        Phone phone = new Phone().launch();
        for (String label : new String[]{"Dompet", "Jual"}) {
            ViewGroup item = (ViewGroup) phone.find(label);
            ViewGroup frame = (ViewGroup) item.getChildAt(0);
            View symbol = "Jual".equals(label) ? frame.getChildAt(0) : frame;
            item.setPressed(true);
            phone.advance(400);
            assertEquals(label, 1f, item.getScaleX(), 0.001f);
            assertEquals(label, 0.88f, symbol.getScaleX(), 0.001f);
            item.setPressed(false);
            phone.advance(400);
            assertEquals(label, 1f, symbol.getScaleX(), 0.001f);
        }
    }

    /**
     * After 'Gelap' is stored as the theme and the screen redrawn, the controls context must
     * report a non-light theme; the default of true makes a missing attribute fail the check.
     */
    @Test public void resourcesResolveByTheIdsOfR() throws Exception {
        Phone phone = new Phone().launch();
        MainActivity activity = phone.activity;
        assertNotNull(activity.getDrawable(R.drawable.web_home));
        assertTrue(activity.getResources().openRawResource(R.raw.terms_and_privacy).readAllBytes().length > 0);
        assertTrue(activity.getString(R.string.google_app_id).startsWith("1:"));
        activity.api.prefs.edit().putString("theme", "Gelap").apply();
        activity.redrawAtScroll();
        TypedArray colors = activity.controlsContext().obtainStyledAttributes(new int[]{android.R.attr.isLightTheme});
        assertFalse(colors.getBoolean(0, true));
        colors.recycle();
    }

    /**
     * Counts each label at most once, and only when it fills a whole line, so a label inside a
     * longer line such as a heading is not counted.
     */
    private static int count(String screen, String... labels) {
        int found = 0;
        for (String label : labels) if (screen.contains("\n" + label + "\n")) found++;
        return found;
    }
}
