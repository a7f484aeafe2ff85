/*
 * Obtains, stores and refreshes OAuth access tokens from the token endpoint whose URL comes from a
 * string resource. exchangeAuthorizationCode stores the client credentials and the first tokens.
 * After that, getAccessToken and getProjectAccessToken return the stored access token while it is
 * unexpired; otherwise they go through refresh, which posts a refresh_token grant via requestToken
 * and saves the answer with saveTokens. The stored auth state follows each outcome: valid after a
 * saved answer, invalid after a network or 5xx failure, and not logged in after a refusal or a
 * missing refresh token. Refreshes are serialized on the class lock, and TokenCallback methods run
 * after that lock is released.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OAuth 2.0 with the Login with Amazon token endpoint. Tokens, their expiry and the auth state are
 * kept in AvsUtil's preferences. Every call does its network work on the calling thread and calls
 * back before it returns.
 */
public class TokenManager {

    private static final String TAG = "AVS_TAG";

    /**
     * Every key lives in the preferences AvsUtil returns; clearTokens removes the five token and
     * credential keys and resets the sixth, the auth state.
     */
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_TOKEN_EXPIRES = "token_expires_at";
    private static final String PREF_CLIENT_ID = "client_id_112017";
    private static final String PREF_CLIENT_SECRET = "client_secret";
    private static final String PREF_AUTH_STATE = "auth_state";

    /**
     * Gson target for the endpoint's JSON. expiresIn is in seconds and stays 0 when the field is
     * absent, which stores the current time as the expiry, so such a token already counts as
     * expired on the next lookup.
     */
    public static class TokenResponse {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("expires_in")
        public long expiresIn;
    }

    /**
     * Each exchange calls exactly one of the two methods.
     */
    public interface TokenResponseCallback {
        void onTokenResponse(TokenResponse response);

        void onError(Exception error);
    }

    /**
     * deliver picks the method: onToken for a token, onError for a failure, and onNoToken when
     * there was no refresh token to use.
     */
    public interface TokenCallback {
        void onToken(String token);

        void onNoToken();

        void onError(Exception error);
    }

    /**
     * Swaps the code from the sign-in page for tokens, with the profile's client id and secret and
     * the redirect URI the page was opened with.
     */
    public static void exchangeAuthorizationCode(Context context, String code, AlexaProfile profile, TokenResponseCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", LPAlexaAccount.DEFAULT_URL)
                .add("client_id", profile.getClientId())
                .add("client_secret", profile.getClientSecret())
                .build();
        TokenResponse response;
        try {
            // Any failure, network or refusal, goes to onError and leaves the stored tokens and
            // credentials as they were.
            response = requestToken(context, body);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        // The stored client id marks tokens of a signed-in user (LPAlexaAccount.checkLoggedIn).
        getPrefs(context).edit()
                .putString(PREF_CLIENT_ID, profile.getClientId())
                .putString(PREF_CLIENT_SECRET, profile.getClientSecret())
                .apply();
        // The credentials are written before saveTokens, so a token lookup made from inside
        // onTokenResponse already finds both the tokens and the credentials.
        saveTokens(context, response);
        callback.onTokenResponse(response);
    }

    /**
     * Gets a new access token for the given refresh token with the stored client credentials. The
     * code verifier belongs to the code grant, not to a refresh.
     */
    public static void refreshAccessToken(String refreshToken, String codeVerifier, Context context, TokenCallback callback) {
        SharedPreferences prefs = getPrefs(context);
        Object result;
        // Shares the class lock with getToken, so this refresh never overlaps an expiry-driven
        // one. Unlike getToken, it refreshes even while the stored token is valid, and it uses the
        // refresh token passed in rather than the stored one.
        synchronized (TokenManager.class) {
            result = refresh(context, refreshToken, prefs.getString(PREF_CLIENT_ID, null),
                    prefs.getString(PREF_CLIENT_SECRET, null));
        }
        // The callback runs after the lock is released, as in getToken.
        deliver(result, callback);
    }

    /**
     * 0 valid, 1 invalid (tokens kept after an IOException), 2 not logged in.
     */
    public static int getAuthState(Context context) {
        // Defaults to not logged in when no state was ever stored.
        return getPrefs(context).getInt(PREF_AUTH_STATE, LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
    }

    public static void clearTokens(Context context) {
        // Used on sign-out and when a refresh is refused; afterwards getToken finds no access or
        // refresh token and reports onNoToken.
        getPrefs(context).edit()
                .remove(PREF_ACCESS_TOKEN)
                .remove(PREF_REFRESH_TOKEN)
                .remove(PREF_TOKEN_EXPIRES)
                .remove(PREF_CLIENT_ID)
                .remove(PREF_CLIENT_SECRET)
                .putInt(PREF_AUTH_STATE, LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN)
                .apply();
    }

    /**
     * Milliseconds since the epoch; 0 when there is no token.
     */
    public static long getTokenExpiresAt(Context context) {
        return getPrefs(context).getLong(PREF_TOKEN_EXPIRES, 0);
    }

    /**
     * The signed-in user's token, refreshed with the stored client id and secret once it expired.
     */
    public static void getAccessToken(Context context, TokenCallback callback) {
        SharedPreferences prefs = getPrefs(context);
        // Either credential may be null here, and then refresh leaves it out of the form.
        getToken(context, prefs.getString(PREF_CLIENT_ID, null), prefs.getString(PREF_CLIENT_SECRET, null), callback);
    }

    /**
     * The same, refreshed with the project's own profile.
     */
    public static void getProjectAccessToken(AlexaProfile profile, Context context, TokenCallback callback) {
        // Only the credentials differ; the tokens read and saved are the same stored ones that
        // getAccessToken uses.
        getToken(context, profile.getClientId(), profile.getClientSecret(), callback);
    }

    private static void getToken(Context context, String clientId, String clientSecret, TokenCallback callback) {
        Object result;
        // One refresh at a time; the callback runs outside the lock, since callers do their
        // whole request in it.
        synchronized (TokenManager.class) {
            SharedPreferences prefs = getPrefs(context);
            String accessToken = prefs.getString(PREF_ACCESS_TOKEN, null);
            // Example: a token saved with expiresIn 3600 at time T is returned until T + 3,600,000
            // ms, and from that millisecond on it is refreshed. There is no margin before expiry.
            if (!TextUtils.isEmpty(accessToken) && System.currentTimeMillis() < getTokenExpiresAt(context)) {
                result = accessToken;
            } else {
                // A caller that was waiting on the lock then finds the token this refresh saved,
                // because apply updates the in-memory preferences at once.
                result = refresh(context, prefs.getString(PREF_REFRESH_TOKEN, null), clientId, clientSecret);
            }
        }
        deliver(result, callback);
    }

    /**
     * @return the new access token, the Exception to report, or null when there is no refresh token
     */
    private static Object refresh(Context context, String refreshToken, String clientId, String clientSecret) {
        // Without a refresh token there is no login: the state becomes not logged in, and deliver
        // turns the null into onNoToken.
        if (TextUtils.isEmpty(refreshToken)) {
            getPrefs(context).edit().putInt(PREF_AUTH_STATE, LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN).apply();
            return null;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken);
        // Empty credentials are left out of the form rather than sent blank.
        if (!TextUtils.isEmpty(clientId)) {
            builder.add("client_id", clientId);
        }
        if (!TextUtils.isEmpty(clientSecret)) {
            builder.add("client_secret", clientSecret);
        }
        try {
            TokenResponse response = requestToken(context, builder.build());
            saveTokens(context, response);
            return response.accessToken;
        } catch (IOException e) {
            // Temporary: the tokens stay for the next try.
            getPrefs(context).edit().putInt(PREF_AUTH_STATE, LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID).apply();
            // Returned rather than thrown, so deliver can report it after the lock is released.
            return e;
        } catch (Exception e) {
            // The refresh token was refused, so there is no login any more.
            clearTokens(context);
            return e;
        }
    }

    private static void deliver(Object result, TokenCallback callback) {
        if (result instanceof String) {
            callback.onToken((String) result);
        } else if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else {
            callback.onNoToken();
        }
    }

    /**
     * POSTs the form to the token endpoint. A refusal (4xx) or an answer without a token throws a
     * plain Exception; a network failure or a server error (5xx) throws IOException.
     */
    private static TokenResponse requestToken(Context context, FormBody body) throws Exception {
        Request request = new Request.Builder()
                .url(context.getString(R.string.lwa_token_url))
                .post(body)
                .build();
        // try-with-resources closes the response, so the body has to be read inside this block.
        try (Response response = ClientUtil.getInstance().getClient().newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // Read before the status checks, so a refusal message carries the endpoint's own text.
            String json = responseBody != null ? responseBody.string() : "";
            Log.i(TAG, "TokenManager : token endpoint code = " + response.code());
            // Example: a 503 throws IOException, and refresh keeps the tokens. A 400 or 401 falls
            // through to the next check and throws a plain Exception, which makes refresh clear
            // them.
            if (response.code() >= 500) {
                throw new IOException("Token endpoint error " + response.code());
            }
            if (!response.isSuccessful()) {
                throw new Exception("Token request refused (" + response.code() + "): " + json);
            }
            TokenResponse tokenResponse = GsonCore.fromJson(json, TokenResponse.class);
            // A 2xx answer without an access token counts as a refusal, not as a network failure.
            if (tokenResponse == null || TextUtils.isEmpty(tokenResponse.accessToken)) {
                throw new Exception("No access token in: " + json);
            }
            return tokenResponse;
        }
    }

    private static void saveTokens(Context context, TokenResponse response) {
        // The expiry is now plus expiresIn × 1000 ms; an expiresIn of 3600 gives one hour from
        // now.
        SharedPreferences.Editor editor = getPrefs(context).edit()
                .putString(PREF_ACCESS_TOKEN, response.accessToken)
                .putLong(PREF_TOKEN_EXPIRES, System.currentTimeMillis() + response.expiresIn * 1000)
                .putInt(PREF_AUTH_STATE, LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
        // The endpoint may keep the old refresh token and send none.
        if (!TextUtils.isEmpty(response.refreshToken)) {
            editor.putString(PREF_REFRESH_TOKEN, response.refreshToken);
        }
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return AvsUtil.getPreferences(context);
    }
}
