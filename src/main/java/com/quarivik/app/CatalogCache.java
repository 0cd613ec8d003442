/*
 * Keeps a trimmed copy of the public catalog response in the app cache directory so it can be read
 * back later. save filters the response's products and shrinks them, then writes the result
 * through an AtomicFile. read parses that same file and returns an empty object if anything fails.
 * Both methods share one AtomicFile, so a write that fails partway leaves the previous copy in
 * place for read.
 */
package com.quarivik.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogCache {
    /**
     * Byte cap used twice: it is the limit passed to QuarivikApi.read, and save refuses to write
     * any serialized result larger than it.
     */
    private static final int LIMIT = 2_000_000;
    /**
     * Whitelist of keys copied from each product into the cache; "image" is not listed because
     * save copies it separately under its size rules.
     */
    private static final String[] FIELDS = {
            "id", "title", "description", "price", "current_price", "city",
            "product_type", "kind", "status", "condition", "stock", "handover",
            "auction_status", "bid_count", "ends_at", "seller_name", "seller_id"
    };
    private final AtomicFile file;

    CatalogCache(Context context) {
        file = new AtomicFile(new File(context.getCacheDir(), "public-catalog.json"));
    }

    /**
     * Any failure returns an empty JSONObject rather than throwing, so callers must handle a
     * missing "products" key: a missing file, an I/O error or malformed JSON.
     */
    JSONObject read() {
        try (FileInputStream input = file.openRead()) {
            return new JSONObject(new String(QuarivikApi.read(input, LIMIT), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * A response without a "products" array leaves the existing cache untouched instead of
     * clearing it.
     */
    void save(JSONObject response) {
        JSONArray source = response.optJSONArray("products");
        if (source == null) {
            return;
        }
        FileOutputStream output = null;
        try {
            JSONArray products = new JSONArray();
            // Keeps at most 60 active products and shares a fixed budget among their images.
            int imageBudget = 1_000_000;
            for (int index = 0; index < source.length() && products.length() < 60; index++) {
                JSONObject product = source.optJSONObject(index);
                if (product == null || !"active".equals(product.optString("status"))) {
                    continue;
                }
                JSONObject saved = new JSONObject();
                for (String field : FIELDS) {
                    if (product.has(field)) saved.put(field, product.get(field));
                }
                // Every saved product ends up with a "description" of at most 1500 characters, and
                // it is set to "" when the source had none.
                saved.put("description", saved.optString("description")
                        .substring(0, Math.min(1500, saved.optString("description").length())));
                String preview = product.optString("image");
                // Each image must be under 250,000 characters and fit the remaining budget. For
                // example, four 240,000-character images use 960,000, so a fifth one (240,000 >
                // 40,000) is dropped, but a later 30,000-character image still fits.
                if (preview.length() < 250_000 && preview.length() <= imageBudget) {
                    imageBudget -= preview.length();
                    saved.put("image", preview);
                }
                products.put(saved);
            }
            byte[] bytes = new JSONObject().put("products", products).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // An oversized result is skipped without a write, so the older cached file stays
            // readable.
            if (bytes.length > LIMIT) {
                return;
            }
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite throws away the partly written new file, so AtomicFile keeps the last
            // completed version.
            if (output != null) file.failWrite(output);
        }
    }
}
