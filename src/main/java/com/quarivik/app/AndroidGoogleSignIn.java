/*
 * Runs one Google sign-in through the Credential Manager and reports the result once to finish as
 * a pair (ID token, error message), where at most one side is non-null. The request carries the
 * given client id and nonce. The callback runs on the activity's main executor, so finish runs on
 * the UI thread. Passing the cancellation signal lets the caller abort a pending chooser.
 */
package com.quarivik.app;

import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.function.BiConsumer;

final class AndroidGoogleSignIn {
    static void choose(MainActivity activity, String clientId, String nonce, CancellationSignal cancellation,
                       BiConsumer<String, String> finish) {
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
                .setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(activity).getCredentialAsync(activity, request, cancellation,
                activity.getMainExecutor(), new CredentialManagerCallback<GetCredentialResponse,
                        GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse response) {
                        // Declared before the try so it stays readable after the block; every path
                        // that fails to assign it returns early.
                        String idToken;
                        try {
                            Credential credential = response.getCredential();
                            // Only a custom credential whose type is the Google ID token type can
                            // be unpacked; any other credential gives the same retry message as a
                            // parsing failure.
                            if (!(credential instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                    .equals(credential.getType())) {
                                finish.accept(null, "Akun Google tidak dapat dibaca. Coba lagi.");
                                return;
                            }
                            idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                        } catch (Exception ignored) {
                            finish.accept(null, "Akun Google tidak dapat dibaca. Coba lagi.");
                            return;
                        }
                        finish.accept(idToken, null);
                    }

                    @Override public void onError(GetCredentialException error) {
                        // A user cancellation reports (null, null), so the caller gets neither a
                        // token nor an error to show; any other failure reports a message telling
                        // the user to check their Google account and Play services.
                        finish.accept(null, error instanceof GetCredentialCancellationException ? null
                                : "Pemilih akun Google tidak tersedia. Periksa akun Google dan layanan"
                                        + " Google Play di perangkat.");
                    }
                });
    }
}
