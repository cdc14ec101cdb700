/*
 * Wraps a GoogleApiClient that carries Google sign-in (games defaults, player id, a server auth
 * code for a configured client id) and the Games API, and stores the player id and server auth
 * code once a sign-in account is handed in. Callers construct it with an Activity and call
 * setup(listener) once, which builds the client and starts an optional-mode connect. The sign-in
 * outcome is not detected here: another class passes the GoogleSignInAccount from the sign-in
 * intent to onConnected(GoogleSignInAccount), which fills the fields and reports through
 * notifyListener. The isConnected flag is kept by this class, while isSignedIn asks the client
 * directly, so the two can differ.
 */
package com.evraren.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

/**
 * The GoogleApiClient callbacks below only log; sign-in state changes only through the overloaded
 * onConnected(GoogleSignInAccount) and signOut.
 */
public class SignInGooglePlayGame implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "SignInGooglePlayGame";

    /**
     * Request code used when the purchase activity starts the sign-in intent and checked again in
     * its onActivityResult.
     */
    public final static int RC_SIGN_IN = 9001;
    public final static int RC_UNUSED = 9002;

    /**
     * Compared by reference in onConnected, so passing the same account object twice counts as
     * failure on the second call.
     */
    private GoogleSignInAccount mSignedInAccount = null;
    private GoogleApiClient mGoogleApiClient = null;

    //활성화된 엑티비티
    private Activity mActivity = null;

    //설정완료
    private boolean mSetupDone = false;

    //자격등록 성공 및 실패에 대해 전달받을 객체
    private SignInGooglePlayGameListener mListener = null;

    //로그인 성공 및 실패의 자격등록 콜백함수 결과값을 받을 인터페이스.
    public interface SignInGooglePlayGameListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    //연결 상태.
    private boolean isConnected = false;

    /**
     * Returns the flag set by onConnected and cleared by signOut, not the live client state;
     * isSignedIn gives the client's view.
     */
    public boolean isConnected() {
        return isConnected;
    }

    //구글 플레이 게임즈 정보 .
    //플레이어 ID
    private String mPlayerId;

    //서버 인증 토큰을 얻는 용도 .
    private String mServerAuthCode;

    /**
     * Null until onConnected has accepted an account.
     */
    public String getPlayerId() {
        return mPlayerId;
    }

    /**
     * Returns the server auth code taken from the account in onConnected, not a separate token;
     * null before that.
     */
    public String getServerAuthToken() {
        return mServerAuthCode;
    }

    /**
     * Does nothing when no listener was given to setup. Exceptions and Errors thrown by the
     * listener are logged and swallowed, so a failing listener never reaches the caller, such as
     * the activity's onActivityResult.
     */
    public void notifyListener(boolean bConnected) {
        try {
            if (mListener != null) {
                if (bConnected) {
                    mListener.onSignInSucceeded();
                } else {
                    mListener.onSignInFailed();
                }
            }
        } catch (Exception e) {
            SelvasLog.e(TAG, "[notifyListener] the listener failed", e);
        } catch (Error e) {
            SelvasLog.e(TAG, "[notifyListener] the listener failed", e);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        SelvasLog.d(TAG, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        SelvasLog.d(TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        SelvasLog.d(TAG, "onConnectionFailed");
    }

    /**
     * Only stores the activity; no client exists until setup runs init.
     */
    public SignInGooglePlayGame(Activity activity) {
        mActivity = activity;
    }

    //자격등록의 설정 1 번 설정 .
    public void setup(SignInGooglePlayGameListener listener) {
        // A second call logs and returns, keeping the first listener. mSetupDone is set after
        // init, because init refuses to run once the flag is true.
        try {
            if (mSetupDone) {
                SelvasLog.e(TAG, "you cannot call setup() more than once!");
                return;
            }
            mListener = listener;
            init();
            mSetupDone = true;
        } catch (Exception e) {
            SelvasLog.d(TAG, "Exception : " + e.toString());
        } catch (Error e) {
            SelvasLog.d(TAG, "error : " + e.toString());
        }
    }

    /**
     * Needs a non-null activity; otherwise it logs and leaves mGoogleApiClient null.
     */
    private void init() {
        String err = "";
        if (mActivity == null) err = "activity is null!";
        else if (mSetupDone) err = "you cannot call init() more than once!";
        if (!err.equals("")) {
            SelvasLog.e(TAG, err);
            return;
        }
        //구글 플레이 게임즈 로그인 .
        String clientId = Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.clientId");
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(clientId)
                .requestId()
                .build();

        try {
            // This object is registered both as connection callbacks and as the failure listener.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                    .addApi(Games.API)
                    .build();
            // A new client starts disconnected, so connect runs here; optional sign-in mode lets
            // the connection go ahead without a signed-in user. If building throws, the error is
            // only logged and getGoogleApiClient returns null.
            if (mGoogleApiClient.isConnected() == false) {
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        } catch (Exception e) {
            SelvasLog.d(TAG, e.toString());
        } catch (Error e) {
            SelvasLog.d(TAG, e.toString());
        }
    }

    /**
     * Null before setup or when init could not build the client.
     */
    public GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient != null) {
            return mGoogleApiClient;
        }
        return null;
    }

    public void signInSilently() {
    }

    public void signOut() {
        // Requires that setup built the client. When the client is not connected, nothing happens
        // and isConnected keeps its value.
        if (mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            isConnected = false;
        }
    }

    /**
     * False when no client exists, when it is not connected, or when asking it throws.
     */
    public boolean isSignedIn() {
        boolean isConnect = false;
        try {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    isConnect = true;
                }
            }
        } catch (Exception e) {

        } catch (Error e) {

        }
        return isConnect;
    }

    /**
     * Takes the account from a successful sign-in result. For a new account object it sets
     * isConnected, reads the player id from the games client and the server auth code from the
     * account, logs the profile, and reports success; passing the same object as the current
     * mSignedInAccount reports failure without changing anything.
     */
    public void onConnected(final GoogleSignInAccount googleSignInAccount) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        if (mSignedInAccount != googleSignInAccount) {
            isConnected = true;
            mSignedInAccount = googleSignInAccount;

            mPlayerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
            mServerAuthCode = googleSignInAccount.getServerAuthCode();
            SelvasLog.d(TAG, "googleSignInAccount mPlayerId : " + mPlayerId);

            SelvasLog.d(TAG, "googleSignInAccount Id : " + googleSignInAccount.getId());
            // tokens are secrets: log only whether they are present
            SelvasLog.d(TAG, "googleSignInAccount IdToken : " + (googleSignInAccount.getIdToken() != null ? "present" : "null"));
            SelvasLog.d(TAG, "googleSignInAccount ServerAuthCode: " + (googleSignInAccount.getServerAuthCode() != null ? "present" : "null"));
            SelvasLog.d(TAG, "googleSignInAccount Account : " + googleSignInAccount.getAccount());
            SelvasLog.d(TAG, "googleSignInAccount GivenName : " + googleSignInAccount.getGivenName());
            SelvasLog.d(TAG, "googleSignInAccount FamilyName : " + googleSignInAccount.getFamilyName());
            SelvasLog.d(TAG, "googleSignInAccount DisplayName : " + googleSignInAccount.getDisplayName());
            SelvasLog.d(TAG, "googleSignInAccount Email : " + googleSignInAccount.getEmail());
            if (googleSignInAccount.getPhotoUrl() != null) {
                SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : " + googleSignInAccount.getPhotoUrl().toString());
            } else {
                SelvasLog.d(TAG, "googleSignInAccount PhotoUrl : null");
            }

            // Reports through the instance held by Selvas, not necessarily this object.
            Selvas.getInstance().getGooglePlayGame().notifyListener(true);
        } else {
            Selvas.getInstance().getGooglePlayGame().notifyListener(false);
        }
    }

    /**
     * Only logs the code; no listener is notified. SIGN_IN_REQUIRED is logged under the
     * NETWORK_ERROR label as well, and codes matching none of the branches log nothing.
     */
    public void onFailed(final int errorCode) {
        if (errorCode == GoogleSignInStatusCodes.SIGN_IN_REQUIRED || errorCode == GoogleSignInStatusCodes.NETWORK_ERROR) {
            SelvasLog.d(TAG, "NETWORK_ERROR(" + errorCode + ")");
        } else if (errorCode == GoogleSignInStatusCodes.INTERNAL_ERROR) {
            SelvasLog.d(TAG, "INTERNAL_ERROR(" + errorCode + ")");
        } else if (errorCode == GoogleSignInStatusCodes.INVALID_ACCOUNT) {
            SelvasLog.d(TAG, "INVALID_ACCOUNT(" + errorCode + ")");
        } else if (errorCode == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
            SelvasLog.d(TAG, "SIGN_IN_FAILED(" + errorCode + ")");
        } else if (errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            SelvasLog.d(TAG, "SIGN_IN_CANCELLED(" + errorCode + ")");
        } else if (errorCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
            SelvasLog.d(TAG, "SIGN_IN_CURRENTLY_IN_PROGRESS(" + errorCode + ")");
        }
    }
}
