package com.quarivik.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable holding the values taken for the checkout action. When run, it passes them in the same
 * order to MarketplaceScreens' checkout handler.
 */
public final /* synthetic */ class MarketplaceScreens$$ExternalSyntheticLambda150 implements Runnable {
    public final /* synthetic */ MarketplaceScreens f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ long f$5;

    public /* synthetic */ MarketplaceScreens$$ExternalSyntheticLambda150(MarketplaceScreens marketplaceScreens, boolean z, Spinner spinner, JSONObject jSONObject, EditText editText, long j) {
        this.f$0 = marketplaceScreens;
        this.f$1 = z;
        this.f$2 = spinner;
        this.f$3 = jSONObject;
        this.f$4 = editText;
        this.f$5 = j;
    }

    @Override
    public final void run() {
        this.f$0._lambda$checkout$25$com_quarivik_app_MarketplaceScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
