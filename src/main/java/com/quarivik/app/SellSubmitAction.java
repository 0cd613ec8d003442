package com.quarivik.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable holding seventeen values for the sell form's action. When run, it passes them all to
 * MarketplaceScreens' sell handler.
 */
final class SellSubmitAction implements Runnable {
    private final MarketplaceScreens screens;
    private final EditText priceField;
    private final EditText stockField;
    private final EditText nameField;
    private final boolean editing;
    private final String[] productTypes;
    private final int[] selectedType;
    private final EditText cityField;
    private final Spinner handoverSpinner;
    private final EditText descriptionField;
    private final Spinner conditionSpinner;
    private final String[] handoverValues;
    private final EditText bidStepField;
    private final Spinner durationSpinner;
    private final EditText discountField;
    private final JSONObject current;
    private final DigitalStockForm[] stockForm;
    private final int[] selectedMode;

    SellSubmitAction(MarketplaceScreens screens, EditText priceField, EditText stockField, EditText nameField, boolean editing, String[] productTypes, int[] selectedType, EditText cityField, Spinner handoverSpinner, EditText descriptionField, Spinner conditionSpinner, String[] handoverValues, EditText bidStepField, Spinner durationSpinner, EditText discountField, JSONObject current, DigitalStockForm[] stockForm, int[] selectedMode) {
        this.screens = screens;
        this.priceField = priceField;
        this.stockField = stockField;
        this.nameField = nameField;
        this.editing = editing;
        this.productTypes = productTypes;
        this.selectedType = selectedType;
        this.cityField = cityField;
        this.handoverSpinner = handoverSpinner;
        this.descriptionField = descriptionField;
        this.conditionSpinner = conditionSpinner;
        this.handoverValues = handoverValues;
        this.bidStepField = bidStepField;
        this.durationSpinner = durationSpinner;
        this.discountField = discountField;
        this.current = current;
        this.stockForm = stockForm;
        this.selectedMode = selectedMode;
    }

    @Override
    public void run() {
        // The arguments must match the handler's parameter order exactly. Many fields share a type
        // (EditText, Spinner, String[]), so a swapped pair still compiles but sends values to the
        // wrong fields.
        screens.submitProduct(priceField, stockField, nameField, editing, productTypes, selectedType, cityField, handoverSpinner, descriptionField, conditionSpinner, handoverValues, bidStepField, durationSpinner, discountField, current, stockForm, selectedMode);
    }
}
