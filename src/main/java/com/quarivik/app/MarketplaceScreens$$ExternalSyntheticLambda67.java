package com.quarivik.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable holding seventeen values for the sell form's action. When run, it passes them all to
 * MarketplaceScreens' sell handler.
 */
public final /* synthetic */ class MarketplaceScreens$$ExternalSyntheticLambda67 implements Runnable {
    public final /* synthetic */ MarketplaceScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ String[] f$5;
    public final /* synthetic */ int[] f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ String[] f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ Spinner f$13;
    public final /* synthetic */ EditText f$14;
    public final /* synthetic */ JSONObject f$15;
    public final /* synthetic */ DigitalStockForm[] f$16;
    public final /* synthetic */ int[] f$17;

    public /* synthetic */ MarketplaceScreens$$ExternalSyntheticLambda67(MarketplaceScreens marketplaceScreens, EditText editText, EditText editText2, EditText editText3, boolean z, String[] strArr, int[] iArr, EditText editText4, Spinner spinner, EditText editText5, Spinner spinner2, String[] strArr2, EditText editText6, Spinner spinner3, EditText editText7, JSONObject jSONObject, DigitalStockForm[] digitalStockFormArr, int[] iArr2) {
        this.f$0 = marketplaceScreens;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = z;
        this.f$5 = strArr;
        this.f$6 = iArr;
        this.f$7 = editText4;
        this.f$8 = spinner;
        this.f$9 = editText5;
        this.f$10 = spinner2;
        this.f$11 = strArr2;
        this.f$12 = editText6;
        this.f$13 = spinner3;
        this.f$14 = editText7;
        this.f$15 = jSONObject;
        this.f$16 = digitalStockFormArr;
        this.f$17 = iArr2;
    }

    @Override
    public final void run() {
        // The arguments must match the handler's parameter order exactly. Many fields share a type
        // (EditText, Spinner, String[]), so a swapped pair still compiles but sends values to the
        // wrong fields.
        this.f$0._lambda$sell$142$com_quarivik_app_MarketplaceScreens(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17);
    }
}
