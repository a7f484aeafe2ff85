/*
 * Manages one device's Alexa account sign-in and keeps an in-memory account state that is
 * broadcast on every change. Interactive login builds an authorization URL from the profile's
 * client and product ids plus the Android ID and opens AlexaLoginActivity with it. The response
 * handed to the listener from getAmazonAlexaRequestListener is exchanged for tokens through
 * TokenManager, which then enables the player and the downchannel. checkLoggedIn picks a token
 * source by whether a stored client id exists, and sends the capabilities PUT after the first
 * valid token. setAlexaProfile must be called before logIn, and before checkLoggedIn when no
 * client id is stored.
 */
package com.zentalia.lpvr.avslib;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaLoginActivity;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LPAlexaAccount {


    // The OAuth 2.0 scopes to request.
    private static final String[] SCOPES = {"alexa:all"};


    private Context context;
    /**
     * Cached state pushed through setAlexaAccountState. It starts as not-logged-in and can differ
     * from the persisted state that getState reads from TokenManager.
     */
    private int accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;

    /**
     * The Android ID, read once in the constructor and sent as deviceSerialNumber in the scope
     * data. If it is empty, buildAuthorizeUrl returns an empty URL.
     */
    private String deviceSerial;
    private AlexaProfile alexaProfile;
    /**
     * Holds the last value from generateCodeVerifier. login(refreshToken, codeVerifier, ...) uses
     * its own parameter instead.
     */
    private String codeVerifier;
    /**
     * Stored by startLogin so the listener can report a result that arrives later. Only the most
     * recent login's callback is kept.
     */
    private AuthorizationCallback authCallback;
    /**
     * Public and mutable. It is appended as the redirect_uri after URL-decoding, so a plain URL
     * like the default passes through unchanged.
     */
    public  static String DEFAULT_URL = "https://auth.vendor.example/alexa.php";

    /**
     * When false, the next valid token from checkLoggedIn triggers setCapabilities and the flag is
     * set to true. Passing false to setCapabilitiesDiscourage lets the capabilities be sent again.
     */
    private boolean capabilitiesDiscouraged;

    /**
     * Receives the outcome of the login activity, and its success string is used as the
     * authorization code. Every path reports to authCallback when one is set.
     */
    private AmazonAlexaRequestListener requestListener = new AmazonAlexaRequestListener() {
        @Override
        public void onSuccess(String response) {
            Log.i("webview", response);
            // Without a profile the response is dropped, and neither the state nor authCallback
            // changes.
            if (alexaProfile != null) {
                TokenManager.exchangeAuthorizationCode(context, response, LPAlexaAccount.this.alexaProfile, new TokenManager.TokenResponseCallback() {
                    @Override
                    public void onTokenResponse(TokenManager.TokenResponse tokenResponse) {
                        // The account is marked valid before the player is prepared, authorized
                        // and made available and the downchannel thread is opened.
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        LPAVSManager.getInstance(context).getPlayer().prepare();
                        LPAVSManager.getInstance(context).getPlayer().setAuthorized(true);
                        LPAVSManager.getInstance(context).getPlayer().setAvailable(true);
                        LPAVSManager.getInstance(context).openDownchannelThread();
                        if (authCallback != null) {
                            authCallback.onSuccess();
                        }
                    }
                    @Override
                    public void onError(Exception error) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        if(authCallback != null){
                            authCallback.onError(error);
                        }
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            // A cancelled login moves the account to not-logged-in and broadcasts that, even if it
            // was valid before.
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if(authCallback != null){
                authCallback.onCancel();
            }
        }

        @Override
        public void onFailure(Exception e) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if(authCallback != null){
                authCallback.onError(e);
            }

        }
    };

    /**
     * A non-static inner class used only as a holder for the three state constants 0, 1 and 2 that
     * are sent in the broadcast extra.
     */
    public class LpAlexaAccountState{
        public static final int LP_ALEXA_ACCOUNT_VALID = 0;
        public static final int LP_ALEXA_ACCOUNT_INVALID = 1;
        public static final int LP_ALEXA_ACCOUNT_NOTLOGIN = 2;
    }

    /**
     * Action and extra key of the broadcast sent by notifyAccountState. The extra carries one of
     * the LpAlexaAccountState ints.
     */
    public static final String ACTION_STATE_CHANGED    = "com.zentalia.LPVSAccountStateChangeNotify";
    public static final String ACCOUNT_STATE           = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    /**
     * Package-private, so instances come from inside this package. The context is kept for
     * preferences, broadcasts and starting activities.
     */
    @SuppressLint("HardwareIds")
    LPAlexaAccount(@NonNull Context context){
        this.context = context;
        this.deviceSerial = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the persisted auth state from TokenManager, while getAccountState returns the cached
     * field.
     */
    public int getState(){
        return TokenManager.getAuthState(context);
    }

    int getAccountState(){
        return accountState;
    }


     public void setAlexaProfile(AlexaProfile alexaProfile){
         this.alexaProfile = alexaProfile;
     }

    /**
     * A missing profile is reported synchronously to the callback, and the state and broadcast
     * stay unchanged.
     */
    public void logIn(@NonNull AuthorizationCallback callback){
        if (alexaProfile == null) {
            callback.onError(new NullPointerException("Please setAlexaProfile()!"));
        } else {
            startLogin(callback);
        }
    }


    /**
     * Refreshes tokens on a pooled thread, so the callback runs off the caller's thread. The
     * callback must not be null. On success it enables the player as the listener path does, but
     * it does not open the downchannel thread.
     */
    public void login(final String refreshToken, final String codeVerifier, final AuthorizationCallback callback){
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                TokenManager.refreshAccessToken(refreshToken, codeVerifier, context, new TokenManager.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        LPAVSManager.getInstance(context).getPlayer().prepare();
                        LPAVSManager.getInstance(context).getPlayer().setAuthorized(true);
                        LPAVSManager.getInstance(context).getPlayer().setAvailable(true);
                        callback.onSuccess();
                    }

                    @Override
                    public void onNoToken() {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        callback.onError(new Exception("Not logged in..."));
                    }

                    @Override
                    public void onError(Exception error) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        callback.onError(error);
                    }
                });
            }
        });
    }



    /**
     * The player is reset and not-logged-in is broadcast before the tokens are cleared and the
     * downchannel thread is closed.
     */
    public void logOut(){
        LPAVSManager.getInstance(context).resetPlayer();
        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        TokenManager.clearTokens(context);
        LPAVSManager.getInstance(context).closeDownchannelThread();
    }

    public long getExpiredTokenDate(){
        return TokenManager.getTokenExpiresAt(context);
    }
    public void checkLoggedIn(final AvsAccountStateCallback callback) {
        // The presence of this preference key selects the stored-token path, and the project-token
        // path otherwise.
        boolean hasClientId = AvsUtil.getPreferences(context.getApplicationContext()).contains("client_id_112017");
        if (hasClientId) {
            TokenManager.getAccessToken(context, new TokenManager.TokenCallback() {
                @Override
                public void onToken(String token) {
                    // Skips a redundant VALID broadcast, because setAlexaAccountState notifies
                    // even when the value is unchanged.
                    if(accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID){
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    }
                    if(!capabilitiesDiscouraged){
                        capabilitiesDiscouraged = true;
                        setCapabilities();
                    }
                    callback.onAccountValid(token);
                }

                @Override
                public void onNoToken() {
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    callback.onAccountNotLogin();
                }

                @Override
                public void onError(Exception e) {
                    // An IOException only marks the account invalid and keeps the tokens. Any
                    // other error runs logOut, which clears the tokens and broadcasts
                    // not-logged-in before onFailure is called.
                    if(e instanceof IOException) {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                    } else {
                        logOut();
                    }
                    callback.onFailure(e);
                }
            });
        } else {
            // The project-token path needs a profile. Without one it fails and leaves the state
            // untouched.
            if (getAlexaProfile() == null) {
                callback.onFailure(new Exception("请设置AlexaProfile..."));
            } else {
                TokenManager.getProjectAccessToken(getAlexaProfile(), context, new TokenManager.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        }
                        if (!capabilitiesDiscouraged) {
                            capabilitiesDiscouraged = true;
                            setCapabilities();
                        }
                        callback.onAccountValid(token);
                    }
                    @Override
                    public void onNoToken() {
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        callback.onAccountNotLogin();
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        // Same split as the stored-token path: network errors keep the tokens,
                        // anything else logs the account out.
                        if(e instanceof IOException) {
                            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
                        } else {
                            logOut();
                        }
                        callback.onFailure(e);
                    }
                });
            }

        }
    }

    public void setCapabilitiesDiscourage(boolean discouraged){
        this.capabilitiesDiscouraged = discouraged;
    }

    /**
     * Calls checkLoggedIn to get a current token. Because capabilitiesDiscouraged is already true
     * by then, this nested call does not start another setCapabilities. Not-logged-in and failure
     * results end the attempt without a retry.
     */
    private void setCapabilities() {
        checkLoggedIn(new AvsAccountStateCallback() {
            @Override
            public void onAccountValid(String token) {
                ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = false;
                        ResponseBody body = null;
                        Call call = null;
                        Log.i("AVS_TAG", "start setCapabilities...");
                        try {
                            // The JSON envelope declares the Navigation interface, version 1.2,
                            // and is sent as a PUT with the bearer token.
                            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), "{\"envelopeVersion\": \"20160207\",\"capabilities\": [{\"type\": \"AlexaInterface\",\"interface\": \"Navigation\",\"version\": \"1.2\"}]}");
                            Request request = new Request.Builder().url(context.getString(R.string.capabilities_url))
                                    .put(requestBody)
                                    .addHeader("Content-Type", "application/json")
                                    .addHeader("Authorization", "Bearer " + token)
                                    .build();
                            call = ClientUtil.getInstance().getClient().newCall(request);
                            Response response = call.execute();
                            if (response != null) {
                                body = response.body();
                                // Only HTTP 204 counts as accepted. A 200 or a 401, for example,
                                // leaves success false and leads to a retry.
                                success = (response.code() == 204);
                                Log.i("AVS_TAG", "setCapabilities code = " + response.code());
                                if(success){
                                    Log.i("AVS_TAG", "setCapabilities Success...");
                                }
                            }

                        } catch (IOException e) {
                            Log.i("AVS_TAG", "setCapabilities Failure : " + e.toString());
                        } finally {
                            // Runs on both the success and IOException paths, so the response body
                            // is closed before any retry.
                            if (body != null) {
                                body.close();
                            }
                            if (call != null) {
                                call.cancel();
                            }
                        }
                        // Retry after a second until the capabilities are accepted.
                        if(!success){
                            // The pool thread sleeps for one second. setCapabilities then runs
                            // checkLoggedIn again, which fetches a fresh token, and submits a new
                            // task. This repeats for as long as the account stays valid and the
                            // PUT does not return 204.
                            SystemClock.sleep(1000);
                            setCapabilities();
                        }
                    }
                });

            }

            @Override
            public void onAccountNotLogin() {

            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }
    /**
     * Every call broadcasts, including calls with the current value.
     */
    public void setAlexaAccountState(int state){
        accountState = state;
        notifyAccountState();
    }


    private void startLogin(AuthorizationCallback callback) {
        authCallback = callback;
        // With no network the callback gets the error and a toast is shown, and the login activity
        // is not started. authCallback is already set at this point.
        if(!AvsUtil.isNetworkAvalible(context)){
            callback.onError(new NetworkErrorException("No Network Connect"));
            AvsUtil.showAuthToast(context, "Currently there is no Internet connection, please make sure that you have opened the network");
            return;
        }
        if(alexaProfile == null){
            callback.onError(new NullPointerException("AlexaProfile is null"));
        } else {

            Intent loginIntent = new Intent(context, AlexaLoginActivity.class);
            loginIntent.putExtra("authorize_url", buildAuthorizeUrl(alexaProfile));
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that may not
            // be an Activity.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(loginIntent);
        }
    }

    private String buildAuthorizeUrl(AlexaProfile alexaProfile) {
        String authorizeUrl = "";
        // If the client id, product id or device serial is empty, the result is an empty string
        // and the activity still receives it as authorize_url.
        if (!TextUtils.isEmpty(alexaProfile.getClientId()) && !TextUtils.isEmpty(alexaProfile.getProductId()) && !TextUtils.isEmpty(deviceSerial)) {
            final StringBuilder urlBuilder = new StringBuilder();

            try {
                // The scope_data JSON is written already percent-encoded. The product id and
                // serial are inserted as they are between the encoded quote marks.
                urlBuilder.append("https://www.amazon.com/ap/oa?client_id=").append(alexaProfile.getClientId())
                        .append("&scope=")
                        .append("alexa%3Aall")
                        .append("&scope_data=%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22")
                        .append(alexaProfile.getProductId())
                        .append("%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22")
                        .append(deviceSerial)
                        .append("%22%7D%7D%7D")
                        .append("&response_type=code&redirect_uri=")
                        .append(URLDecoder.decode(DEFAULT_URL, "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the UTF-8 decode throws, an empty URL is returned, just as with missing ids.
                return "";
            }
               authorizeUrl = urlBuilder.toString();

        }
        return authorizeUrl;
    }

    public AmazonAlexaRequestListener getAmazonAlexaRequestListener(){
        return requestListener;
    }


    /**
     * Sends the state to broadcast receivers first and then to LPAVSManager. The order matters to
     * listeners that compare the two.
     */
    private void notifyAccountState(){
        Log.i("AVS_TAG", " AccountState === " + accountState);
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACCOUNT_STATE, accountState);
        context.sendBroadcast(intent);
        LPAVSManager.getInstance(context).sendAccountState();
    }


    /**
     * Draws the length from nextInt(86) + 43, giving 43 to 128 characters (0 gives 43, 85 gives
     * 128). Each character comes from the 66 unreserved characters that PKCE allows, and the
     * result is also stored in codeVerifier.
     */
    String generateCodeVerifier() {
        final String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.~";
        char[] chars = symbols.toCharArray();
        final SecureRandom secureRandom = new SecureRandom();
        final int randomLen = secureRandom.nextInt(129 - 43) + 43;
        final int baseLen = chars.length;
        final StringBuffer randomStr = new StringBuffer();
        int index = 0;
        for (int i = 0; i < randomLen; i++) {
            index = secureRandom.nextInt(baseLen);
            randomStr.append(chars[index]);
        }
        codeVerifier = randomStr.toString();
        return codeVerifier;
    }

    private AlexaProfile getAlexaProfile(){
        return alexaProfile;
    }
}
