/*
 * Builds the marketplace's top bar and bottom tab dock as fresh view trees for MainActivity,
 * reading layout width, theme colours, route, tab and signed-in user from it and sending taps back
 * as go, open or searchProducts calls. header() lays out logo, search field, theme toggle,
 * optional message and notice buttons, and an avatar. dock() is rebuilt on each call but keeps two
 * fields across builds: the last indicator view, so the highlight can slide or fade from its old
 * place, and the last tapped tab, so the press-release scale can finish on the new cell. Layout
 * waits for a pre-draw pass because the highlight's width and position come from measured cells.
 */
package com.quarivik.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class MarketplaceChrome {
    /**
     * Array indexes are the tab numbers passed to activity.go and returned by activeTab, and line
     * up one to one with SYMBOLS.
     */
    private static final String[] LABELS = {"Beranda", "Produk", "Cari", "Jual", "Lelang", "Dompet", "Akun"};
    private static final int[] SYMBOLS = {R.drawable.web_home, R.drawable.web_grid, R.drawable.web_search, R.drawable.web_plus,
            R.drawable.web_gavel, R.drawable.web_wallet, R.drawable.web_user};
    private static final PathInterpolator DOCK_EASE = new PathInterpolator(0.22f, 1.00f, 0.36f, 1.00f);
    private final MainActivity activity;
    /**
     * Indicator from the previous dock() build; the next build reads its position, alpha and scale
     * as the start of its animation.
     */
    private View dockIndicator;
    /**
     * Tab tapped since the last dock() build, or -1; dock() reads it once and resets it.
     */
    private int tappedTab = -1;

    MarketplaceChrome(MainActivity activity) {
        this.activity = activity;
    }

    View header() {
        // Widths of 650dp or less get the smaller bar, and lose the arrow button and the message
        // and notice buttons.
        boolean compact = activity.widthDp <= 650;
        int searchMargin = activity.widthDp < 360 ? 8 : 12;
        LinearLayout shell = activity.column();
        shell.setBackgroundColor(activity.surface);
        LinearLayout bar = activity.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(compact ? 14 : 32), 0, activity.dp(compact ? 14 : 32), 0);
        shell.addView(bar, new LinearLayout.LayoutParams(-1, activity.dp(compact ? 75 : 86)));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.quarivik);
        logo.setContentDescription("Quarivik beranda");
        activity.clickable(logo, () -> activity.go(0));
        bar.addView(logo, new LinearLayout.LayoutParams(activity.dp(compact ? 39 : 46), activity.dp(compact ? 39 : 46)));

        LinearLayout searchBox = activity.row();
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(activity.dp(10), 0, activity.dp(9), 0);
        searchBox.setBackground(activity.shape(activity.bg, 12, activity.border));
        searchBox.addView(icon(R.drawable.web_search, activity.muted, compact ? 15 : 18));
        spacer(searchBox, 7);
        EditText search = new EditText(activity.controlsContext());
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setHint("Cari barang, temukan cerita baru…");
        search.setContentDescription("Cari barang");
        // The last query is shown again only on the products tab with no sub-route open; anywhere
        // else the field starts empty.
        search.setText(activity.tab == 1 && activity.route.isEmpty() ? activity.search : "");
        search.setTextSize(compact ? 11 : 14);
        search.setTextColor(activity.ink);
        search.setHintTextColor(activity.muted);
        search.setPadding(0, 0, 0, 0);
        search.setBackgroundColor(Color.TRANSPARENT);
        searchBox.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        // Shared by the keyboard's search key and the arrow button; hides the keyboard first, then
        // sends the trimmed text, so a query of only spaces arrives as an empty string.
        Runnable submitSearch = () -> {
            activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(search.getWindowToken(), 0);
            activity.searchProducts(search.getText().toString().trim());
        };
        search.setOnEditorActionListener((field, action, event) -> {
            // Other editor actions return false so the field keeps its default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            submitSearch.run();
            return true;
        });
        if (!compact) searchBox.addView(iconButton(R.drawable.web_arrow, "Cari barang", 36, submitSearch));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, activity.dp(compact ? 42 : 48), 1);
        searchParams.leftMargin = activity.dp(searchMargin);
        searchParams.rightMargin = activity.dp(searchMargin);
        bar.addView(searchBox, searchParams);

        bar.addView(iconButton(activity.dark ? R.drawable.web_sun : R.drawable.web_moon,
                activity.dark ? "Gunakan tema terang" : "Gunakan tema gelap", compact ? 38 : 44, () -> {
                    // Stores the opposite of the current theme, then asks the activity to redraw
                    // so the new colours apply.
                    activity.api.prefs.edit().putString("theme", activity.dark ? "Terang" : "Gelap").apply();
                    activity.redrawAtScroll();
                }));
        spacer(bar, 7);
        if (!compact) {
            bar.addView(iconButton(R.drawable.web_message, "Pesan", 44, () -> activity.open("messages", "")));
            spacer(bar, 7);
            bar.addView(iconButton(R.drawable.web_bell, "Notifikasi", 44, () -> activity.open("notices", "")));
            spacer(bar, 7);
        }
        JSONObject user = activity.user();
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(activity.touchBackground(activity.soft, 24, activity.border));
        // Avatar fallback order: photo URL, then initials of a non-empty name, then a generic user
        // icon; a null user also gets the "Masuk" description.
        String photo = user == null ? "" : user.optString("avatar_url");
        if (!photo.isEmpty()) {
            ImageView image = activity.screens.image(photo, 35, 35);
            image.setBackground(activity.shape(activity.soft, 24, 0));
            avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
            avatar.setClipToOutline(true);
        } else if (user != null && !user.optString("name").isEmpty()) {
            TextView initials = activity.text(MarketplaceScreens.initials(user.optString("name")), 16, activity.green, true);
            initials.setGravity(Gravity.CENTER);
            avatar.addView(initials, new FrameLayout.LayoutParams(-1, -1));
        } else {
            avatar.addView(icon(R.drawable.web_user, activity.green, 19), new FrameLayout.LayoutParams(activity.dp(19), activity.dp(19), Gravity.CENTER));
        }
        avatar.setContentDescription(user == null ? "Masuk" : "Akun " + user.optString("name"));
        // Tab 6 is "Akun", the same tab the dock uses for account routes.
        activity.clickable(avatar, () -> activity.go(6));
        bar.addView(avatar, new LinearLayout.LayoutParams(activity.dp(compact ? 36 : 44), activity.dp(compact ? 36 : 44)));
        View line = new View(activity);
        line.setBackgroundColor(activity.border);
        shell.addView(line, new LinearLayout.LayoutParams(-1, activity.dp(1)));
        return shell;
    }

    View dock() {
        boolean micro = activity.widthDp <= 650;
        int padding = micro ? 6 : 9;
        int rowRadius = micro ? 25 : 20;
        int cellHeight = micro ? 54 : 58;
        FrameLayout shell = new FrameLayout(activity);
        shell.setClipChildren(false);
        View tray = new View(activity);
        // The tray is a separate background view under the row, so the row's cells and the raised
        // Jual badge can extend past its edges.
        tray.setBackground(activity.shape(activity.surface, 60, activity.border));
        tray.setElevation(activity.dp(3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tray.setOutlineAmbientShadowColor(0x33000000);
            tray.setOutlineSpotShadowColor(0x33000000);
        }
        FrameLayout.LayoutParams trayParams = new FrameLayout.LayoutParams(-1, activity.dp(padding * 2 + cellHeight));
        // The tray starts 12dp down, level with each cell's 12dp top padding, leaving room above
        // it for the Jual badge to rise over the tray's edge.
        trayParams.topMargin = activity.dp(12);
        shell.addView(tray, trayParams);
        View oldIndicator = dockIndicator;
        // Only a shown, non-transparent old indicator gives a starting point; otherwise the new
        // one starts hidden at x 0 and unit scale.
        boolean oldVisible = oldIndicator != null && oldIndicator.isShown() && oldIndicator.getAlpha() > 0f;
        float startX = oldVisible ? oldIndicator.getX() : 0f;
        float startAlpha = oldVisible ? oldIndicator.getAlpha() : 0f;
        float startScaleX = oldVisible ? oldIndicator.getScaleX() : 1f;
        float startScaleY = oldVisible ? oldIndicator.getScaleY() : 1f;
        // The start values are read before the cancel, which leaves the old indicator where its
        // running animation had reached.
        if (oldIndicator != null) oldIndicator.animate().cancel();
        View indicator = new View(activity);
        dockIndicator = indicator;
        indicator.setAlpha(0f);
        indicator.setTranslationZ(activity.dp(3));
        indicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        indicator.setBackground(activity.shape(activity.soft, 18, 0));
        // Width 1 is a placeholder; the pre-draw pass in placeDockIndicator sets the real width
        // once the active cell is measured.
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(1, activity.dp(cellHeight - 6));
        // padding + 12 puts the top at the cells' visible area, plus 3dp; with height cellHeight -
        // 6 the highlight is inset 3dp top and bottom.
        indicatorParams.topMargin = activity.dp(padding + 15);
        shell.addView(indicator, indicatorParams);
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(padding), activity.dp(padding), activity.dp(padding), activity.dp(padding));
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setTranslationZ(activity.dp(4));
        shell.addView(row, new FrameLayout.LayoutParams(-1, -2));
        int active = activeTab();
        // Narrow docks hide "Produk", so the products tab and routes mapped to it highlight "Cari"
        // instead, e.g. checkout gives 1, then 2.
        if (micro && active == 1) active = 2;
        int pressedTab = tappedTab;
        tappedTab = -1;
        LinearLayout activeItem = null;
        for (int index = 0; index < LABELS.length; index++) {
            // Narrow docks show five cells, without "Produk" and "Lelang"; an active value of 4
            // then matches no cell and no highlight is placed.
            if (micro && (index == 1 || index == 4)) continue;
            int position = index;
            boolean activeTab = position == active;
            View symbol;
            LinearLayout item = iconLabel(SYMBOLS[position], LABELS[position], activeTab ? activity.green : activity.muted,
                    micro ? 10 : 11, activeTab, false);
            item.setPadding(0, activity.dp(12), 0, 0);
            item.setClipChildren(false);
            item.setClipToPadding(false);
            // The Jual cell has no pressed background; it shows its badge instead, with the same
            // scale feedback as the others.
            if (position != 3) {
                // The inset keeps the touch background off the 12dp top padding, so it covers only
                // the part of the cell lying on the tray.
                item.setBackground(new InsetDrawable(activity.touchBackground(0, rowRadius, 0), 0, activity.dp(12), 0, 0));
            }
            item.setSelected(activeTab);
            item.setContentDescription(LABELS[position]);
            // Relies on iconLabel adding the icon frame as child 0, which the Jual branch casts to
            // FrameLayout.
            symbol = item.getChildAt(0);
            if (position == 3) symbol = sellDockSymbol((FrameLayout) symbol);
            StateListAnimator pressFeedback = new StateListAnimator();
            pressFeedback.addState(new int[]{android.R.attr.state_pressed},
                    iconScale(symbol, 0.88f, 95));
            pressFeedback.addState(new int[0],
                    iconScale(symbol, 1f, 240));
            // A StateListAnimator animates the view it is set on; the symbol takes the item's
            // pressed state, as a child that is not clickable itself.
            symbol.setStateListAnimator(pressFeedback);
            activity.clickable(item, () -> {
                // Recorded before navigating so the next dock() build can finish the release
                // animation on its new cell.
                tappedTab = position;
                // On narrow docks "Cari" stands in for "Produk" and runs an empty product search
                // instead of switching to tab 2.
                if (micro && position == 2) {
                    activity.searchProducts("");
                } else {
                    activity.go(position);
                }
            });
            // Cell height includes the 12dp top padding, so the visible cellHeight part lines up
            // with the tray, which is offset the same 12dp.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, activity.dp(cellHeight + 12), 1);
            if (row.getChildCount() > 0) itemParams.leftMargin = activity.dp(micro ? 2 : 4);
            row.addView(item, itemParams);
            // The indicator settles under the active item.
            if (activeTab) activeItem = item;
            // A freshly built cell has lost the pressed state, so the tapped cell starts at the
            // pressed scale and grows back to 1 as though released; nothing runs when system
            // animations are off.
            if (pressedTab == position && ValueAnimator.areAnimatorsEnabled()) {
                item.jumpDrawablesToCurrentState();
                symbol.setScaleX(0.88f);
                symbol.setScaleY(0.88f);
                iconScale(symbol, 1f, 240).start();
            }
        }
        placeDockIndicator(shell, indicator, activeItem, oldIndicator, startX, startAlpha,
                startScaleX, startScaleY, active == 3);
        return shell;
    }

    /**
     * Swaps the Jual icon for a 49dp badge holding a 43dp action-coloured circle, bottom-aligned
     * in a frame widened to 50dp but still 28dp tall, so it overflows upward with clipping off;
     * the badge is returned to receive the press animation.
     */
    private View sellDockSymbol(FrameLayout symbol) {
        symbol.removeAllViews();
        symbol.setClipChildren(false);
        symbol.setClipToPadding(false);
        symbol.getLayoutParams().width = activity.dp(50);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(activity.shape(activity.surface, 30, activity.border));
        FrameLayout action = new FrameLayout(activity);
        action.setBackground(activity.shape(activity.action, 25, 0));
        action.addView(icon(R.drawable.web_plus, activity.actionInk, 26),
                new FrameLayout.LayoutParams(activity.dp(26), activity.dp(26), Gravity.CENTER));
        badge.addView(action, new FrameLayout.LayoutParams(activity.dp(43), activity.dp(43), Gravity.CENTER));
        symbol.addView(badge, new FrameLayout.LayoutParams(activity.dp(49), activity.dp(49), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        return badge;
    }

    /**
     * Scales both axes together to one value with the dock's easing curve, used for press, release
     * and replayed release.
     */
    private static ObjectAnimator iconScale(View target, float value, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.SCALE_X, value), PropertyValuesHolder.ofFloat(View.SCALE_Y, value));
        animator.setDuration(duration);
        animator.setInterpolator(DOCK_EASE);
        return animator;
    }

    private void placeDockIndicator(FrameLayout dock, View indicator, View activeItem, View oldIndicator,
                                     float startX, float startAlpha, float startScaleX, float startScaleY, boolean sellActive) {
        // With no cell to highlight and no visible old indicator there is nothing to fade in or
        // out, so no listener is added.
        if (activeItem == null && startAlpha == 0f) return;
        dock.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Until the active cell has been laid out its width is 0; returning true lets the
                // frame draw and keeps the listener for the next pass.
                if (activeItem != null && activeItem.getWidth() == 0) return true;
                // With no active cell the old width is kept for the fade-out; oldIndicator is
                // non-null here because startAlpha above 0 needs a visible old indicator.
                // Otherwise the width is the cell width less 6dp, capped at 78dp, e.g. a 100dp
                // cell gives 78dp.
                int width = activeItem == null ? oldIndicator.getWidth()
                        : Math.min(activeItem.getWidth() - activity.dp(6), activity.dp(78));
                if (indicator.getLayoutParams().width != width) {
                    indicator.getLayoutParams().width = width;
                    indicator.requestLayout();
                    // Returning false skips this frame so the new width is laid out before
                    // positions are computed.
                    return false;
                }
                dock.getViewTreeObserver().removeOnPreDrawListener(this);
                float targetX = activeItem == null ? startX
                        : activeItem.getLeft() + (activeItem.getWidth() - width) / 2f;
                // An active Jual tab fades the highlight out while shrinking it to 0.64 by 0.37 of
                // its size, since the badge marks that tab.
                float targetAlpha = activeItem == null || sellActive ? 0f : 1f;
                float targetScaleX = sellActive ? 0.64f : 1f;
                float targetScaleY = sellActive ? 0.37f : 1f;
                // Without an old indicator, as on the first build, or with animators off,
                // everything is set straight to its target values.
                boolean animate = oldIndicator != null && ValueAnimator.areAnimatorsEnabled();
                // Pivot at the bottom centre makes the Jual shrink sink toward the tray.
                indicator.setPivotX(width / 2f);
                indicator.setPivotY(indicator.getHeight());
                // A hidden old indicator has no place to move from, so the new one starts at its
                // target position and scale and only fades in.
                indicator.setScaleX(animate && startAlpha > 0f ? startScaleX : targetScaleX);
                indicator.setScaleY(animate && startAlpha > 0f ? startScaleY : targetScaleY);
                indicator.setTranslationX(animate && startAlpha > 0f ? startX : targetX);
                indicator.setAlpha(animate ? startAlpha : targetAlpha);
                if (animate && (indicator.getTranslationX() != targetX || startAlpha != targetAlpha
                        || indicator.getScaleY() != targetScaleY)) {
                    // Fades in or out take 150ms; slides between two visible positions take 420ms.
                    long duration = startAlpha == 0f || targetAlpha == 0f ? 150 : 420;
                    indicator.animate().translationX(targetX).alpha(targetAlpha)
                            .scaleX(targetScaleX).scaleY(targetScaleY)
                            .setDuration(duration).setInterpolator(DOCK_EASE).start();
                }
                // Indicator values were set before this frame draws, so it is allowed to draw.
                return true;
            }
        });
    }

    /**
     * Maps sub-routes to the dock tab they belong to; -1 for chat, messages and notices highlights
     * no cell, and unlisted routes keep the current tab.
     */
    private int activeTab() {
        switch (activity.route) {
            case "chat":
            case "messages":
            case "notices":
                return -1;
            case "request":
            case "requests":
            case "new-request":
                return 2;
            case "payment":
            case "topup":
            case "order":
            case "withdraw":
            case "orders":
                return 5;
            case "edit":
            case "my-products":
            case "my-offers":
            case "my-requests":
            case "edit-profile":
            case "account-data":
            case "saved":
            case "login":
                return 6;
            case "checkout":
                return 1;
            case "product":
                // A product opened from the "Lelang" tab keeps that tab lit; from anywhere else it
                // lights "Produk".
                return activity.tab == 4 ? 4 : 1;
            default:
                return activity.tab;
        }
    }

    /**
     * Sets LinearLayout params at dp size; callers placing the icon in a FrameLayout pass their
     * own params when adding it.
     */
    ImageView icon(int drawable, int color, int size) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawable);
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(size), activity.dp(size)));
        return view;
    }

    /**
     * A square button of the given dp size with an 18dp ink-tinted icon centred in it; the label
     * becomes the content description.
     */
    FrameLayout iconButton(int drawable, String label, int size, Runnable action) {
        FrameLayout view = new FrameLayout(activity);
        view.setBackground(activity.touchBackground(activity.bg, 11, activity.border));
        view.setContentDescription(label);
        int iconSize = activity.dp(18);
        view.addView(icon(drawable, activity.ink, 18),
                new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        view.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(size), activity.dp(size)));
        activity.clickable(view, action);
        return view;
    }

    /**
     * The 28dp icon frame is child 0 and the single-line label, ellipsised at the end, is child 1;
     * primary fills the frame with the action colour and tints the icon with actionInk instead of
     * color.
     */
    LinearLayout iconLabel(int drawable, String label, int color, int size, boolean bold, boolean primary) {
        LinearLayout column = activity.column();
        column.setGravity(Gravity.CENTER);
        FrameLayout iconFrame = new FrameLayout(activity);
        if (primary) {
            iconFrame.setBackground(activity.shape(activity.action, 9, 0));
        }
        iconFrame.addView(icon(drawable, primary ? activity.actionInk : color, 20),
                new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
        column.addView(iconFrame, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        TextView text = activity.text(label, size, color, bold);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setPadding(activity.dp(2), 0, activity.dp(2), 0);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = activity.dp(3);
        column.addView(text, labelParams);
        return column;
    }

    /**
     * A fixed-width gap; the 1px height only keeps it from measuring as empty.
     */
    void spacer(LinearLayout layout, int width) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(width), 1));
    }
}
