package com.quarivik.app;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketplaceScreens {
  private final MainActivity a;
  private String downloadPath;

  private void productBadge(FrameLayout root, String text, int top, boolean warm) {
    TextView badge = a.text(text, 10, warm ? MainActivity.color(a.dark ? "#FFD6C7" : "#803D2D") : a.green, true);
    badge.setSingleLine(true);
    badge.setBackground(a.shape(warm ? MainActivity.color(a.dark ? "#553325" : "#FFF0E9") : a.surface, 14, 0));
    badge.setPadding(a.dp(9), a.dp(4), a.dp(9), a.dp(4));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, top | Gravity.START);
    params.topMargin = params.bottomMargin = a.dp(8);
    params.setMarginStart(a.dp(8));
    root.addView(badge, params);
  }

  /**
   * Indonesian grouping, so 12500 is shown as "12.500".
   */
  private String stockQuantity(int quantity) {
    return NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID")).format(quantity);
  }

  private void divider(LinearLayout parent) {
    View divider = new View(a);
    divider.setBackgroundColor(a.border);
    parent.addView(divider, new LinearLayout.LayoutParams(-1, a.dp(1)));
  }

  private LinearLayout labelIcon(String text, int icon, int tint, boolean leading) {
    LinearLayout row = a.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView label = a.text(text, leading ? 10 : 11, tint, !leading);
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    // With leading set, the icon comes first and the label takes the remaining width. Otherwise
    // the label comes first and the icon follows.
    if (leading) row.addView(a.chrome.icon(icon, tint, 13)); else row.addView(label);
    a.chrome.spacer(row, 5);
    if (leading) row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    else row.addView(a.chrome.icon(icon, tint, 15));
    return row;
  }

  private View outlineControl(String text, int icon, Runnable action) {
    LinearLayout row = labelIcon(text, icon, a.green, true);
    // Only the sort control gets a trailing chevron.
    if (icon == R.drawable.web_sort) {
      row.addView(a.chrome.icon(R.drawable.web_chevron, a.muted, 13));
    }
    row.setPadding(a.dp(10), 0, a.dp(10), 0);
    row.setBackground(a.touchBackground(a.surface, 10, a.control));
    a.clickable(row, action);
    return row;
  }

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
    a.body.addView(image(item.optString("image"), 440, 220),
        new LinearLayout.LayoutParams(-1, a.dp(a.widthDp < 650 ? 245 : 320)));
    a.gap(a.body, 13);
    eyebrow(label(type).toUpperCase(Locale.ROOT) + (auction ? " / LELANG" : " / JUAL LANGSUNG"));
    a.title(item.optString("title"), "");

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
    // The seller's city is used when the listing has no city of its own.
    if (place.isEmpty()) place = item.optString("seller_city");
    String condition = item.optString("condition");
    if (!type.equals("service") && !condition.isEmpty()) quote(detail, "Kondisi", condition);
    if (!place.isEmpty()) quote(detail, "Lokasi", place);

    String handover = item.optString("handover");
    quote(detail, "Penyerahan", type.equals("digital") ? "Otomatis setelah pembayaran"
        : type.equals("service") ? "Atur lewat chat"
        : handover.equals("cod") ? "COD / temu langsung"
        : handover.equals("both") ? "Kurir atau COD" : "Kirim dengan kurir");
    // The courier fee applies to physical goods unless they are COD only. "both" counts as
    // shipping.
    boolean shipping = type.equals("physical") && !handover.equals("cod");
    quote(detail, "Ongkir", shipping ? "Dibayar terpisah" : "Tanpa ongkir");
    if (shipping) line(detail, "Sepakati ongkir kurir lewat chat dengan penjual.", 12, a.muted, false);

    // The seller's own listing only gets a manage button. It returns before the bid, buy and
    // contact actions.
    if (own(item.optString("seller_id"))) {
      add(a.body, "Kelola produk", true, () -> a.open("my-products", ""));
      return;
    }

    if (auction && "active".equals(item.optString("auction_status"))) {
      // The minimum bid is the current price while nobody has bid yet, and the current price plus
      // the minimum step after that. For example, 100000 with step 5000 gives 105000 after three
      // bids, but 100000 with zero bids.
      long amount = item.optLong("current_price") + (item.optInt("bid_count") == 0 ? 0 : item.optLong("minimum_step"));
      add(a.body, "Ajukan tawaran", true, () -> promptMoney("Ajukan tawaran", "Minimal " + MainActivity.rp(amount), amount, value ->
          a.act("bid", QuarivikApi.json("id", item.optString("id"), "amount", value), ignored -> a.refresh(true))));
    } else if (!auction && item.optInt("stock") > 0 && "active".equals(item.optString("status"))) {
      add(a.body, "Beli sekarang", true, () -> {
        // Login is only demanded when buying, so guests can still browse.
        if (a.user() == null) a.showLogin(); else a.open("checkout", item.optString("id"));
      });
    }
    add(a.body, "Tanya penjual", false, () -> contact(item.optString("seller_id"), item.optString("title")));
  }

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
    if (physical) {
      shipping = a.card(a.body);
      if ("both".equals(item.optString("handover"))) {
        handoverSelect = select(shipping, "Cara menerima barang", new String[]{"Dikirim kurir", "COD / temu langsung"}, 0);
      }
      addressGroup = a.column();
      shipping.addView(addressGroup);
      addressInput = a.input(addressGroup, "Alamat pengiriman lengkap", a.user().optString("address"),
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    // The hint only exists for physical items, because the shipping card is only created then.
    TextView checkoutHint = physical ? line(shipping, "", 14, a.muted, false) : null;
    Runnable updateHandoverMode = null;
    if (physical) {
      // Effectively final copies, because the lambda cannot capture the reassigned locals.
      LinearLayout addressView = addressGroup;
      Spinner selectedHandover = handoverSelect;
      TextView hint = checkoutHint;
      // Without a spinner, the listing's own handover decides whether it is COD. With a spinner,
      // position 1 means COD. For COD the address is hidden and the hint changes.
      updateHandoverMode = () -> {
        boolean cashOnDelivery = selectedHandover == null
            ? "cod".equals(item.optString("handover"))
            : selectedHandover.getSelectedItemPosition() == 1;
        addressView.setVisibility(cashOnDelivery ? View.GONE : View.VISIBLE);
        hint.setText(cashOnDelivery ? "Atur serah terima lewat chat." : "Sepakati kurir dan ongkir lewat chat.");
      };
      if (handoverSelect != null) onSelected(handoverSelect, updateHandoverMode);
      // Run once now so the address and hint match the initial selection before the user touches
      // anything.
      updateHandoverMode.run();
    }
    Spinner handoverChoice = handoverSelect;
    EditText address = addressInput;
  // Cash on delivery is worked out again at tap time, using the same rule as updateHandoverMode.
  // Both rely on option 1 of the spinner being the COD choice, so the option order must not
  // change.
  add(a.body, "Konfirmasi pembayaran", true, () -> {
    boolean cashOnDelivery = physical && (handoverChoice == null
        ? "cod".equals(item.optString("handover")) : handoverChoice.getSelectedItemPosition() == 1);
    // A shipping address shorter than 15 characters is rejected. The check only runs for physical
    // items that are not COD.
    if (physical && !cashOnDelivery && value(address).length() < 15) {
      a.toast("Lengkapi alamat pengiriman."); return;
    }
    // expected_total is the price shown on this screen, sent along so the order is tied to that
    // amount.
    JSONObject body = QuarivikApi.json("id", item.optString("id"), "expected_total", amount);
    if (physical) {
      put(body, "handover", cashOnDelivery ? "cod" : "ship");
      if (!cashOnDelivery) put(body, "address", value(address));
    }
    a.act("checkout", body, result -> {
      follow(result.optString("href"));
      a.refresh(true);
    });
  });
  add(a.body, "Tanya penjual", false, () -> contact(item.optString("seller_id"), item.optString("title")));
  }

  private void orders() {
    if (!requireAccount()) return;
    a.title("Setiap transaksi, jelas ceritanya.", "Pembelian dan penjualan dalam satu tempat.");
    renderRows("orders", "Belum ada transaksi.", item -> item.optString("title"),
        item -> status(item.optString("status")) + " · " + MainActivity.rp(item.optLong("amount")),
        item -> a.open("order", item.optString("id")));
  }

  private void order() {
    if (!requireAccount()) return;
    JSONObject item = find("orders", a.focus);
    // A missing order is shown as loading rather than as an error.
    if (item == null) { empty(a.body, "Memuat transaksi…"); return; }
    String id = item.optString("id");
    String status = item.optString("status");
    boolean buyer = own(item.optString("buyer_id"));
    boolean physical = "physical".equals(item.optString("product_type"));

    LinearLayout back = a.row();
    back.setGravity(Gravity.CENTER_VERTICAL);
    add(back, "Kembali ke transaksi", false, () -> a.open("orders", ""));
    a.body.addView(back);
    a.gap(a.body, 8);
    // Short order number from the first 8 characters. Math.min keeps ids shorter than 8 from
    // throwing.
    a.title(item.optString("title"), "Pesanan #" + id.substring(0, Math.min(8, id.length())));

    LinearLayout summary = a.card(a.body);
    line(summary, status(status), 13, a.green, true);
    a.gap(summary, 8);
    quote(summary, "Total pesanan", MainActivity.rp(item.optLong("amount")));
    line(summary, (buyer ? "Penjual: " : "Pembeli: ") + item.optString(buyer ? "seller_name" : "buyer_name"),
        14, a.muted, false);
    // Checked with isNull, since org.json would read a JSON null as the text "null" and show a
    // link button.
    String detail = item.isNull("product_href") ? "" : item.optString("product_href");
    if (!detail.isEmpty()) add(summary, "Lihat produk", false, () -> follow(detail));
    if (!item.optString("address").isEmpty()) line(summary, item.optString("address"), 14, a.ink, false);
    if (!item.optString("tracking").isEmpty()) line(summary, item.optString("tracking"), 14, a.ink, false);
    if (!item.isNull("confirm_by")) line(summary, "Batas konfirmasi · " + date(item.optString("confirm_by")), 12, a.muted, false);

    // The digital delivery card is only for the buyer of automatically delivered items, and only
    // once the order is shipped, completed or disputed.
    if (buyer && "automatic".equals(item.optString("handover"))
        && (status.equals("shipped") || status.equals("completed") || status.equals("disputed"))) {
      LinearLayout delivery = a.card(a.body);
      line(delivery, "Produk digitalmu", 18, a.ink, true);
      add(delivery, "Lihat produk digital", true, () -> a.run(
          () -> a.api.get("/api/order-delivery/" + Uri.encode(id)),
          result -> {
            // The result can arrive after the screen has been rebuilt. A detached card is left
            // alone.
            if (delivery.isAttachedToWindow()) showDelivery(delivery, id, result);
          })).setTag("delivery-loaded");
    }

    LinearLayout actions = a.card(a.body);
    line(actions, "Kelola pesanan", 18, a.ink, true);
    // Seller steps move the order from funds_held to processing to shipped, plus delivered for
    // physical goods. The buyer may complete it once shipped or delivered, or cancel only while
    // funds are held.
    if (!buyer && status.equals("funds_held")) add(actions, physical ? "Tandai sudah dikemas" : "Proses pesanan", true,
      () -> orderAction(id, "order.process", new JSONObject()));
    if (!buyer && status.equals("processing")) {
      EditText tracking = a.input(actions, physical ? "Kurir / resi / catatan COD" : "Catatan penyerahan", "", InputType.TYPE_CLASS_TEXT);
      add(actions, physical ? "Tandai dikirim" : "Tandai diserahkan", true,
        () -> orderAction(id, "order.ship", QuarivikApi.json("tracking", value(tracking))));
    }
    if (!buyer && physical && status.equals("shipped")) add(actions, "Tandai barang tiba", true,
      () -> orderAction(id, "order.delivered", new JSONObject()));
    if (buyer && (status.equals("shipped") || status.equals("delivered"))) add(actions, "Selesaikan pesanan", true,
      () -> confirm("Selesaikan pesanan?", "Dana akan diteruskan ke penjual.", () -> orderAction(id, "order.complete", new JSONObject())));
    if (buyer && status.equals("funds_held")) add(actions, "Batalkan pesanan", false,
      () -> confirm("Batalkan pesanan?", "Dana yang ditahan akan dikembalikan.", () -> orderAction(id, "order.cancel", new JSONObject())));
    add(actions, buyer ? "Hubungi penjual" : "Hubungi pembeli", false,
      () -> contact(item.optString(buyer ? "seller_id" : "buyer_id"), "Pesanan " + id.substring(0, Math.min(8, id.length()))));
    add(actions, "Muat ulang transaksi", false, () -> a.refresh(true, true));
  }

  private void orderAction(String id, String type, JSONObject body) {
    // This adds the id into the caller's body object.
    put(body, "id", id);
    a.act(type, body, ignored -> a.refresh(true));
  }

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
        // The item parameter is only added when the entry has an id. Otherwise only the order id
        // and download=1 are sent.
        String deliveryPath = "/api/order-delivery/" + Uri.encode(id) + "?download=1" +
          (entryId.isEmpty() ? "" : "&item=" + Uri.encode(entryId));
        add(parent, "Buka file", true, () -> previewDeliveryFile(deliveryPath, filename));
        add(parent, "Unduh file", false, () -> {
          // Kept in a field before the document picker opens. Its result comes back later under
          // request code 81, after this handler has finished.
          downloadPath = deliveryPath;
          a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .setType(deliveryMime(filename)).addCategory(Intent.CATEGORY_OPENABLE)
              .putExtra(Intent.EXTRA_TITLE, filename), 81);
        });
      } else if ("link".equals(entry.optString("kind"))) {
        // Links are numbered from 1 only when there is more than one entry.
        add(parent, contents.length() == 1 ? "Buka tautan" : "Buka tautan " + (index + 1), true,
            () -> a.openExternal(entry.optString("content")));
      } else {
        // Any kind other than file or link is shown as selectable plain text.
        String delivered = entry.optString("content");
        line(parent, delivered, 15, a.ink, false).setTextIsSelectable(true);
        add(parent, "Salin teks", false, () -> {
          a.getSystemService(ClipboardManager.class)
              .setPrimaryClip(ClipData.newPlainText("Produk digital", delivered));
          a.toast("Teks disalin.");
        });
      }
    }
    // This finds the "Lihat produk digital" button through the tag set in order(). It is hidden
    // once the content has been rendered.
    View loading = parent.findViewWithTag("delivery-loaded");
    if (loading != null) loading.setVisibility(View.GONE);
  }

  /**
   * Matches the extension case-insensitively, so "Buku.PDF" gives application/pdf. Every unmatched
   * name falls back to application/zip.
   */
  static String deliveryMime(String filename) {
    String name = filename.toLowerCase(Locale.ROOT);
    if (name.endsWith(".pdf")) return "application/pdf";
    if (name.endsWith(".epub")) return "application/epub+zip";
    return "application/zip";
  }

}
