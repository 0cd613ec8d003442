/*
 * Builds and manages the seller form for digital delivery data: text, links or files a buyer
 * receives after paying. Data is held either as one shared group or as one group per stock unit,
 * and the mode is chosen from the auction and manual flags. Every edit changes the in-memory
 * Material lists and then calls render, which rebuilds both views from scratch. plan takes a
 * snapshot of the current lists and returns a deferred encoder. The encoder checks every item,
 * uploads new files through the given Upload, and builds the JSON for the server.
 */
package com.quarivik.app;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DigitalStockForm {
    /**
     * KINDS and NAMES are parallel: the button at index i shows NAMES[i] and sets the kind to
     * KINDS[i].
     */
    private static final String[] KINDS = {"text", "link", "file"};
    private static final String[] NAMES = {"Teks", "Tautan", "File"};

    /**
     * Called once for each new file item while a Plan encodes; the returned string is sent as
     * "digital_file_id".
     */
    interface Upload { String send(Uri uri) throws Exception; }

    /**
     * Encoding is deferred so uploads run only when the caller invokes encode. A manual-mode plan
     * returns null.
     */
    interface Plan { JSONObject encode(Upload upload) throws Exception; }

    /**
     * One deliverable item. A non-empty existing holds the server id of stored content and makes
     * encoding send only that reference. Any edit clears it so the new content is sent instead.
     */
    private static final class Material {
        String kind;
        String text;
        String existing;
        String filename;
        Uri file;
        Material(JSONObject source) {
            kind = source.optString("kind", "text");
            text = source.optString("content");
            existing = source.optString("id");
            filename = source.optString("filename");
        }
    }

    private final MainActivity activity;
    private final LinearLayout decisions;
    private final LinearLayout groupsView;
    private final Runnable modeChanged;
    private final int revision;
    /**
     * shared and units hold the groups for the two modes. Loaded groups go into only one of them,
     * according to the saved mode.
     */
    private final List<List<Material>> shared = new ArrayList<>();
    private final List<List<Material>> units = new ArrayList<>();
    private boolean auction;
    private boolean perUnit;
    private boolean manual;
    /**
     * Item waiting for a file picker result, and null when no pick is pending.
     */
    private Material fileTarget;

    DigitalStockForm(MainActivity activity, LinearLayout parent, JSONObject digital,
                     boolean auction, Runnable modeChanged) {
        this.activity = activity;
        this.auction = auction;
        this.modeChanged = modeChanged;
        perUnit = "individual".equals(digital.optString("mode"));
        manual = digital.optBoolean("manual");
        // -1 when the saved data has no revision; it is sent back unchanged when plan is called
        // with manage set.
        revision = digital.optInt("revision", -1);
        JSONArray existing = digital.optJSONArray("groups");
        if (existing != null) {
            for (int unit = 0; unit < existing.length(); unit++) {
                JSONArray items = existing.optJSONArray(unit);
                if (items == null) continue;
                List<Material> group = new ArrayList<>();
                for (int index = 0; index < items.length(); index++) {
                    if (items.optJSONObject(index) != null) group.add(new Material(items.optJSONObject(index)));
                }
                // Null or empty groups from the saved data are dropped, so every stored group has
                // at least one item.
                if (!group.isEmpty()) (perUnit ? units : shared).add(group);
            }
        }
        // shared always holds at least one group, so shared mode can always render. units is
        // seeded later by chooseMode(true).
        if (shared.isEmpty()) shared.add(newGroup());
        decisions = activity.column();
        parent.addView(decisions);
        groupsView = activity.column();
        parent.addView(groupsView);
        render();
    }

    private static List<Material> newGroup() {
        List<Material> group = new ArrayList<>();
        group.add(new Material(new JSONObject()));
        return group;
    }

    /**
     * Per-unit mode needs all three conditions, so turning on auction or manual falls back to
     * shared data without clearing units.
     */
    boolean individual() { return perUnit && !auction && !manual; }
    /**
     * Counts units whatever the current mode, so it can be non-zero while individual() is false.
     */
    int quantity() { return units.size(); }

    void setAuction(boolean value) {
        if (auction == value) return;
        auction = value;
        render();
    }

    /**
     * Leaving manual mode happens here. modeChanged runs before render so the owner can react to
     * the new quantity and mode.
     */
    private void chooseMode(boolean value) {
        perUnit = value;
        manual = false;
        if (value && units.isEmpty()) units.add(newGroup());
        modeChanged.run();
        render();
    }

    /**
     * Clears and refills both containers each time, so every listener that changes state calls
     * this afterwards to refresh the screen.
     */
    private void render() {
        decisions.removeAllViews();
        groupsView.removeAllViews();
        decisions.addView(activity.text("Penyerahan otomatis", 17, activity.ink, true));
        activity.gap(decisions, 6);
        decisions.addView(activity.text(manual
                ? "Produk ini masih diserahkan manual."
                : "Tambahkan teks, tautan, atau file yang diterima setelah pembayaran.", 13, activity.muted, false));
        activity.gap(decisions, 9);
        LinearLayout options = activity.column();
        options.addView(activity.button("Data sama untuk semua pembeli", !manual && !individual(),
                () -> chooseMode(false)));
        if (!auction) {
            activity.gap(options, 6);
            options.addView(activity.button("Data berbeda untuk tiap stok", individual(), () -> chooseMode(true)));
        }
        // During an auction the mode buttons are shown only while manual, and then only the shared
        // choice appears. This offers a way out of manual delivery.
        if (!auction || manual) decisions.addView(options);
        if (!auction && !manual) {
            activity.gap(decisions, 8);
            decisions.addView(activity.text(individual()
                    ? "Isi data terpisah untuk masing-masing stok."
                    : "Isi sekali untuk semua stok.", 13, activity.muted, false));
        }
        activity.gap(decisions, 12);
        // Manual mode shows only the heading and the choice buttons, with no groups.
        if (manual) return;

        List<List<Material>> source = individual() ? units : shared;
        for (int unit = 0; unit < source.size(); unit++) {
            final List<Material> group = source.get(unit);
            LinearLayout box = activity.card(groupsView);
            box.setBackground(activity.shape(activity.bg, 12, activity.border));
            box.addView(activity.text(individual() ? "Stok " + (unit + 1)
                    : (auction ? "Data untuk pemenang" : "Data untuk semua stok"), 14, activity.ink, true));
            activity.gap(box, 8);
            for (Material material : group) renderMaterial(box, group, material);
            // A group holds at most five items, because the add button disappears at five.
            if (group.size() < 5) {
                box.addView(activity.button("+ Tambah data", false, () -> {
                    group.add(new Material(new JSONObject()));
                    render();
                }));
            }
            if (individual()) {
                activity.gap(box, 6);
                box.addView(activity.button("Hapus stok ini", false, () -> {
                    units.remove(group);
                    modeChanged.run();
                    render();
                }));
            }
        }
        // At most 50 stock units can be added from the form.
        if (individual() && units.size() < 50) {
            groupsView.addView(activity.button("+ Tambah stok", false, () -> {
                units.add(newGroup());
                modeChanged.run();
                render();
            }));
        }
    }

    private void renderMaterial(LinearLayout parent, List<Material> group, Material material) {
        parent.addView(activity.text(group.size() > 1 ? "Jenis data " + (group.indexOf(material) + 1) : "Jenis data",
                13, activity.ink, true));
        activity.gap(parent, 5);
        LinearLayout type = activity.row();
        for (int index = 0; index < KINDS.length; index++) {
            final String kind = KINDS[index];
            if (index > 0) activity.chrome.spacer(type, 5);
            type.addView(activity.button(NAMES[index], kind.equals(material.kind), () -> {
                // Switching kind clears the text, the file, the file name and the existing id, so
                // content of the old kind is never sent under the new one.
                if (kind.equals(material.kind)) return;
                material.kind = kind;
                material.text = "";
                material.filename = "";
                material.existing = "";
                material.file = null;
                render();
            }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(type);
        activity.gap(parent, 6);
        if ("file".equals(material.kind)) {
            parent.addView(activity.button(material.filename.isEmpty() ? "Pilih PDF, EPUB, atau ZIP" : material.filename,
                    false, () -> {
                // Remembers which item receives the document picked under request code SELL_FILE.
                fileTarget = material;
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), MarketplaceScreens.SELL_FILE);
            }));
            activity.gap(parent, 6);
            parent.addView(activity.text("Maksimal 100 MB per file.", 12, activity.muted, false));
        } else {
            // Links get a URI keyboard, and text items allow several lines.
            int inputClass = InputType.TYPE_CLASS_TEXT | ("link".equals(material.kind)
                    ? InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            activity.input(parent, "link".equals(material.kind) ? "Tautan HTTPS" : "Teks atau kode akses",
                    material.text, inputClass).addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {}
                // Typing drops the stored id, so the edited text is sent as new content.
                @Override public void onTextChanged(CharSequence source, int start, int before, int count) {
                    material.text = source.toString();
                    material.existing = "";
                }
                @Override public void afterTextChanged(Editable source) {}
            });
        }
        // The delete button appears only when the group has more than one item, so the form cannot
        // empty a group.
        if (group.size() > 1) {
            activity.gap(parent, 5);
            parent.addView(activity.button("Hapus data", false, () -> {
                group.remove(material);
                render();
            }));
        }
        activity.gap(parent, 10);
    }

    /**
     * Ignored when no pick is pending. fileTarget is cleared so a second result cannot overwrite
     * the same item.
     */
    void selectedFile(Uri uri, String name) {
        if (fileTarget == null) return;
        fileTarget.file = uri;
        fileTarget.filename = name;
        fileTarget.existing = "";
        fileTarget = null;
        render();
    }

    /**
     * Copies kind, id, text and file into fresh Materials so later form edits do not change what
     * the returned Plan encodes. The file name is not copied.
     */
    Plan plan(boolean manage) {
        if (manual) return upload -> null;
        boolean individual = individual();
        List<List<Material>> source = individual ? units : shared;
        List<List<Material>> snapshot = new ArrayList<>();
        for (List<Material> group : source) {
            List<Material> copy = new ArrayList<>();
            for (Material material : group) {
                Material saved = new Material(QuarivikApi.json("kind", material.kind,
                        "id", material.existing, "content", material.text));
                saved.file = material.file;
                copy.add(saved);
            }
            snapshot.add(copy);
        }
        return upload -> {
            for (List<Material> group : snapshot) {
                for (Material material : group) {
                    // Every item is checked before any upload starts. For example, a group with
                    // one finished file and one blank text item throws a 400 error before send is
                    // called for the file.
                    if (material.existing.isEmpty() && ("file".equals(material.kind)
                            ? material.file == null : material.text.trim().isEmpty())) {
                        throw new QuarivikApi.ApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Lengkapi semua data digital sebelum menyimpan.");
                    }
                }
            }
            JSONArray groups = new JSONArray();
            for (List<Material> group : snapshot) {
                JSONArray items = new JSONArray();
                for (Material material : group) {
                    // Stored items are referenced by id only. New files are uploaded at this
                    // point, and text is trimmed before sending.
                    if (!material.existing.isEmpty()) {
                        items.put(QuarivikApi.json("existing", material.existing));
                    } else if ("file".equals(material.kind)) {
                        items.put(QuarivikApi.json("digital_kind", "file",
                                "digital_file_id", upload.send(material.file)));
                    } else {
                        items.put(QuarivikApi.json("digital_kind", material.kind,
                                "digital_content", material.text.trim()));
                    }
                }
                groups.put(items);
            }
            // The revision is included only when manage is true.
            return manage ? QuarivikApi.json("mode", individual ? "individual" : "shared",
                    "groups", groups, "revision", revision)
                    : QuarivikApi.json("mode", individual ? "individual" : "shared", "groups", groups);
        };
    }
}
