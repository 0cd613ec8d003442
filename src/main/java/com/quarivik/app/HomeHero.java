/*
 * Builds the home screen's promotional banner, which switches colors, wording, button label and
 * artwork on the auction flag. create stacks a drawn HeroArt at the end edge under a text column
 * whose end padding leaves room for it. Breakpoints on activity.widthDp choose the art width,
 * padding, height and heading size. HeroArt draws simple shapes in a fixed 139×155 design space
 * scaled to its view size, using activity.dark for some colors.
 */
package com.quarivik.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HomeHero {
    /**
     * Private and empty; the class is used only through the static create.
     */
    private HomeHero() {
    }

    static View create(MainActivity activity, boolean auction, Runnable open) {
        // The banner and text colors depend on both auction and activity.dark. The non-auction
        // text is white in both themes.
        int hero = MainActivity.color(auction
                ? (activity.dark ? "#3C3529" : "#F0E6D7")
                : (activity.dark ? "#243B2D" : "#244C3B"));
        int textColor = MainActivity.color(auction
                ? (activity.dark ? "#E8DAC5" : "#3B3D30")
                : "#FFFFFF");
        FrameLayout section = new FrameLayout(activity);
        section.setBackground(activity.shape(hero, 12, 0));
        section.setClipToOutline(true);
        boolean wide = activity.widthDp > 650;
        section.setMinimumHeight(activity.dp(wide ? 200 : 180));

        // Three art widths: for example, 320dp gives 68, 400dp gives 88 and 800dp gives 125.
        int artWidth = activity.widthDp < 360 ? 68 : activity.widthDp <= 650 ? 88 : 125;
        FrameLayout.LayoutParams artParams = new FrameLayout.LayoutParams(
                activity.dp(artWidth), activity.dp(127), Gravity.END | Gravity.CENTER_VERTICAL);
        artParams.topMargin = activity.dp(10);
        artParams.setMarginEnd(activity.dp(8));
        HeroArt art = new HeroArt(activity, auction);
        // The art is faded only on wide screens up to 1200dp, that is, between 651 and 1200dp.
        if (wide && activity.widthDp <= 1200) {
            art.setAlpha(0.7f);
        }
        // The art is decorative, so accessibility services skip it.
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        section.addView(art, artParams);

        LinearLayout content = activity.column();
        // The end padding is the art width plus 14dp (88 → 102dp), so the text wraps before
        // reaching the art overlaid at the end.
        content.setPaddingRelative(activity.dp(activity.widthDp <= 650 ? 20 : 25), activity.dp(16),
                activity.dp(artWidth + 14), activity.dp(14));
        section.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String first = auction ? "Mau lelang" : "Lagi cari";
        String second = auction ? "barangmu?" : "barang tertentu?";
        SpannableString title = new SpannableString(first + "\n" + second);
        // The italic span starts just after the newline. For "Lagi cari" (9 characters) it covers
        // indexes 10 to the end, so only the second line is italic.
        title.setSpan(new StyleSpan(Typeface.ITALIC), first.length() + 1, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Created with empty text, then given the styled span after the serif typeface and spacing
        // are set.
        TextView heading = activity.text("", activity.widthDp < 360 ? 23 : 27, textColor, false);
        heading.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        heading.setLetterSpacing(-0.035f);
        heading.setLineSpacing(0, 1.03f);
        heading.setText(title);
        content.addView(heading);
        activity.gap(content, 10);
        content.addView(activity.text(auction
                ? "Tentukan harga awal. Biarkan pembeli mengajukan tawaran."
                : "Tulis barang dan anggaranmu. Penjual bisa langsung menawar.", 11, textColor, false));
        activity.gap(content, 10);

        LinearLayout button = activity.row();
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        // The button's text, icon and background colors depend on auction. The icon uses the same
        // tint as the label.
        int buttonText = auction ? activity.actionInk : MainActivity.color("#244C3B");
        button.setBackground(activity.touchBackground(
                auction ? activity.action : MainActivity.color("#F8F7F3"), 9, 0));
        button.addView(activity.text(auction ? "Buat lelang" : "Buat permintaan", 11, buttonText, true));
        activity.chrome.spacer(button, 9);
        button.addView(activity.chrome.icon(R.drawable.web_arrow, buttonText, 15));
        // The whole row is the click target for open, not just the label.
        activity.clickable(button, open);
        button.setMinimumHeight(activity.dp(40));
        content.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return section;
    }

    /**
     * Draws the banner artwork; selling receives the auction flag from create.
     */
    private static final class HeroArt extends View {
        private final boolean selling;
        private final boolean dark;
        private final Drawable symbol;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HeroArt(MainActivity activity, boolean selling) {
            super(activity);
            this.selling = selling;
            dark = activity.dark;
            // mutate lets setTint change this copy without tinting other users of the same
            // drawable.
            symbol = activity.getDrawable(R.drawable.web_gavel).mutate();
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            // Coordinates below are in 139×155 design units. The scale is non-uniform: at
            // 88×127dp, x scales by 88/139 and y by 127/155.
            canvas.scale(getWidth() / 139f, getHeight() / 155f);
            paint.setColor(MainActivity.color(selling
                    ? (dark ? "#544634" : "#F5D8AE") : "#38614A"));
            canvas.drawCircle(70, 78, 65, paint);
            paint.setColor(MainActivity.color(selling ? "#B58859" : "#244936"));
            canvas.drawOval(22, 116, 119, 127, paint);
            // The auction art is the tinted gavel with a bar under it. The other art is a set of
            // rounded shapes and circles.
            if (selling) {
                drawTinted(canvas, symbol, MainActivity.color("#805022"), 20, 20, 121, 120);
                paint.setColor(MainActivity.color("#BB7235"));
                canvas.drawRoundRect(43, 112, 102, 120, 4, 4, paint);
            } else {
                // Tilts the non-auction shapes by −8° around the centre of the design space.
                // restore undoes both this and the scale.
                canvas.rotate(-8, 70, 77);
                paint.setColor(MainActivity.color("#E9DBC1"));
                canvas.drawRoundRect(14, 49, 126, 107, 9, 9, paint);
                canvas.drawRoundRect(41, 40, 73, 60, 5, 5, paint);
                paint.setColor(MainActivity.color("#AD7551"));
                canvas.drawRoundRect(15, 65, 125, 99, 3, 3, paint);
                paint.setColor(MainActivity.color("#EEE6D2"));
                canvas.drawCircle(74, 77, 25, paint);
                paint.setColor(MainActivity.color("#233F37"));
                canvas.drawCircle(74, 77, 20, paint);
                paint.setColor(MainActivity.color("#4F7164"));
                canvas.drawCircle(74, 77, 12, paint);
                paint.setColor(MainActivity.color("#B3CAB9"));
                canvas.drawCircle(70, 73, 4, paint);
                canvas.drawRoundRect(97, 54, 113, 60, 2, 2, paint);
            }
            canvas.restore();
        }

        /**
         * Bounds are in design units because the canvas is already scaled. The tint is set on
         * every draw.
         */
        private void drawTinted(Canvas canvas, Drawable drawable, int tint, int left, int top,
                                int right, int bottom) {
            drawable.setTint(tint);
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }
    }
}
