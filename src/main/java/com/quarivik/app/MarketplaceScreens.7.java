package com.quarivik.app;

import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

final class MarketplaceScreens {
	private final MainActivity a;
	private Uri productPhoto;
	private TextView chosenPhoto;
	private String downloadPath;
private DigitalStockForm activeStockForm;
	private String requestQuery = "", requestCategory = "physical";
	private int requestSort;
	private void requests() {
add(a.body, "Cari produk", false,
	() -> a.searchProducts(""));
		var hero = a.card(a.body);
		hero.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(16));
		var eyebrow = line(hero, "CARI & TITIP", 9, a.muted, true);
		eyebrow.setLetterSpacing(0.15f);
		line(hero, "Dicari seseorang.\nMungkin kamu punya.", 31, a.ink, false)
.setTypeface(android.graphics.Typeface.SERIF);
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
		var search = a.input(listCard, "Cari permintaan", requestQuery,
			android.text.InputType.TYPE_CLASS_TEXT);
		search.setHint("Cari kebutuhan…");
		search.setSingleLine(true);
		a.gap(listCard, 10);
		var categories = new String[]{ "physical", "digital", "service", "other" };
		var labels = new String[]{ "Produk fisik", "Produk digital", "Jasa", "Lainnya" };
		var categoryIcons = new int[]{
			R.drawable.web_package, R.drawable.web_monitor,
			R.drawable.web_wrench, R.drawable.web_grid
		};
		// Builds two rows of two choices. categories, labels and categoryIcons must each hold four
		// entries in the same order.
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
				// The spacer goes only between the two choices, not before the first one.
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
			() -> new android.app.AlertDialog.Builder(a.controlsContext())
				.setTitle("Urutkan permintaan")
				.setSingleChoiceItems(sortLabels, requestSort, (dialog, item) -> {
					requestSort = item;
					dialog.dismiss();
					a.redrawAtScroll();
				}).show()
		), new LinearLayout.LayoutParams(0, a.dp(46), 1));
		listCard.addView(controls);
		var count = line(a.body, "", 12, a.muted, false);
		var list = a.column();
		a.body.addView(list);
		Runnable refresh = () -> {
			requestQuery = value(search);
			int total = requestResults(list);
			// This lookup relies on requestCategory always being one of the four categories, which
			// the chips and the reset guarantee.
			count.setText(total + " permintaan · " + labels[index(categories, requestCategory)]);
		};
		// The list is rebuilt on every text change, and once right away for the first draw.
		watchText(search, refresh);
		refresh.run();
	}
	private int requestResults(LinearLayout list) {
		list.removeAllViews();
		// An empty query matches every row, because contains("") is always true.
		var query = requestQuery.toLowerCase(java.util.Locale.ROOT).trim();
		var source = a.searchItems("requests");
		var rows = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < source.length(); i++) {
			var item = source.optJSONObject(i);
			if (item == null || !"open".equals(item.optString("status"))) continue;
			// A request with no product_type counts as physical.
			if (!requestCategory.isEmpty() && !requestCategory.equals(
				item.optString("product_type", "physical"))) continue;
			if (!matchesCity(item.optString("buyer_city"))) continue;
			var text = (item.optString("title") + " " + item.optString("description")
				+ " " + item.optString("buyer_city")).toLowerCase(java.util.Locale.ROOT);
			if (text.contains(query)) rows.add(item);
		}
		// Dates are compared as strings. This gives time order only when every value uses the same
		// ISO-8601 form, and a missing value sorts as "". Sort 0 puts the newest first, sort 1 the
		// soonest ending first, and sort 2 the largest budget first.
		if (requestSort == 0)
			rows.sort(java.util.Comparator.comparing(
				(JSONObject item) -> item.optString("created_at")).reversed());
		if (requestSort == 1)
			rows.sort(java.util.Comparator.comparing(item -> item.optString("ends_at")));
		if (requestSort == 2)
			rows.sort(java.util.Comparator.comparingLong(
				(JSONObject item) -> item.optLong("budget")).reversed());
		for (var item : rows) {
			var card = a.card(list);
			var type = item.optString("product_type");
			line(card, ("other".equals(type) ? "Lainnya" : label(type))
			+ "  ·  " + status(item.optString("status")), 11, a.muted, false);
			line(card, item.optString("title"), 16, a.ink, true);
			var description = line(card, item.optString("description"), 12, a.muted, false);
			description.setMaxLines(2);
			description.setEllipsize(android.text.TextUtils.TruncateAt.END);
			quote(quotePanel(card), "Anggaran maksimal",
				MainActivity.rp(item.optLong("budget")));
			line(card, item.optString("buyer_city") + "  ·  " + item.optInt("offer_count")
				+ " penawaran", 11, a.muted, false);
			line(card, "Sampai " + date(item.optString("ends_at")), 11, a.muted, false);
			var buyer = a.row();
			buyer.setGravity(android.view.Gravity.CENTER_VERTICAL);
			buyer.addView(a.text(item.optString("buyer_name"), 13, a.ink, true),
	new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
badges(buyer, item, "buyer_");
card.addView(buyer);
			add(card, own(item.optString("buyer_id")) ? "Kelola" : "Lihat kebutuhan", false,
				() -> a.open("request", item.optString("id")));
			a.clickable(card, () -> a.open("request", item.optString("id")));
		}
		if (rows.isEmpty()) {
empty(list, "Belum ada kebutuhan yang cocok.");
add(list, "Reset pencarian", false, () -> {
	requestQuery = "";
	// Sets the same defaults as the field initializers.
	requestCategory = "physical";
	requestSort = 0;
	a.setSearchArea(null);
});
}
		return rows.size();
	}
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
		var type = select(form, "Kategori", new String[]{
			"Produk fisik", "Produk digital", "Jasa", "Lainnya"
		}, 0);
add(a.body, "Buat permintaan", true, () -> {
	var amount = number(budget);
	// The budget must be at least 1 and the title at least 4 characters long.
	if (amount == null || amount < 1 || value(title).length() < 4) {
		a.toast("Lengkapi judul dan anggaran.");
		return;
	}
	// The order must match the select's labels, since the selected position indexes this array.
	var categories = new String[]{ "physical", "digital", "service", "other" };
	a.act("request.create", QuarivikApi.json(
		"title", value(title), "description", value(detail), "budget", amount,
		"product_type", categories[type.getSelectedItemPosition()],
		"ends_at", Instant.now().plus(7, ChronoUnit.DAYS).toString()
	), result -> {
		a.open("request", result.optString("id"));
		a.refresh(true);
	});
});
}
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
		// A request that is not open shows only its summary, with no actions and no list of
		// offers.
		if (!"open".equals(request.optString("status"))) return;
		if (owner) {
add(a.body, "Hapus permintaan", false, () -> confirm(
	"Hapus permintaan?", "Dana anggaran yang ditahan akan dikembalikan.",
	() -> a.act("request.delete", QuarivikApi.json("id", id), ignored -> {
		a.open("requests", "");
		a.refresh(true);
	})));
		} else {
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
					var total = number(amount);
					var turnaround = number(days);
					// The estimate must be at least one day and the detail at least 10 characters.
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
			var item = a.card(a.body);
			line(item, offer.optString("seller_name") + " · "
				+ MainActivity.rp(offer.optLong("amount")), 15, a.ink, true);
			line(item, offer.optString("description"), 14, a.muted, false);
			// Only the owner can accept, and only offers still in "submitted" status.
			if (owner && "submitted".equals(offer.optString("status")))
add(item, "Terima penawaran", true, () -> confirm(
	"Terima penawaran?", "Anggaran disesuaikan dengan nilai penawaran.",
	() -> a.act("offer.accept", QuarivikApi.json(
		"id", offer.optString("id")
	), result -> {
		follow(result.optString("href"));
		a.refresh(true);
	})));
		}
	}
	private String filename(Uri uri) {
		try (var cursor = a.getContentResolver().query(
			uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null
		)) { return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : ""; }
	}
	private String readPhoto(Uri uri) throws Exception {
		try (var input = a.getContentResolver().openInputStream(uri)) {
		byte[] bytes;
		// The photo read is capped at 2 * 1024 * 1024 = 2,097,152 bytes, and any IOException from
		// it is reported to the user as a 413 with the 2 MB message.
		try { bytes = QuarivikApi.read(input, 2 * 1024 * 1024); }
		catch (java.io.IOException ignored) {
			throw new QuarivikApi.ApiError(413, "Foto maksimal 2 MB.");
		}
			var type = a.getContentResolver().getType(uri);
		// matches() must cover the whole type string, so only the exact types image/jpeg,
		// image/png and image/webp pass. Any suffix, such as parameters, makes the check fail.
		if (type == null || !type.matches("image/(jpeg|png|webp)"))
			throw new QuarivikApi.ApiError(400, "Pilih foto JPEG, PNG, atau WebP.");
			// NO_WRAP keeps the Base64 text on one line so the data URI has no line breaks.
			return "data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
		}
	}
	private String upload(Uri uri) throws Exception {
		if (uri == null) throw new QuarivikApi.ApiError(400, "Pilih file digital terlebih dahulu.");
		var name = filename(uri);
		// The name is lowercased first, so ".PDF" passes. The pattern also needs at least one
		// character before the extension, so a bare ".pdf" or an empty name is rejected.
		if (!name.toLowerCase(java.util.Locale.ROOT).matches(".+\\.(pdf|epub|zip)"))
			throw new QuarivikApi.ApiError(400, "Gunakan file PDF, EPUB, atau ZIP.");
		var connection = a.api.connection("/api/digital-upload");
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Origin", "https://shop.example");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// The name is percent-encoded so spaces and non-ASCII characters can travel in a
			// header value.
			connection.setRequestProperty("X-File-Name", Uri.encode(name));
			// Chunked streaming in 64 KiB chunks sends the body as it is read, so the file is
			// never held in memory and no Content-Length is needed up front.
			connection.setChunkedStreamingMode(65536);
			connection.setDoOutput(true);
			try (var input = a.getContentResolver().openInputStream(uri);
				var output = connection.getOutputStream()) { copy(input, output, 100_000_000L); }
			var code = connection.getResponseCode();
			// Codes of 400 and above carry their body on the error stream. The reply is read up to
			// 16,000 bytes, and only a 201 counts as success.
			try (var input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				var response = new JSONObject(new String(
					QuarivikApi.read(input, 16000), StandardCharsets.UTF_8));
				if (code != 201) throw new QuarivikApi.ApiError(code,
					response.optString("error", "Unggahan tidak berhasil."));
				return response.getString("id");
			}
		} finally { connection.disconnect(); }
	}
	/**
	 * Code 82 passes the file to the open stock form, 83 stores the product photo, and 81 saves a
	 * pending download to the chosen location.
	 */
	void fileResult(int request, Uri uri) {
    if (request == 82 && activeStockForm != null)
        activeStockForm.selectedFile(uri, filename(uri));
    else if (request == 83) {
        productPhoto = uri;
        if (chosenPhoto != null) chosenPhoto.setText(filename(uri));
    } else if (request == 81 && downloadPath != null) {
        // Copy and clear the pending path before the async download starts, so a later result with
        // the same code finds no path and does nothing, while this download keeps its own copy.
        var path = downloadPath;
        downloadPath = null;
        a.run(() -> {
            var stream = a.api.connection(
                path);
            try {
                if (stream.getResponseCode() != 200)
                    throw new QuarivikApi.ApiError(400, "File tidak tersedia.");
	try (var input = stream.getInputStream();
		var output = a.getContentResolver()
			.openOutputStream(uri)) {
		copy(input, output, 100_000_000L);
	}
	return new JSONObject();
            } finally { stream.disconnect(); }
        }, ignored -> a.toast("File tersimpan."));
    }
}
}
