package com.quarivik.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Marketplace screens: cached image loading, routing of in-app links, and helpers for rows,
// forms and dialogs.
final class MarketplaceScreens {
    private final MainActivity a;

    private interface Select { void apply(JSONObject item); }
    private interface Format { String apply(JSONObject item); }
    private interface Money { void apply(long amount); }

    /**
     * Three shared loader threads; the cache budget is 12 MB, counted in bitmap bytes.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    private static final LruCache<String, Bitmap> IMAGE_CACHE = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /**
     * The limit is checked before each chunk is written, so output never exceeds max bytes. Data
     * written before the error is left in place.
     */
    private static void copy(InputStream in, OutputStream out, long max) throws Exception {
        if (in == null || out == null) throw new IOException("File tidak tersedia.");
        byte[] buffer = new byte[65536]; long size = 0; int read;
        while ((read = in.read(buffer)) != -1) {
            if ((size += read) > max) throw new QuarivikApi.ApiError(413, "Berkas digital maksimal 100 MB.");
            out.write(buffer, 0, read);
        }
    }

    ImageView image(String url, int width, int height) { return image(url, width, height, false); }

    private ImageView image(String url, int width, int height, boolean edgeToEdge) {
        ImageView image = new ImageView(a);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(a.shape(a.soft, edgeToEdge ? 0 : 12, 0));
        image.setClipToOutline(!edgeToEdge);
        if (!edgeToEdge) image.setImageResource(R.drawable.quarivik);
        // With no image, keep the logo uncropped and start no load.
        if (url.isEmpty() || url.equals("/placeholder.svg")) {
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return image;
        }
        String key = imageKey(url);
        Bitmap cached = IMAGE_CACHE.get(key);
        if (cached != null) {
            image.setImageBitmap(cached);
            return image;
        }
        IMAGES.execute(() -> {
            try {
                byte[] bytes;
                if (url.startsWith("data:image/")) {
                    // Inline images over 3,000,000 characters are skipped, in line with the read
                    // cap for downloads.
                    if (url.length() > 3_000_000) return;
                    bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                } else if (url.matches("https://lh[0-9]+\\.googleusercontent\\.com/.*")
                        || url.startsWith("https://images.unsplash.com/")
                        || url.startsWith("https://quarivik.com/")) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so the bytes can only come from a host matched
                    // above.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(7000);
                    try (InputStream input = connection.getInputStream()) { bytes = QuarivikApi.read(input, 3_000_000); }
                    finally { connection.disconnect(); }
                } else return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halve the image until both sides fit within twice the requested size, with a
                // floor of 800. Example: a 4000x3000 image for a 300x200 view stops at 8, giving
                // 500x375.
                while (bounds.outWidth / options.inSampleSize > Math.max(800, width * 2)
                        || bounds.outHeight / options.inSampleSize > Math.max(800, height * 2)) options.inSampleSize *= 2;
                Bitmap bitmap = decodePhoto(bytes, options);
                if (bitmap != null) {
                    IMAGE_CACHE.put(key, bitmap);
                    // The bitmap is cached even if the activity is gone. Only the view update is
                    // skipped after destruction.
                    a.ui.post(() -> { if (!a.isDestroyed()) image.setImageBitmap(bitmap); });
                }
            } catch (Exception ignored) {
                // The soft placeholder remains visible when media cannot be loaded.
            }
        });
        return image;
    }

    private static String imageKey(String url) {
        // Data URLs are keyed by hash and length, so the cache does not hold multi-megabyte
        // strings as keys.
        return url.startsWith("data:")
                ? Integer.toHexString(url.hashCode()) + ":" + url.length() : url;
    }

    private static Bitmap decodePhoto(byte[] bytes, BitmapFactory.Options options) throws IOException {
        // On API 28+, ImageDecoder does the decode and takes only the sample size from the
        // options, so the manual EXIF step below is not used there.
        if (Build.VERSION.SDK_INT >= 28) return ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                (decoder, info, source) -> decoder.setTargetSampleSize(options.inSampleSize));
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Only data that begins with these two marker bytes is read for EXIF orientation. Anything
        // else, or a failed decode, is returned as is.
        if (source == null || bytes.length < 2 || (bytes[0] & 255) != 255
                || (bytes[1] & 255) != 216) return source;
        int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation < ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation > ExifInterface.ORIENTATION_ROTATE_270) return source;
        Matrix matrix = new Matrix();
        // Indexed by EXIF orientation 1 to 8, with slot 0 unused. Orientations 3 and 4 turn 180, 5
        // and 6 turn 90, 7 and 8 turn 270; the range check above keeps the index within the table.
        int rotation = new int[] { 0, 0, 0, 180, 180, 90, 90, 270, 270 }[orientation];
        boolean mirrored = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE
                || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL;
        // Mirroring is set first and rotation is post-applied, so a flipped image is mirrored
        // before it is turned.
        if (mirrored) matrix.setScale(-1, 1);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private boolean follow(String href) {
        // Only site-relative paths are routed. A leading "//" names another host and is refused.
        if (!href.startsWith("/") || href.startsWith("//")) return false;
        String path = Uri.parse(href).getEncodedPath();
        if (path == null) return false;
        // The limit of 4 keeps any tail in parts[3]. Example: "/produk/a%20b/x" gives section
        // "produk" and id "a b", and "/" gives an empty section, which is home.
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
            case "lelang": case "produk":
                // Without an id, auctions open tab 4 and products open tab 1.
                if (id.isEmpty()) a.go(!"lelang".equals(parts[1]) ? 1 : 4);
                else {
                    // Checked before opening: a product not in the loaded or search lists triggers
                    // a refresh from the server.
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
            // Returns false only for unknown sections, after telling the user.
            default: a.toast("Halaman ini belum tersedia di Quarivik Android."); return false;
        }
    }

    /**
     * When logged out, renders a sign-in prompt into the body and returns false so the caller
     * stops rendering.
     */
    private boolean requireAccount() {
        if (a.user() != null) return true;
        empty(a.body, "Masuk dengan akun Quarivik untuk membuka bagian ini.");
        add(a.body, "Masuk atau daftar", true, a::showLogin);
        return false;
    }

    private boolean own(String userId) {
        return a.user() != null && a.user().optString("id").equals(userId);
    }

    private JSONObject find(String collection, String id) {
        JSONObject item = find(a.items(collection), id);
        // Search results are consulted only for products and requests, and only while a search
        // area is set.
        if (item == null && a.searchArea != null
                && ("products".equals(collection) || "requests".equals(collection))) {
            item = find(a.searchItems(collection), id);
        }
        return item;
    }

    private JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    private void renderRows(String collection, String fallback, Format primary, Format secondary, Select open) {
        JSONArray items = a.items(collection);
        // An empty list shows the fallback card. Null entries are skipped.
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

    private void empty(LinearLayout parent, String text) {
        line(a.card(parent), text, 14, a.muted, false);
    }

    private TextView line(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView line = a.text(text, sp, color, bold);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = a.dp(5);
        parent.addView(line, params);
        return line;
    }

    private TextView add(LinearLayout parent, String text, boolean primary, Runnable action) {
        TextView button = a.button(text, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = a.dp(4); params.bottomMargin = a.dp(6);
        parent.addView(button, params);
        return button;
    }

    static String initials(String name) {
        // Initials take whole code points, so surrogate pairs are not split. Examples: "budi
        // santoso" gives "BS", "budi" gives "BI", and blank gives "M".
        String[] words = name.trim().split("\\s+");
        if (words[0].isEmpty()) return "M";
        String last = words[words.length - 1];
        String second = words.length > 1
                ? last.substring(0, last.offsetByCodePoints(0, 1))
                : last.codePointCount(0, last.length()) > 1
                ? last.substring(last.offsetByCodePoints(last.length(), -1)) : "";
        // Locale.ROOT keeps the casing independent of the device language.
        return (words[0].substring(0, words[0].offsetByCodePoints(0, 1)) + second)
                .toUpperCase(Locale.ROOT);
    }

    private Spinner select(LinearLayout parent, String label, String[] choices, int selected) {
        line(parent, label, 14, a.ink, true);
        Context spinnerContext = a.controlsContext();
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
        // selected must be a valid position; index() yields 0 when no choice matches.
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

    private void dialog(String title, LinearLayout form, Runnable accept) {
        ScrollView scrollView = new ScrollView(a); scrollView.addView(form);
        new AlertDialog.Builder(a.controlsContext()).setTitle(title).setView(scrollView)
                .setNegativeButton("Batal", null).setPositiveButton("Lanjutkan",
                        (dialog, button) -> accept.run()).show();
    }

    private void confirm(String title, String message, Runnable accept) {
        new AlertDialog.Builder(a.controlsContext()).setTitle(title).setMessage(message)
                .setNegativeButton("Batal", null)
                .setPositiveButton("Konfirmasi", (dialog, button) -> accept.run()).show();
    }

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
            // Blank, non-numeric, overflowing, zero or negative input is refused with a toast.
            if (value == null || value < 1) a.toast("Masukkan nominal yang valid.");
            else accept.apply(value);
        });
    }

    private static String value(EditText input) { return input.getText().toString().trim(); }

    private static Long number(EditText input) {
        try { return Long.parseLong(value(input)); } catch (NumberFormatException ignored) { return null; }
    }

    private static int index(String[] values, String selected) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) return i;
        return 0;
    }

    private static void put(JSONObject item, String key, Object value) {
        // Wraps the checked JSON error so callers inside lambdas need not handle it.
        try { item.put(key, value); } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * Keeps the date part of an ISO timestamp. Anything shorter than ten characters gives an empty
     * string.
     */
    private static String date(String iso) { return iso.length() >= 10 ? iso.substring(0, 10) : ""; }

    private static String firstName(JSONObject user) {
        String name = user.optString("display_name");
        if (name.isEmpty()) name = user.optString("name");
        // Falls back to "name" when no display name is set, and keeps the text before the first
        // space.
        return name.trim().split(" ", 2)[0];
    }

    private static String label(String type) {
        // Any type other than digital or service is shown as a physical product.
        return "digital".equals(type) ? "Produk digital"
                : "service".equals(type) ? "Jasa" : "Produk fisik";
    }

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
            // Unknown codes are shown as they are. "requested" and "submitted" share one label.
            default: return code;
        }
    }
}
