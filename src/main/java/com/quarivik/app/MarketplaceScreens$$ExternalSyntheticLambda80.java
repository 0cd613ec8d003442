package com.quarivik.app;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Runnable holding a string and three views for the payment screen.
 */
public final /* synthetic */ class MarketplaceScreens$$ExternalSyntheticLambda80 implements Runnable {
    public final /* synthetic */ MarketplaceScreens f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ ImageView f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ TextView f$4;

    public /* synthetic */ MarketplaceScreens$$ExternalSyntheticLambda80(MarketplaceScreens marketplaceScreens, String str, ImageView imageView, LinearLayout linearLayout, TextView textView) {
        this.f$0 = marketplaceScreens;
        this.f$1 = str;
        this.f$2 = imageView;
        this.f$3 = linearLayout;
        this.f$4 = textView;
    }

    @Override
    public final void run() {
        // When run, passes them in constructor order to MarketplaceScreens' payment handler.
        this.f$0._lambda$payment$94$com_quarivik_app_MarketplaceScreens(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
