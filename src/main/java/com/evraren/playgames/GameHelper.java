/*
 * Drives Play Games sign-in around one GoogleApiClient, which setup must build once before any
 * connect. Outcomes arrive in onConnected or onConnectionFailed; a failure with a resolution
 * during a user-initiated sign-in starts it with RC_RESOLVE, and the host Activity must forward
 * its result to onActivityResult to reconnect or give up. mUserInitiatedSignIn decides whether the
 * user sees dialogs and toasts, and notifyListener clears it after every outcome. mActivity is
 * replaced by each onStart and beginUserInitiatedSignIn, so dialogs and resolutions use the
 * current Activity.
 */
package com.evraren.playgames;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games sign-in over a GoogleApiClient with the Games API. A user-initiated sign-in resolves
 * a failed connection (the account picker, consent) through the Activity it was started from, asks
 * with SelvasConnectPlayGamesDialog whether to go on with the account, and reports the outcome to
 * the GameHelperListener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GameHelper";

    /**
     * Bit flag for the clients mask; only this bit adds an API in setup. RC_RESOLVE is the request
     * code the host must pass through to onActivityResult.
     */
    public static final int CLIENT_GAMES = 0x01;
    public static final int RC_RESOLVE = 9001;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Why a sign-in failed: the service's error code, and the resolution's activity result. */
    public static class SignInFailureReason {
        /**
         * Marks a failure that had no resolution Activity; toString then leaves the activity
         * result out.
         */
        public static final int NO_ACTIVITY_RESULT_CODE = -100;
        final int mServiceErrorCode;
        final int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        public SignInFailureReason(int serviceErrorCode) {
            this(serviceErrorCode, NO_ACTIVITY_RESULT_CODE);
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        public int getActivityResultCode() {
            return mActivityResultCode;
        }

        @Override
        public String toString() {
            // The code is wrapped in a ConnectionResult only to reuse its readable toString.
            return "SignInFailureReason(serviceErrorCode:" + new ConnectionResult(mServiceErrorCode)
                    + (mActivityResultCode == NO_ACTIVITY_RESULT_CODE ? ")" : ",activityResultCode:" + mActivityResultCode + ")");
        }
    }

    private Activity mActivity;
    /**
     * The application context serves the toasts and account lookups, which must not depend on the
     * Activity, which can be swapped.
     */
    private final Context mAppContext;
    private final int mRequestedClients;
    private boolean mDebugLog = false;

    private GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    /**
     * The last failed connection, kept so a later beginUserInitiatedSignIn can start its
     * resolution without connecting again; cleared on success.
     */
    private ConnectionResult mConnectionResult;
    private SignInFailureReason mSignInFailureReason;
    private boolean mUserInitiatedSignIn = false;
    private boolean mMandatory = false;
    /**
     * True while a resolution Activity is showing, so a failure that arrives meanwhile gives up
     * instead of starting a second resolution.
     */
    private boolean mExpectingResolution = false;
    private String mInvitationId;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        mRequestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            SelvasLog.d(TAG, message);
        }
    }

    /**
     * One client per helper: a second call throws rather than replace it. This object serves as
     * both the connection callback and the failure listener.
     */
    public void setup(GameHelperListener listener) {
        if (mGoogleApiClient != null) {
            throw new IllegalStateException("GameHelper: setup called twice.");
        }
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        mGoogleApiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnecting();
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    /** Connects when the Activity starts (the caller decides whether to, from the saved sign-in). */
    public void onStart(Activity activity, boolean connect) {
        mActivity = activity;
        // Skips connect when already connected or connecting, so repeated starts do not stack
        // connection attempts.
        if (connect && mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            debugLog("onStart: connecting");
            mGoogleApiClient.connect();
        }
    }

    public void beginUserInitiatedSignIn(Activity activity, boolean mandatory) {
        mActivity = activity;
        // Setting the flag first makes the callbacks that follow show dialogs and toasts. A client
        // already signed in reports success at once; a kept failure with a resolution is resolved
        // now; otherwise a fresh connect starts unless one is running.
        mUserInitiatedSignIn = true;
        mMandatory = mandatory;
        mSignInFailureReason = null;
        if (isSignedIn()) {
            notifyListener(true);
            return;
        }
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            resolveConnectionResult();
        } else if (!isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    public void disconnect() {
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
        }
    }

    public void signOut() {
        if (!isSignedIn()) {
            return;
        }
        // Signs out only over a connected client, then disconnects.
        Games.signOut(mGoogleApiClient);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        // A success clears both the kept failure and its reason.
        mConnectionResult = null;
        mSignInFailureReason = null;
        if (connectionHint != null && connectionHint.getParcelable("invitation") != null) {
            mInvitationId = String.valueOf(connectionHint.get("invitation"));
        }
        // A silent connect, such as from onStart, reports success straight away; only a
        // user-initiated sign-in shows the account dialog.
        if (!mUserInitiatedSignIn) {
            notifyListener(true);
            return;
        }
        // The dialog gets the signed-in e-mail, or null when there is none, and the number of
        // Google accounts on the device.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mAppContext);
        int accounts = AccountManager.get(mAppContext).getAccountsByType("com.google").length;
        new SelvasConnectPlayGamesDialog(mActivity, account == null ? null : account.getEmail(), accounts,
                new SelvasConnectPlayGamesDialog.SelvasConnectPlayGamesDialogListener() {
                    @Override
                    public void onLoad() {
                        notifyListener(true);
                    }

                    // The flag stays set, so the reconnection's outcome comes back through
                    // onConnected or onConnectionFailed as a user-initiated sign-in again.
                    @Override
                    public void onChange() {
                        // a new connection shows the account picker again
                        mGoogleApiClient.clearDefaultAccountAndReconnect();
                    }

                    // Cancelling fails with CANCELED and RESULT_CANCELED, so giveUp's dialog takes
                    // the default branch.
                    @Override
                    public void onCancel() {
                        mGoogleApiClient.disconnect();
                        giveUp(new SignInFailureReason(ConnectionResult.CANCELED, Activity.RESULT_CANCELED));
                    }
                }).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        mConnectionResult = result;
        // A resolution is started only for a user-initiated sign-in and only when none is already
        // showing; a failed silent connect just reports failure.
        if (mUserInitiatedSignIn && result.hasResolution() && !mExpectingResolution) {
            resolveConnectionResult();
        } else {
            giveUp(new SignInFailureReason(result.getErrorCode()));
        }
    }

    /**
     * The flag is set before launching so a failure callback meanwhile cannot start another
     * resolution. When the resolution cannot be started, a plain reconnect is tried instead.
     */
    private void resolveConnectionResult() {
        try {
            mExpectingResolution = true;
            mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
        } catch (IntentSender.SendIntentException e) {
            mExpectingResolution = false;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Results with other request codes are ignored. RESULT_OK reconnects with the resolved
     * account; any other result gives up with the kept error code, or CANCELED when none is kept,
     * and the response code as the activity result.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        mExpectingResolution = false;
        if (responseCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            int errorCode = mConnectionResult != null ? mConnectionResult.getErrorCode() : ConnectionResult.CANCELED;
            giveUp(new SignInFailureReason(errorCode, responseCode));
        }
    }

    private void giveUp(SignInFailureReason reason) {
        // The reason is stored before notifying, so hasSignInError is already true inside the
        // listener. The dialog is left out for silent connects and when the Activity is finishing.
        mSignInFailureReason = reason;
        if (mUserInitiatedSignIn && mActivity != null && !mActivity.isFinishing()) {
            showFailureDialog(reason);
        }
        notifyListener(false);
    }

    private void showFailureDialog(SignInFailureReason reason) {
        String message;
        // The switch reads the activity result code, not the service error code; e.g.
        // RESULT_CANCELED (0) falls to the default, which shows the forced-login text when the
        // sign-in was mandatory.
        switch (reason.getActivityResultCode()) {
            case 10004: // sign-in failed
                message = SelvasString.getString(SelvasString.gamehelper_sign_in_failed);
                break;
            case 10002: // app misconfigured
                message = SelvasString.getString(SelvasString.gamehelper_app_misconfigured);
                break;
            case 10003: // licence failed
                message = SelvasString.getString(SelvasString.gamehelper_license_failed);
                break;
            default:
                message = mMandatory ? SelvasString.getString(SelvasString.se_str_GP_FORCE_LOGIN)
                        : SelvasString.getString(SelvasString.gamehelper_unknown_error);
        }
        new AlertDialog.Builder(mActivity).setMessage(message)
                .setNeutralButton(SelvasString.getString(SelvasString.se_str_OK), null).create().show();
    }

    /**
     * Toasts only for user-initiated sign-ins, and clears the flag before calling the listener, so
     * a listener that starts a new sign-in begins from a clean state.
     */
    private void notifyListener(boolean success) {
        if (mUserInitiatedSignIn && mActivity != null) {
            Toast.makeText(mAppContext, SelvasString.getString(success ? SelvasString.se_str_GP_LOGIN_SUCCESS
                    : SelvasString.se_str_GP_LOGIN_FAIL), Toast.LENGTH_SHORT).show();
        }
        mUserInitiatedSignIn = false;
        if (mListener != null) {
            if (success) {
                mListener.onSignInSucceeded();
            } else {
                mListener.onSignInFailed();
            }
        }
    }
}
