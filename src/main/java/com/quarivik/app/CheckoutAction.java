package com.quarivik.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable holding the values taken for the checkout action. When run, it passes them in the same
 * order to MarketplaceScreens' checkout handler.
 */
final class CheckoutAction implements Runnable {
    private final MarketplaceScreens screens;
    private final boolean physical;
    private final Spinner handoverChoice;
    private final JSONObject item;
    private final EditText address;
    private final long amount;

    CheckoutAction(MarketplaceScreens screens, boolean physical, Spinner handoverChoice, JSONObject item, EditText address, long amount) {
        this.screens = screens;
        this.physical = physical;
        this.handoverChoice = handoverChoice;
        this.item = item;
        this.address = address;
        this.amount = amount;
    }

    @Override
    public void run() {
        screens.confirmCheckout(physical, handoverChoice, item, address, amount);
    }
}
