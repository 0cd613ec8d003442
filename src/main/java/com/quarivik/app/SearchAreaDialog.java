/*
 * Builds a modal picker for a search area, made of a centre point and a radius in km, and commits
 * the choice to the activity or clears it with "Semua lokasi". The working value lives in draft,
 * which the city spinner, map drags, the radius slider and a device location fix each replace;
 * updateSummary keeps the labels in step. Device lookup can also run without the dialog through
 * detectCity, which reports a city name to a one-shot callback instead of moving the map. When the
 * permission is not yet granted, the activity must call locationPermissionResult once the user
 * answers for the lookup to continue.
 */
package com.quarivik.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class SearchAreaDialog {
    /**
     * Request code sent with the coarse location permission request.
     */
    static final int LOCATION_PERMISSION = 34;

    private final MainActivity app;
    /**
     * Posted 10 seconds after location updates are requested; if no fix arrives first it reports
     * failure, which also unregisters the listener and re-enables the buttons.
     */
    private final Runnable locationTimeout = () -> locationFailed("Lokasi belum ditemukan. Coba lagi atau pilih kota.");
    private Dialog dialog;
    /**
     * Working area shown in the dialog; the activity only sees it when commit passes it to
     * setSearchArea.
     */
    private SearchArea draft;
    private SearchAreaMap map;
    private TextView summary;
    private TextView range;
    private TextView locate;
    private TextView apply;
    private TextView feedback;
    private LocationManager locations;
    private LocationListener listener;
    /**
     * One-shot callback from detectCity. While it is non-null, the next fix is turned into a city
     * name instead of moving the map; it is cleared after use or failure.
     */
    private Consumer<String> cityResult;

    SearchAreaDialog(MainActivity app) { this.app = app; }

    /**
     * Does not need the dialog. If permission must first be requested, the result only arrives
     * after locationPermissionResult runs.
     */
    void detectCity(Consumer<String> result) {
        cityResult = result;
        requestLocation();
    }

    void show() {
        // Keeps a second call from stacking another dialog; the dismiss listener resets the field
        // so the next call rebuilds it.
        if (dialog != null) return;
        // Starts from the applied area, or from a 25 km area around Jakarta when none is set.
        draft = app.searchArea == null ? app.searchCities.at("Jakarta", 25) : app.searchArea;
        dialog = new Dialog(app);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = app.column();
        root.setPadding(app.dp(15), app.dp(14), app.dp(15), app.dp(13));
        root.setBackground(app.shape(app.surface, 19, app.border));
        LinearLayout head = app.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = app.text("Tentukan area pencarian", 20, app.ink, true);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = app.button("×", false, this::dismiss);
        close.setTextSize(22);
        close.setContentDescription("Tutup pemilih lokasi");
        head.addView(close, new LinearLayout.LayoutParams(app.dp(42), -2));
        root.addView(head);

        ScrollView scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = app.column();
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(app.text("Pilih kota atau geser peta, lalu atur jaraknya.", 13, app.muted, false));
        app.gap(body, 11);
        LinearLayout controls = app.row();
        Context spinnerContext = app.controlsContext();
        Spinner cities = new Spinner(spinnerContext, Spinner.MODE_DIALOG);
        cities.setPrompt("Pilih kota");
        cities.setContentDescription("Pilih kota");
        cities.setBackground(app.shape(app.bg, 10, app.border));
        // First entry is a placeholder prompt, not a city.
        List<String> values = new ArrayList<>();
        values.add("Pilih kota");
        values.addAll(app.searchCities.names());
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(spinnerContext, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView row = app.text(getItem(position), 13, app.ink, true);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(app.dp(10), 0, app.dp(9), 0);
                Drawable chevron = app.getDrawable(R.drawable.web_chevron).mutate();
                chevron.setTint(app.muted);
                chevron.setBounds(0, 0, app.dp(15), app.dp(15));
                row.setCompoundDrawablesRelative(null, null, chevron, null);
                row.setMinHeight(app.dp(46));
                return row;
            }
        };
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cities.setAdapter(cityAdapter);
        cities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the placeholder, including the selection event caused by resetting to it
                // below.
                if (position == 0) return;
                // Cancels any running lookup so a late fix cannot overwrite the chosen city.
                stopLocating();
                feedback.setText("");
                // The new city keeps the radius already set on the slider.
                setDraft(app.searchCities.at(values.get(position), draft.radius));
                // Returning to the placeholder lets the same city be picked again, since a Spinner
                // reports only changed selections.
                cities.setSelection(0);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        controls.addView(cities, new LinearLayout.LayoutParams(0, app.dp(46), 1));
        app.chrome.spacer(controls, 7);
        locate = app.button("Lokasi saya", false, this::requestLocation);
        controls.addView(locate, new LinearLayout.LayoutParams(0, app.dp(46), 1));
        body.addView(controls);
        app.gap(body, 9);

        FrameLayout mapBox = new FrameLayout(app);
        mapBox.setBackground(app.shape(app.soft, 13, app.border));
        mapBox.setClipToOutline(true);
        // Map picks replace draft without calling map.setArea, because the map already shows that
        // point.
        map = new SearchAreaMap(app, draft, picked -> { draft = picked; updateSummary(); });
        mapBox.addView(map, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout mapControls = app.column();
        TextView zoomIn = app.button("+", false, () -> map.zoom(1));
        mapControls.addView(zoomIn, new LinearLayout.LayoutParams(app.dp(42), app.dp(46)));
        app.gap(mapControls, 4);
        TextView zoomOut = app.button("−", false, () -> map.zoom(-1));
        mapControls.addView(zoomOut, new LinearLayout.LayoutParams(app.dp(42), app.dp(46)));
        zoomIn.setContentDescription("Perbesar peta");
        zoomOut.setContentDescription("Perkecil peta");
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
        zoomParams.setMarginStart(app.dp(7));
        zoomParams.topMargin = app.dp(7);
        mapBox.addView(mapControls, zoomParams);
        TextView attribution = app.text("© OpenStreetMap", 10, app.green, true);
        attribution.setMinHeight(app.dp(32));
        attribution.setGravity(Gravity.CENTER_VERTICAL);
        attribution.setPadding(app.dp(6), 0, app.dp(6), 0);
        attribution.setBackgroundColor(app.surface);
        app.clickable(attribution, () -> app.openExternal("https://www.openstreetmap.org/copyright"));
        mapBox.addView(attribution, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM));
        // Screens 360 dp wide or narrower get a 205 dp map instead of 246 dp.
        body.addView(mapBox, new LinearLayout.LayoutParams(-1, app.dp(app.widthDp <= 360 ? 205 : 246)));
        app.gap(body, 12);

        LinearLayout rangeHead = app.row();
        rangeHead.addView(app.text("Radius pencarian", 14, app.ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        range = app.text("", 14, app.green, true);
        rangeHead.addView(range);
        body.addView(rangeHead);
        // Slider progress 0..195 maps to a radius of 5..200 km.
        SeekBar slider = new SeekBar(app);
        slider.setContentDescription("Radius pencarian 5 sampai 200 kilometer");
        slider.setMax(SearchArea.MAX - SearchArea.MIN);
        slider.setProgress(draft.radius - SearchArea.MIN);
        slider.setProgressTintList(ColorStateList.valueOf(app.green));
        slider.setThumbTintList(ColorStateList.valueOf(app.green));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes such as the initial setProgress, so only user drags
                // rebuild draft.
                if (!fromUser) return;
                // Progress 20 becomes a radius of 25 km; the centre point is kept.
                draft = new SearchArea(draft.lat, draft.lng, progress + SearchArea.MIN);
                map.setArea(draft, false);
                updateSummary();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // Pushes the final radius to the map again, this time with true, after the drag's
            // updates were sent with false.
            @Override public void onStopTrackingTouch(SeekBar seekBar) { map.setArea(draft, true); }
        });
        body.addView(slider, new LinearLayout.LayoutParams(-1, app.dp(38)));
        summary = app.text("", 13, app.green, true);
        body.addView(summary);
        app.gap(body, 5);
        body.addView(app.text("Jarak dihitung dari perkiraan pusat kota.", 12, app.muted, false));
        feedback = app.text("", 12, app.muted, false);
        // The polite live region makes screen readers announce lookup status and errors as they
        // change.
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(feedback);
        updateSummary();

        app.gap(root, 8);
        LinearLayout buttons = app.row();
        buttons.addView(app.button("Semua lokasi", false, () -> commit(null)), new LinearLayout.LayoutParams(0, -2, 1));
        app.chrome.spacer(buttons, 7);
        apply = app.button("Terapkan lokasi", true, () -> commit(draft));
        buttons.addView(apply, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(buttons);

        dialog.setContentView(root);
        // Runs on any dismissal. It stops location work, clears dialog so show can rebuild, and
        // clears the activity's reference only if it still points at this instance.
        dialog.setOnDismissListener(ignored -> {
            stopLocating();
            dialog = null;
            if (app.searchAreaDialog == this) app.searchAreaDialog = null;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int height = app.getResources().getConfiguration().screenHeightDp;
            // Size is set after show and capped: on a 360 dp wide screen the width is 338 dp,
            // while wide screens stop at 510 dp; height is at most 565 dp.
            window.setLayout(app.dp(Math.min(app.widthDp - 22, 510)), app.dp(Math.min(height - 24, 565)));
        }
    }

    void dismiss() { if (dialog != null) dialog.dismiss(); }

    /**
     * A null value clears the search area; draft is passed otherwise.
     */
    private void commit(SearchArea value) {
        dismiss();
        app.setSearchArea(value);
    }
    private void updateSummary() {
        summary.setText(app.searchCities.label(draft));
        range.setText(draft.radius + " km");
    }
    private void setDraft(SearchArea value) {
        draft = value;
        map.setArea(value, true);
        updateSummary();
    }
    private void requestLocation() {
        // Coarse permission is enough. Without it the request is asynchronous, and the lookup
        // resumes in locationPermissionResult.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locateDevice();
        } else {
            app.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
        }
    }
    void locationPermissionResult() {
        // Drops the answer when neither the dialog nor a detectCity call is waiting, for example
        // when the dialog was closed during the prompt.
        if (dialog == null && cityResult == null) return;
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locateDevice();
        } else {
            locationFailed("Izin lokasi belum diberikan. Pilih kota atau geser peta.");
        }
    }
    @SuppressWarnings("MissingPermission")
    private void locateDevice() {
        // Clears any earlier lookup first, so at most one listener and one timeout are active.
        stopLocating();
        locations = app.getSystemService(LocationManager.class);
        List<String> providers = new ArrayList<>(locations.getProviders(true));
        // The passive provider only receives fixes requested by others, so it cannot start a
        // lookup of its own.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) { locationFailed("Aktifkan lokasi perangkat atau pilih kota."); return; }
        // Only reuse a cached fix from the last minute, preferring the newest one.
        long freshest = SystemClock.elapsedRealtimeNanos() - 60_000_000_000L;
        Location last = null;
        for (String provider : providers) {
            try {
                Location value = locations.getLastKnownLocation(provider);
                // A fix 30 s old passes, then raises freshest to its own time, so a later provider
                // replaces it only with a newer fix.
                if (value == null || value.getElapsedRealtimeNanos() < freshest) continue;
                last = value;
                freshest = value.getElapsedRealtimeNanos();
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        if (last != null) {
            useLocation(last);
            return;
        }
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location value) {
                // After stopLocating nulls listener, or a newer lookup replaces it, late callbacks
                // from this listener are ignored.
                if (listener == this) useLocation(value);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        boolean requested = false;
        for (String provider : providers) {
            try {
                // Zero interval and distance ask for updates as soon as possible. Every provider
                // is registered, and the first fix wins because useLocation unregisters the
                // listener.
                locations.requestLocationUpdates(provider, 0L, 0f, listener, app.getMainLooper());
                requested = true;
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        if (!requested) { locationFailed("Lokasi perangkat belum tersedia. Pilih kota atau geser peta."); return; }
        // These fields are null until the dialog has been built, for example during detectCity;
        // the buttons stay disabled until stopLocating re-enables them.
        if (locate != null) locate.setEnabled(false);
        if (apply != null) apply.setEnabled(false);
        if (feedback != null) feedback.setText("Mencari lokasi perangkat…");
        app.ui.postDelayed(locationTimeout, 10_000);
    }
    private void useLocation(Location value) {
        // A pending detectCity takes precedence over moving the map, even while the dialog is
        // open.
        if (cityResult != null) {
            stopLocating();
            // The label's first " · " segment is the city. A label of "Titik peta" means no known
            // city matched, so the user gets a toast instead.
            String city = app.searchCities.label(new SearchArea(value.getLatitude(), value.getLongitude(), SearchArea.MIN))
                    .split(" · ")[0];
            if ("Titik peta".equals(city)) app.toast("Kota belum dikenali. Masukkan kota secara manual.");
            else cityResult.accept(city);
            cityResult = null;
            return;
        }
        // A fix that arrives after the dialog has closed is dropped.
        if (dialog == null) return;
        stopLocating();
        // Round to two decimals.
        double lat = Math.round(value.getLatitude() * 100) / 100.0;
        // For example, a longitude of 106.8456 becomes 10684.56, rounds to 10685, and gives
        // 106.85.
        double lng = Math.round(value.getLongitude() * 100) / 100.0;
        // The device fix moves only the centre; the radius chosen on the slider is kept.
        setDraft(new SearchArea(lat, lng, draft.radius));
        feedback.setText("Lokasi ditemukan. Periksa radius, lalu terapkan.");
    }
    /**
     * Shows the message in the dialog once it has been built, otherwise as a toast; clearing
     * cityResult means a pending detectCity callback is never called.
     */
    private void locationFailed(String message) {
        stopLocating();
        if (feedback != null) feedback.setText(message);
        else app.toast(message);
        cityResult = null;
    }
    /**
     * Can run when nothing is active: each step checks for or tolerates missing state, so callers
     * use it freely before and after lookups.
     */
    private void stopLocating() {
        if (locations != null && listener != null) locations.removeUpdates(listener);
        listener = null;
        app.ui.removeCallbacks(locationTimeout);
        if (locate != null) locate.setEnabled(true);
        if (apply != null) apply.setEnabled(true);
    }
}
