/*
 * Builds the native account form for one of four modes (login, register, password reset,
 * verification resend) and sends the entered data through the activity's API client once a
 * Cloudflare Turnstile check passes. Each submission goes through verify(): a fresh token or a
 * config with required=false runs it at once. Otherwise it is parked in pending and run by the
 * WebView's result callback after the challenge finishes. Registration, both email and Google,
 * must also have a coarse device location under 14 minutes old, so the submission is parked in
 * afterLocation until locate() gets a fix. Detaching the form cancels every parked action,
 * location request, Google picker and WebView.
 */
package com.quarivik.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Complete native account entry, including registration-location capture. */
final class NativeLogin {
  /**
   * Request code sent with the coarse-location permission request in requestRegistrationLocation.
   */
  static final int LOCATION_PERMISSION = 35;
  private final MainActivity activity;
  private final String mode;
  /**
   * Turnstile action name placed in the widget's render call, chosen from the mode; unknown modes
   * fall back to the login action.
   */
  private final String challengeAction;
  private LinearLayout form;
  private LinearLayout challengeSlot;
  private LinearLayout securityPanel;
  private TextView locationStatus;
  private TextView status;
  private TextView retry;
  private WebView widget;
  private JSONObject config;
  /**
   * True while a worker thread fetches the Turnstile config, so repeated loadConfig calls don't
   * start a second fetch.
   */
  private boolean fetching;
  /**
   * Last Turnstile token that was not used at once, and its elapsed-realtime timestamp; verify()
   * reuses it only within 240 seconds and clears it on use, so each token is submitted at most
   * once.
   */
  private String token;
  private long verifiedAt;
  /**
   * Submission waiting for the challenge to finish; it is taken and cleared before it runs, and
   * challengeError or detaching drops it.
   */
  private Verified pending;
  /**
   * Submission rerun by the location listener after a fresh fix; cleared on denial, timeout,
   * disabled location or detach.
   */
  private Runnable afterLocation;
  private Location location;
  private LocationListener locator;
  private Runnable locationTimeout;
  /**
   * Non-null only while the Google account picker is open; the picker callback resets it and
   * detaching cancels it.
   */
  private CancellationSignal googlePicker;

  /**
   * Callback that gets the Turnstile token, or an empty string when the config says no check is
   * required.
   */
  private interface Verified {
    void submit(String token);
  }

  NativeLogin(MainActivity activity, String mode) {
    this.activity = activity;
    this.mode = mode;
    challengeAction = switch (mode) {
      case "register" -> "auth_register";
      case "forgot" -> "auth_forgot";
      case "verify-email" -> "auth_verification";
      default -> "auth_login";
    };
  }

  /**
   * Rebuilds the card in activity.body for the current mode: register adds the location prompt,
   * login and register add the Google button, then the fields, the submit action and the footer
   * links. The submit action checks input locally, gets location for register, then runs verify()
   * and sends the matching auth request.
   */
  void show() {
    var login = mode.equals("login");
    var register = mode.equals("register");
    form = activity.card(activity.body);
    var box = (LinearLayout.LayoutParams) form.getLayoutParams();
    box.width = activity.dp(Math.min(490, activity.widthDp - 32));
    box.gravity = Gravity.CENTER_HORIZONTAL;
    form.setLayoutParams(box);
    form.setPadding(activity.dp(20), activity.dp(22), activity.dp(20), activity.dp(12));
    var eyebrow = activity.text("AKUN QUARIVIK", 11, activity.muted, true);
    eyebrow.setLetterSpacing(.17f);
    form.addView(eyebrow);
    activity.gap(form, 9);
    var title = switch (mode) {
      case "register" -> "Buat akun Quarivik.";
      case "forgot" -> "Lupa kata sandi?";
      case "verify-email" -> "Verifikasi email.";
      default -> "Selamat datang kembali.";
    };
    var subtitle = switch (mode) {
      case "register" -> "Daftar untuk mulai membeli, menjual, dan ikut lelang.";
      case "forgot" -> "Masukkan email akunmu untuk menerima tautan atur ulang kata sandi.";
      case "verify-email" -> "Masukkan email akunmu untuk meminta tautan verifikasi baru.";
      default -> "Masuk untuk melanjutkan cerita dan aktivitasmu.";
    };
    form.addView(activity.text(title, 25, activity.ink, true));
    activity.gap(form, 7);
    form.addView(activity.text(subtitle, 14, activity.muted, false));
    activity.gap(form, 18);
    // locationStatus is only set here or in showGoogleRegistration; while it stays null,
    // locationPermissionResult ignores permission results.
    if (register) addLocation();
    addSecurity();

    if (login || register) {
      activity.gap(form, 12);
      addGoogle();
      activity.gap(form, 14);
    } else {
      activity.gap(form, 12);
    }
    EditText name = register
        ? field("Nama lengkap", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "name")
        : null;
    var email = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "emailAddress");
    if (mode.equals("verify-email")) email.setText(activity.focus);
    EditText password = login || register
        ? field("Kata sandi",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            register ? "newPassword" : "password")
        : null;
    // One-element array so the lambda can refer to itself: the register path stores submit[0] in
    // afterLocation and reruns the whole submission once a location arrives.
    Runnable[] submit = new Runnable[1];
    submit[0] = () -> {
      if (activity.busy) {
        activity.toast("Permintaan sedang diproses. Tunggu sebentar.");
        return;
      }
      // On an invalid address, validatedEmail has already shown the error and focused the field.
      var address = validatedEmail(email);
      if (address == null) return;
      var secret = password == null ? "" : password.getText().toString();
      var displayName = name == null ? "" : name.getText().toString().trim();
      // The name is trimmed before its length is checked, so "  A " has length 1 and is rejected.
      if (register && (displayName.length() < 2 || displayName.length() > 80)) {
        name.setError("Gunakan 2–80 karakter.");
        name.requestFocus();
        return;
      }
      // Login only needs a non-empty password. Register needs at least 8 characters and at most 72
      // UTF-8 bytes, so 30 characters that each take 3 bytes (90 bytes) fail even though 30
      // characters look short enough.
      if (password != null && (secret.isEmpty()
          || register && (secret.length() < 8 || secret.getBytes(StandardCharsets.UTF_8).length > 72))) {
        password.setError(register ? "Gunakan minimal 8 karakter dan maksimal 72 byte." : "Masukkan kata sandi.");
        password.requestFocus();
        return;
      }
      // Without permission or a fix under 14 minutes old, the request is parked and re-entered
      // from the top after locate() succeeds, so the form is validated again.
      if (register && (!hasLocationPermission() || !isRecentLocation(location))) {
        afterLocation = submit[0];
        requestRegistrationLocation();
        return;
      }
      // Coordinates are read before verify(), while the location check above still holds.
      var coordinates = register ? registrationCoordinates() : null;
      verify(turnstile -> {
        if (login) {
          activity.run(() -> {
            try {
              return activity.api.auth("login", QuarivikApi.json(
                  "email", address, "password", secret, "turnstile_token", turnstile,
                  "android_feedback", true));
            } catch (QuarivikApi.ApiError error) {
              // A 403 whose message starts with that prefix becomes a marker object instead of an
              // error, so the result handler can send the user to the verify-email screen with the
              // address filled in.
              if (error.status == HttpURLConnection.HTTP_FORBIDDEN && error.getMessage().startsWith("Verifikasi email sebelum masuk")) {
                return QuarivikApi.json("needsVerification", true);
              }
              throw error;
            }
          }, data -> {
            if (data.optBoolean("needsVerification")) {
              // The form may have been detached while the request ran; navigating from a stale
              // form is skipped.
              if (form.isAttachedToWindow()) activity.open("verify-email", address);
            } else {
              signInSuccess("Berhasil masuk.");
            }
          });
        }
        else if (register) activity.run(() -> activity.api.auth("register", QuarivikApi.json(
            "email", address, "name", displayName, "password", secret,
            "registration_location", coordinates, "turnstile_token", turnstile,
            "email_otp", true)), data -> {
              if (!form.isAttachedToWindow()) return;
              var challenge = data.optString("verificationChallenge");
              // Only a 64-character lowercase hex challenge opens the in-app code entry; anything
              // else shows the server message and falls back to the verify-email screen.
              if (challenge.matches("[a-f0-9]{64}")) showEmailCode(address, challenge);
              else {
                activity.toast(data.optString("message"));
                activity.open("verify-email", address);
              }
            });
        else activity.run(() -> activity.api.auth(
            mode.equals("forgot") ? "forgot" : "verification.send",
            QuarivikApi.json("email", address, "turnstile_token", turnstile)),
            data -> activity.toast(data.optString("message", "Periksa kotak masuk email.")));
      });
    };
    // Done on the keyboard submits from the last field: the password when there is one, otherwise
    // the email.
    var enter = password == null ? email : password;
    enter.setImeOptions(EditorInfo.IME_ACTION_DONE);
    enter.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE) return false;
      submit[0].run();
      return true;
    });
    if (login) form.addView(link("Lupa kata sandi?", () -> activity.open("forgot", "")));
    form.addView(activity.button(login ? "Masuk" : register ? "Buat akun" : "Kirim tautan", true, submit[0]));
    if (login) {
      form.addView(link("Belum punya akun? Daftar", () -> activity.open("register", "")));
      var updatesLink = link("Pembaruan", activity.updates::checkManually);
      updatesLink.setContentDescription("Periksa pembaruan");
      for (var footerLink : new TextView[] {
          updatesLink,
          link("Ketentuan dan privasi", () -> LegalInformation.show(activity))
      }) {
        footerLink.setTextSize(12);
        footerLink.setTextColor(activity.muted);
        footerLink.setTypeface(Typeface.DEFAULT);
        footerLink.setMinHeight(activity.dp(36));
        form.addView(footerLink);
      }
    }
    else {
      form.addView(link("Kembali ke masuk", activity::showLogin));
      if (register) form.addView(link("Ketentuan dan privasi", () -> LegalInformation.show(activity)));
    }
    form.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View view) {}
      // Dropping pending and afterLocation first stops any callback still in flight from
      // submitting through a form that is gone. The widget is destroyed in a later post, not
      // inside the detach callback.
      public void onViewDetachedFromWindow(View view) {
        pending = null;
        afterLocation = null;
        stopLocating();
        if (googlePicker != null) googlePicker.cancel();
        activity.ui.post(NativeLogin.this::disposeWidget);
      }
    });
  }

  /**
   * Shared success path for password, code, Google sign-in and Google registration.
   */
  private void signInSuccess(String message) {
    activity.signedIn();
    activity.toast(message);
  }

  /**
   * Replaces the form with an 8-digit code entry bound to the server challenge; the Turnstile
   * widget is destroyed first because its slot is removed with the other views.
   */
  private void showEmailCode(String address, String challenge) {
    disposeWidget();
    form.removeAllViews();
    form.addView(activity.text("Masukkan kode email", 25, activity.ink, true));
    activity.gap(form, 8);
    form.addView(activity.text("Masukkan 8 digit yang dikirim ke " + address
        + ". Periksa folder Spam jika email belum terlihat.", 14, activity.muted, false));
    activity.gap(form, 16);
    var code = field("Kode verifikasi", InputType.TYPE_CLASS_NUMBER, "smsOTPCode");
    // The length filter caps typing at 8 characters; the regex below also rejects shorter or
    // non-digit input.
    code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
    Runnable submit = () -> {
      var value = code.getText().toString().trim();
      if (!value.matches("[0-9]{8}")) {
        code.setError("Masukkan 8 digit kode dari email.");
        code.requestFocus();
        return;
      }
      // No Turnstile check here: the challenge from registration plus the code is all the endpoint
      // gets.
      activity.run(() -> activity.api.auth("verification.otp", QuarivikApi.json(
          "challenge", challenge, "code", value)),
          data -> signInSuccess("Email terverifikasi. Berhasil masuk."));
    };
    code.setImeOptions(EditorInfo.IME_ACTION_DONE);
    code.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE) return false;
      submit.run();
      return true;
    });
    activity.gap(form, 10);
    form.addView(activity.button("Verifikasi dan masuk", true, submit));
    form.addView(link("Kirim ulang tautan verifikasi", () -> activity.open("verify-email", address)));
    form.addView(link("Kembali ke masuk", activity::showLogin));
    // Posted so the scroll happens after the new, shorter content is laid out.
    form.post(() -> activity.scroll.smoothScrollTo(0, 0));
  }

  /**
   * Adds a single-line input to the form with an autofill hint; the border color follows focus.
   */
  private EditText field(String label, int type, String hint) {
    var input = activity.input(form, label, "", type);
    input.setSingleLine(true);
    input.setAutofillHints(hint);
    input.setBackground(activity.shape(activity.surface, 11, activity.control));
    input.setOnFocusChangeListener((view, focused) -> input.setBackground(activity.shape(
        activity.surface, 11, focused ? activity.green : activity.control)));
    return input;
  }

  private TextView link(String label, Runnable action) {
    var link = activity.text(label, 13, activity.green, true);
    link.setMinHeight(activity.dp(44));
    link.setGravity(Gravity.CENTER);
    activity.clickable(link, action);
    return link;
  }

  /**
   * Google entry button; a tap while the picker is already open is ignored, otherwise it passes
   * through Turnstile like every other submission.
   */
  private void addGoogle() {
    var button = activity.row();
    button.setGravity(Gravity.CENTER);
    button.setMinimumHeight(activity.dp(48));
    button.setBackground(activity.touchBackground(activity.surface, 11, activity.control));
    var mark = new ImageView(activity);
    mark.setImageResource(R.drawable.google_sign_in);
    button.addView(mark, new LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)));
    activity.chrome.spacer(button, 10);
    button.addView(activity.text("Lanjutkan dengan Google", 14, activity.green, true));
    activity.clickable(button, () -> {
      if (!pickingGoogle()) verify(this::startGoogle);
    });
    form.addView(button);
  }

  boolean pickingGoogle() {
    return googlePicker != null;
  }

  /**
   * Two server steps around the device picker: start returns a client id, a one-use ticket and a
   * nonce; the picker returns an ID token for that nonce; finish sends the ticket with the ID
   * token. The server then either signs in or returns a registration handle.
   */
  private void startGoogle(String turnstileToken) {
    activity.run(() -> activity.api.auth("android.google-native-start", QuarivikApi.json(
        "turnstile_token", turnstileToken, "register", mode.equals("register"))), data -> {
          // Each async step checks again that the form is still attached and updates are not
          // blocking, since the screen can change while a request runs.
          if (!form.isAttachedToWindow() || activity.updates.blocked()) return;
          var clientId = data.optString("clientId");
          var ticket = data.optString("ticket");
          var nonce = data.optString("nonce");
          // All three values are checked before the picker opens: the client id must end in the
          // Google OAuth client suffix, and ticket and nonce must be 64 lowercase hex characters.
          if (!clientId.endsWith(".apps.googleusercontent.com")
              || !ticket.matches("[a-f0-9]{64}") || !nonce.matches("[a-f0-9]{64}")) {
            activity.toast("Login Google belum dapat dimulai. Coba lagi.");
            return;
          }
          googlePicker = new CancellationSignal();
          AndroidGoogleSignIn.choose(activity, clientId, nonce, googlePicker,
              (idToken, error) -> {
                // Cleared before any early return so pickingGoogle() goes false again whether the
                // pick succeeded, failed or was cancelled.
                googlePicker = null;
                if (!form.isAttachedToWindow() || activity.updates.blocked()) return;
                if (idToken == null) {
                  // A null token with no error message is treated as a silent cancel.
                  if (error != null) activity.toast(error);
                  return;
                }
                activity.run(() -> activity.api.auth("android.google-native-finish",
                    QuarivikApi.json("ticket", ticket, "id_token", idToken)), result -> {
                      if (result.optBoolean("ok")) signInSuccess("Berhasil masuk dengan Google.");
                      else if (form.isAttachedToWindow()
                          && result.optString("registration").matches("[a-f0-9]{64}")) {
                        showGoogleRegistration(result.optString("registration"));
                      }
                    });
              });
        });
  }

  /**
   * Second step for a new Google account: the server's registration handle is posted together with
   * a fresh device location.
   */
  private void showGoogleRegistration(String registration) {
    disposeWidget();
    form.removeAllViews();
    form.addView(activity.text("Selesaikan pendaftaran", 25, activity.ink, true));
    activity.gap(form, 10);
    // Reassigned so locate() and locationPermissionResult write their progress into this screen.
    locationStatus = activity.text("Gunakan lokasi perangkat sekali untuk mendaftarkan akun Google-mu.",
        14, activity.muted, false);
    form.addView(locationStatus);
    activity.gap(form, 18);
    form.addView(activity.button("Gunakan lokasi dan buat akun", true, () -> {
      Runnable register = () -> activity.run(() -> activity.api.auth(
          "android.google-native-register", QuarivikApi.json(
              "registration", registration,
              "registration_location", registrationCoordinates())),
          result -> signInSuccess("Akun Google berhasil didaftarkan."));
      // Same rule as email registration: permission plus a fix under 14 minutes old, otherwise the
      // register call is parked in afterLocation.
      if (hasLocationPermission() && isRecentLocation(location)) register.run();
      else {
        afterLocation = register;
        requestRegistrationLocation();
      }
    }));
    form.addView(link("Kembali ke masuk", activity::showLogin));
  }

  /**
   * Builds the hidden Turnstile panel; verify() makes it visible the first time a check is needed.
   */
  private void addSecurity() {
    securityPanel = activity.column();
    securityPanel.setVisibility(View.GONE);
    securityPanel.setPadding(0, 0, 0, activity.dp(3));
    var heading = activity.row();
    heading.setGravity(Gravity.CENTER_VERTICAL);
    var shield = new ImageView(activity);
    shield.setImageResource(R.drawable.web_shield);
    shield.setColorFilter(activity.green);
    heading.addView(shield, new LinearLayout.LayoutParams(activity.dp(16), activity.dp(16)));
    activity.chrome.spacer(heading, 7);
    heading.addView(activity.text("Verifikasi keamanan", 13, activity.ink, true));
    securityPanel.addView(heading);
    activity.gap(securityPanel, 7);
    challengeSlot = activity.column();
    securityPanel.addView(challengeSlot, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    activity.gap(securityPanel, 4);
    status = activity.text("Memuat verifikasi…", 12, activity.muted, false);
    // Polite live region so screen readers announce status changes such as errors or success.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    securityPanel.addView(status);
    retry = link("Coba lagi", this::loadConfig);
    retry.setVisibility(View.GONE);
    securityPanel.addView(retry);
    form.addView(securityPanel);
  }

  /**
   * Gets the Turnstile config and opens the widget. It first waits for a real slot width, because
   * openWidget sizes the WebView from it. It then uses the activity's cached platform state and
   * only then fetches /api/state.
   */
  private void loadConfig() {
    if (!form.isAttachedToWindow() || fetching) return;
    if (challengeSlot.getWidth() == 0) {
      challengeSlot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        public void onLayoutChange(
            View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // Layouts that still give zero width are skipped; the listener removes itself on the
          // first one with width, so loadConfig reruns once.
          if (right <= left) return;
          view.removeOnLayoutChangeListener(this);
          loadConfig();
        }
      });
      return;
    }
    // Once loaded, config is kept for the life of this form, so later retries only rebuild the
    // widget.
    if (config == null) config = activity.object("platform").optJSONObject("turnstile");
    if (config != null) {
      openWidget();
      return;
    }
    if (!activity.networkAvailable()) {
      challengeError("Sambungkan internet untuk verifikasi.");
      return;
    }
    // Any network or parse failure leaves loaded null and ends in the retry message, not an
    // exception.
    fetching = true;
    activity.worker.execute(() -> {
      JSONObject loaded = null;
      try {
        var state = activity.api.get("/api/state");
        var platform = state.optJSONObject("platform");
        if (platform != null) loaded = platform.optJSONObject("turnstile");
      } catch (Exception ignored) {}
      var result = loaded;
      // State is handled back on the posted callback; fetching is reset before the attach check so
      // a later form action can try again.
      activity.ui.post(() -> {
        fetching = false;
        if (!form.isAttachedToWindow()) return;
        config = result;
        if (result == null) challengeError("Verifikasi belum dapat dimuat.");
        else openWidget();
      });
    });
  }

  /**
   * Entry point for every guarded submission. Busy, update-blocked or offline states drop the
   * action at once.
   */
  private void verify(Verified action) {
    if (activity.busy || activity.updates.blocked()) return;
    if (!activity.networkAvailable()) {
      activity.toast("Sambungkan internet untuk melanjutkan.");
      return;
    }
    // A config that says required=false skips the challenge and submits with an empty token.
    if (config != null && !config.optBoolean("required", true)) {
      action.submit("");
      return;
    }
    // A token that a busy state or lost connection kept from being used is reused once if under 4
    // minutes old; SystemClock.elapsedRealtime is used so wall-clock changes don't affect the
    // window.
    if (token != null && SystemClock.elapsedRealtime() - verifiedAt < 240_000) {
      var completed = token;
      token = null;
      action.submit(completed);
      return;
    }
    // A newer action replaces any earlier pending one; only the latest submission runs after the
    // check.
    pending = action;
    securityPanel.setVisibility(View.VISIBLE);
    securityPanel.post(() -> securityPanel.requestRectangleOnScreen(new Rect(
        0, 0, securityPanel.getWidth(), securityPanel.getHeight()), false));
    // The widget is rebuilt when none exists, a stale token is held, an error is showing, or the
    // last token was already used (status shows the verified text). Otherwise the open challenge
    // keeps running.
    if (widget == null || token != null || retry.getVisibility() == View.VISIBLE
        || status.getText().toString().equals("Terverifikasi")) loadConfig();
    // loadConfig can finish at once, either running pending or clearing it through challengeError,
    // so the hint only shows when the action is still waiting.
    if (pending != null) activity.toast("Selesaikan verifikasi keamanan. Permintaan akan dilanjutkan otomatis.");
  }

  /**
   * Replaces any previous WebView with a new Turnstile widget sized to the slot; with
   * required=false it runs pending straight away instead.
   */
  private void openWidget() {
    disposeWidget();
    token = null;
    retry.setVisibility(View.GONE);
    if (!config.optBoolean("required", true)) {
      status.setText("Verifikasi tambahan tidak diperlukan.");
      var completed = pending;
      pending = null;
      if (completed != null) completed.submit("");
      return;
    }
    var siteKey = config.optString("siteKey");
    // The site key goes into inline script, so only 1 to 100 letters, digits, underscores and
    // dashes are accepted.
    if (!siteKey.matches("[a-zA-Z0-9_-]{1,100}")) {
      challengeError("Verifikasi keamanan sedang tidak tersedia.");
      return;
    }
    // Slots narrower than dp(240) use the compact 150×140 widget, others the normal 300×65. Both
    // get 2 extra units of width and height as margin.
    var available = challengeSlot.getWidth();
    var compact = available < activity.dp(240);
    var naturalWidth = compact ? 150 : 300;
    var naturalHeight = compact ? 140 : 65;
    // Scale shrinks the widget only when the slot is narrower than its framed width. For example,
    // a compact slot half of dp(152) wide gives scale 0.5 and a frame dp(73) high, from
    // (140+2)*0.5+2; any width at or above dp(152) keeps scale 1.
    var scale = Math.min(1f, (float) Math.min(available, activity.dp(naturalWidth + 2))
        / activity.dp(naturalWidth + 2));
    widget = new WebView(activity);
    widget.setBackgroundColor(Color.TRANSPARENT);
    widget.getSettings().setJavaScriptEnabled(true);
    widget.getSettings().setDomStorageEnabled(true);
    widget.getSettings().setAllowFileAccess(false);
    widget.getSettings().setAllowContentAccess(false);
    // Navigation policy: subframes may only load https pages from the Turnstile host, and the main
    // frame's only accepted navigation is the custom result URL. Returning true blocks everything
    // else.
    widget.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        var url = request.getUrl();
        if (!request.isForMainFrame()) return !("https".equals(url.getScheme())
            && "challenges.cloudflare.com".equals(url.getHost()));
        // Results from a WebView that has been replaced (widget != view) or from a detached form
        // are dropped.
        if (!"quarivik-check".equals(url.getScheme()) || !"result".equals(url.getHost())
            || !form.isAttachedToWindow() || widget != view) return true;
        String value = url.getQueryParameter("token");
        // An empty token is what the page sends on expiry, error, timeout or script load failure;
        // anything over 2048 characters is rejected too.
        if (value == null || value.isEmpty() || value.length() > 2048) challengeError("Verifikasi perlu diulang.");
        else {
          token = value;
          verifiedAt = SystemClock.elapsedRealtime();
          status.setText("Terverifikasi");
          var completed = pending;
          pending = null;
          // When the action can't run now, the token stays stored with its timestamp for the next
          // verify() call; pending has already been cleared.
          if (completed != null && !activity.busy && !activity.updates.blocked()
              && activity.networkAvailable()) {
            token = null;
            completed.submit(value);
          }
        }
        return true;
      }
    });
    var frame = new LinearLayout.LayoutParams(
        Math.min(available, activity.dp(naturalWidth + 2)),
        activity.dp((naturalHeight + 2) * scale + 2));
    frame.gravity = Gravity.CENTER_HORIZONTAL;
    challengeSlot.addView(widget, frame);
    // Clears the loading text; the verified text or an error replaces it later.
    status.setText("");
    widget.loadDataWithBaseURL("https://shop.example/", widgetHtml(siteKey, compact, scale), "text/html", "UTF-8", null);
  }

  /**
   * Any failure drops the token and the waiting action, so the user has to submit again after
   * pressing retry.
   */
  private void challengeError(String message) {
    token = null;
    pending = null;
    status.setText(message);
    retry.setVisibility(View.VISIBLE);
  }

  /**
   * Stops loading, detaches and destroys the current WebView; safe to call when none exists.
   */
  private void disposeWidget() {
    if (widget == null) return;
    widget.stopLoading();
    challengeSlot.removeView(widget);
    widget.destroy();
    widget = null;
  }

  /**
   * Page that loads the Turnstile script with explicit rendering. Every outcome is routed into a
   * navigation to the result URL, where the WebViewClient above picks it up. Retries and refresh
   * of expired tokens are left to the app.
   */
  private String widgetHtml(String siteKey, boolean compact, float scale) {
    return "<!doctype html><html><head><meta name='viewport' content='width=device-width, initial-scale=1'>"
        + "<style>body{margin:0;display:grid;justify-items:center}#check{zoom:" + scale + "}</style>"
        + "<script>function result(t){location.href='quarivik-check://result?token='+encodeURIComponent(t||'');}"
        + "function ready(){turnstile.render('#check',{sitekey:'" + siteKey + "',action:'" + challengeAction
        + "',size:'" + (compact ? "compact" : "normal") + "',theme:'" + (activity.dark ? "dark" : "light")
        + "',language:'id',retry:'never','refresh-expired':'manual',callback:result,'expired-callback':()=>result(''),"
        + "'error-callback':()=>result(''),'timeout-callback':()=>result('')});}</script>"
        + "<script src='https://challenges.cloudflare.com/turnstile/v0/api.js?onload=ready&render=explicit' "
        + "defer onerror='result()'></script></head><body><div id='check'></div></body></html>";
  }

  /**
   * Registration-only prompt; the link can be used to get a location before submitting.
   */
  private void addLocation() {
    locationStatus = activity.text("Quarivik memerlukannya sekali untuk membantu pemeriksaan keamanan akun.",
        12, activity.muted, false);
    form.addView(locationStatus);
    form.addView(link("Ambil lokasi pendaftaran", this::requestRegistrationLocation));
    activity.gap(form, 6);
  }

  /**
   * With permission already granted it starts locating at once; otherwise the permission result
   * comes back through locationPermissionResult.
   */
  private void requestRegistrationLocation() {
    if (hasLocationPermission()) locate();
    else activity.requestPermissions(new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION
    }, LOCATION_PERMISSION);
  }

  /**
   * A fix counts only if it is at most 14 minutes old both by elapsed realtime (840,000,000,000
   * ns) and by wall clock. A negative age, from a fix stamped after now, is rejected.
   */
  private boolean isRecentLocation(Location value) {
    if (value == null) return false;
    var age = SystemClock.elapsedRealtimeNanos() - value.getElapsedRealtimeNanos();
    return age >= 0 && age < 14L * 60L * 1_000_000_000L
        && Math.abs(System.currentTimeMillis() - value.getTime()) < 14L * 60L * 1000L;
  }

  private boolean hasLocationPermission() {
    return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Does nothing unless a location prompt exists and the form is attached; on denial the deferred
   * submission is dropped.
   */
  void locationPermissionResult() {
    if (locationStatus == null || !form.isAttachedToWindow()) return;
    if (hasLocationPermission()) locate();
    else {
      afterLocation = null;
      locationStatus.setText("Izin lokasi diperlukan. Aktifkan Lokasi di pengaturan aplikasi Quarivik.");
    }
  }

  /**
   * Precondition: location is non-null. Every caller runs only after isRecentLocation(location)
   * has passed.
   */
  private JSONObject registrationCoordinates() {
    return QuarivikApi.json("latitude", location.getLatitude(), "longitude", location.getLongitude(),
        "accuracy", location.getAccuracy(), "capturedAt", location.getTime(), "consent", true);
  }

  /**
   * Starts at most one lookup at a time and gives up after 18 seconds. The first fresh fix from
   * any enabled provider wins, whether cached or live.
   */
  private void locate() {
    if (locator != null) return;
    var manager = activity.getSystemService(LocationManager.class);
    // isLocationEnabled exists from API 28; on older versions the lookup runs and relies on the
    // timeout if no fix comes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !manager.isLocationEnabled()) {
      afterLocation = null;
      locationStatus.setText("Izin diberikan. Aktifkan lokasi perangkat, lalu coba lagi.");
      return;
    }
    locationStatus.setText("Izin diberikan. Sedang mendapatkan lokasi…");
    locator = value -> {
      // Stale fixes are ignored so a provider's old reading can't satisfy registration; locator ==
      // null guards against late callbacks after stopLocating.
      if (!form.isAttachedToWindow() || locator == null || !isRecentLocation(value)) return;
      location = value;
      // Stopping before the deferred run means the deferred submission sees location already set
      // and goes straight to verify().
      stopLocating();
      locationStatus.setText("Lokasi pendaftaran diperoleh.");
      var deferred = afterLocation;
      afterLocation = null;
      if (deferred != null) deferred.run();
    };
    locationTimeout = () -> {
      stopLocating();
      afterLocation = null;
      locationStatus.setText("Izin diberikan, tetapi lokasi belum ditemukan. Coba lagi di tempat dengan sinyal lebih baik.");
    };
    activity.ui.postDelayed(locationTimeout, 18_000);
    // A cached fix that is recent enough ends the loop through the listener. Otherwise each
    // provider gets its own update request with the same listener, running on the main looper.
    for (var provider : manager.getProviders(true)) try {
      var cached = manager.getLastKnownLocation(provider);
      if (isRecentLocation(cached)) {
        locator.onLocationChanged(cached);
        return;
      }
      manager.requestLocationUpdates(provider, 0, 0, locator, activity.getMainLooper());
    } catch (IllegalArgumentException | SecurityException ignored) {
      // Try the next available provider.
    }
  }

  /**
   * Cancels the timeout and all provider updates registered with the current listener.
   */
  private void stopLocating() {
    if (locationTimeout != null) activity.ui.removeCallbacks(locationTimeout);
    if (locator != null) activity.getSystemService(LocationManager.class)
        .removeUpdates(locator);
    locator = null;
  }

  /**
   * Trims, then accepts at most 200 characters matching Android's EMAIL_ADDRESS pattern; on
   * failure it marks and focuses the field and returns null.
   */
  private static String validatedEmail(EditText input) {
    var value = input.getText().toString().trim();
    if (value.length() > 200 || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
      input.setError("Masukkan alamat email yang valid.");
      input.requestFocus();
      return null;
    }
    return value;
  }
}
