/*
 * Google account stand-in: the phone's Google account provider, for a device without Google Play
 * services. The device stand-in registers it as the Credential Manager's provider (it is not in
 * the app's manifest). It answers a Sign in with Google request with a GoogleIdTokenCredential for
 * the device's account. The ID token is an unsigned JWT-shaped text holding the request's nonce,
 * client id and the account, which the server replacement reads; it signs nothing real.
 */
package google;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Answers Sign in with Google requests for the account set through account(), with no credential
 * while that email is empty; unlike the Play services provider, it ignores the cancellation signal
 * and reads no real device account.
 */
public final class GoogleAccountProvider implements CredentialProvider {
    private static volatile String email = "";
    private static volatile String name = "";

    public GoogleAccountProvider(Context context) {}

    /** The account signed in on the phone; an empty email means none. */
    public static void account(String accountEmail, String accountName) {
        email = accountEmail;
        name = accountName;
    }

    @Override public boolean isAvailableOnDevice() {
        return true;
    }

    @Override public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
                                          Executor executor,
                                          CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption) || email.isEmpty()) continue;
            GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
            String token;
            try {
                // Google signs real ID tokens with RS256; here the header says alg none and the
                // signature part is empty.
                token = part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(new JSONObject()
                        .put("iss", "https://accounts.google.com").put("aud", google.getServerClientId())
                        .put("sub", "google-" + Integer.toHexString(email.hashCode())).put("email", email)
                        .put("email_verified", true).put("name", name)
                        .put("nonce", google.getNonce() == null ? "" : google.getNonce())
                        .put("iat", System.currentTimeMillis() / 1000)) + ".";
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(email).setDisplayName(name).setIdToken(token).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("Tidak ada akun Google di perangkat.")));
    }

    @Override public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellation,
                                             Executor executor,
                                             CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // The Play services provider can save passwords and passkeys; this one refuses every
        // create request.
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Tidak didukung.")));
    }

    @Override public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation,
                                            Executor executor,
                                            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String part(JSONObject value) {
        return Base64.encodeToString(value.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
