package com.quarivik.app;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable holding a string and three views for the payment screen.
 */
final class PaymentQrTask implements Runnable {
    private final MarketplaceScreens screens;
    private final String image;
    private final ImageView qr;
    private final LinearLayout qrFrame;
    private final TextView hint;

    PaymentQrTask(MarketplaceScreens screens, String image, ImageView qr, LinearLayout qrFrame, TextView hint) {
        this.screens = screens;
        this.image = image;
        this.qr = qr;
        this.qrFrame = qrFrame;
        this.hint = hint;
    }

    @Override
    public void run() {
        // When run, passes them in constructor order to MarketplaceScreens' payment handler.
        screens.decodePaymentQr(image, qr, qrFrame, hint);
    }
}
