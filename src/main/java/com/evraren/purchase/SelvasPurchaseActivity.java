/*
 * Runs one of three jobs chosen by the int extra "com.evraren.PURPOSE": launching an in-app
 * purchase flow through SelvasIabHelper, starting user-initiated sign-in through GameHelper, or
 * starting the Google sign-in intent for SignInGooglePlayGame. onCreate dispatches inside a
 * labeled block, so each early exit breaks out to finish() while a started job returns and keeps
 * the activity open until its result arrives. onActivityResult routes by the same type: V2 sign-in
 * results go to SignInGooglePlayGame, the GameHelper type goes to Selvas. onStart and onStop
 * bracket a session, and onDestroy reports a user cancel when a purchase is still in progress.
 */
package com.evraren.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.SelvasLog;
import com.evraren.login.SignInGooglePlayGame;
import com.evraren.playgames.GameHelper;
import com.evraren.purchase.google.IabResult;
import com.evraren.purchase.google.Purchase;
import com.evraren.purchase.google.SelvasIabHelper;

//결제 액티비티
public class SelvasPurchaseActivity extends Activity {
    private static final String TAG = "SelvasPurchaseActivity";

    //현재 엑티비티가 하는 목적에 대한 타입값 .
    //1: 인앱결재 (결제를 진행한다.)
    //2 : 플레이 게임즈 로그인 진행
    //3 : 구글 플레이 게임즈 자격등록
    int mActivityType;

    /**
     * Purchase parameters read from the launching intent's extras.
     */
    String mSku;
    String mItemType;
    String mPayload;

    /**
     * Helper and result listener are both taken from SelvasPayment so results reach the caller of
     * the purchase.
     */
    SelvasIabHelper mSelvasIabHelper;
    SelvasIabPurchaseListener mSelvasIabPurchaseListener;

    Selvas mSelvas;

    /**
     * Passed to launchPurchaseFlow and to finishActivity in onDestroy, so both refer to the same
     * child activity.
     */
    static final int SelvasRequestCode = 16571;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //현재 엑티비티의 context 를 설정해준다 .
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(this);
        }

        // Every break start skips the return below and reaches finish().
        start:
        {
            mSelvas = Selvas.getInstance();
            if (mSelvas == null) {
                break start;
            }

            Intent intent = getIntent();

            // Defaults to 0 when the extra is absent; a value matching none of the types falls to
            // the last else and finishes.
            mActivityType = intent.getIntExtra("com.evraren.PURPOSE", 0);

            SelvasLog.d(TAG, "[onCreate] this : " + this + ", mActivityType : " + mActivityType);

            //결제등록 .
            if (mActivityType == Selvas.ACTIVITY_TYPE_PURCHASE) {
                try {

                    mSelvasIabHelper = SelvasPayment.INSTANCE.getSelvasIabHelper();
                    mSelvasIabPurchaseListener = SelvasPayment.INSTANCE.getSelvasIabPurchaseListener();
                    //사용자가 설정한 별도의 리스너가 없다면 종료 시켜야합니다.
                    if (SelvasPayment.INSTANCE.notHaveExternalPurchaseListener()) {
                        // Without an external purchase listener nothing is launched and the
                        // activity finishes.
                        break start;
                    }

                    mSku = intent.getStringExtra("com.evraren.SKU");
                    mItemType = intent.getStringExtra("com.evraren.ITEMTYPE");
                    mPayload = intent.getStringExtra("com.evraren.PAYLOAD");

                    //비동기작업중이라면 작업을 멈추게한다 .
                    if (mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) {
                        // A purchase already in progress is ended and reported as a user cancel
                        // with a null purchase, and no new flow starts.
                        mSelvasIabHelper.flagEndAsync();
                        String msg = SelvasString.getString(SelvasString.se_str_USER_CANCEL);
                        IabResult result = new IabResult(SelvasIabHelper.IABHELPER_USER_CANCELLED, msg);
                        mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
                        break start;
                    }

                    // The callback forwards the result and then finishes, so the activity stays
                    // open while the purchase UI runs.
                    mSelvasIabHelper.launchPurchaseFlow(this, mSku, mItemType, SelvasRequestCode, new SelvasIabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                            mSelvasIabPurchaseListener.onSelvasIabPurchase(iabResult, purchase);
                            finish();
                        }
                    }, mPayload);
                } catch (Exception e) {
                    // Any exception, including one from a missing helper, is reported with its
                    // message and a null purchase before finishing.
                    IabResult result = new IabResult(3, e.getMessage());
                    mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
                    break start;
                }
            } else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY) {

                //구글 플레이 게임즈 로그인
                try {
                    GameHelper helper = mSelvas.getSelvasGameHelper();
                    if (helper == null) {
                        break start;
                    }
                    // The finish callback is registered before sign-in begins, so the activity
                    // closes when Selvas reports the GameHelper sign-in finished.
                    mSelvas.setInternalActivityGoogleSignInListener(this, new Selvas.InternalActivityGoogleLoginListener() {
                        @Override
                        public void onFinished() {
                            SelvasLog.d(TAG, "onFinished");
                            finish();
                        }
                    });
                    helper.beginUserInitiatedSignIn(this, false);
                } catch (Exception e) {
                    break start;
                } catch (Error err) {
                    break start;
                }
            } else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2) {
                //GooglePlayGameServices

                SignInGooglePlayGame googlePlayGameServices = mSelvas.getGooglePlayGame();
                // Reconnects using the wrapper's own isConnected flag, not the client's state, and
                // only when a client exists.
                if (googlePlayGameServices.isConnected() == false && googlePlayGameServices.getGoogleApiClient() != null) {
                    googlePlayGameServices.getGoogleApiClient().connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                }

                //자격 등록 성공유무와 관계 없이 넘기면된다 .
                if (googlePlayGameServices.getGoogleApiClient() != null) {
                    // The sign-in intent is started whether or not the connect succeeded; the
                    // result comes back to onActivityResult under RC_SIGN_IN.
                    SelvasLog.d(TAG, "onCreate GoogleApiClient exist");

                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googlePlayGameServices.getGoogleApiClient());
                    startActivityForResult(signInIntent, SignInGooglePlayGame.RC_SIGN_IN);
                } else {
                    SelvasLog.d(TAG, "onCreate GoogleApiClient null");
                    break start;
                }
            } else {
                break start;
            }
            return;
        }//start

        finish();
        return;
    }

    /**
     * The session starts before super.onStart and is stopped in onStop before super.onStop.
     */
    @Override
    protected void onStart() {
        SelvasSessionHandler.getInstance().startSession();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the activity is destroyed with a purchase still in progress: the caller gets a
        // user cancel and the purchase child activity started with SelvasRequestCode is finished.
        if (mSelvasIabHelper != null && mSelvasIabHelper.isAsyncInProgress()) {
            mSelvasIabHelper.flagEndAsync();
            String msg = SelvasString.getString(SelvasString.se_str_USER_CANCEL);
            IabResult result = new IabResult(SelvasIabHelper.IABHELPER_USER_CANCELLED, msg);
            mSelvasIabPurchaseListener.onSelvasIabPurchase(result, null);
            finishActivity(SelvasRequestCode);
        }
    }

    @Override
    protected void onStop() {
        SelvasSessionHandler.getInstance().stopSession(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //결재 등록
        if (mActivityType == Selvas.ACTIVITY_TYPE_PURCHASE) {
            // Purchase results are only passed to super here; the helper's callback finishes the
            // activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
        //플레이 게임즈 로그인
        else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY) {
            // GameHelper results are handed to Selvas first, and the activity finishes through the
            // registered onFinished callback.
            mSelvas.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
        //구글 플레이 게임즈 자격등록.
        else if (mActivityType == Selvas.ACTIVITY_TYPE_GOOGLE_PLAY_V2) {
            super.onActivityResult(requestCode, resultCode, data);
            SelvasLog.d(TAG, "onActivityResult");
            SelvasLog.d(TAG, "requestCode : " + requestCode + " resultCode : " + resultCode);

            SignInGooglePlayGame googlePlayGameServices = mSelvas.getGooglePlayGame();
            //플레이 게임즈 자격등록만 처리한다 .
            if (requestCode == SignInGooglePlayGame.RC_SIGN_IN) {
                // Only logs whether the client is connected; the sign-in result is read from the
                // intent regardless.
                if (mSelvas.getGooglePlayGame().getGoogleApiClient().isConnected()) {
                    SelvasLog.d(TAG, "Api Client connected");
                } else {
                    SelvasLog.d(TAG, "Api Client not connected");
                }
                GoogleSignInAccount googleSignInAccount = null;
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A successful result goes to onConnected, which can still report failure if the
                // same account object was already accepted.
                if (result.isSuccess()) {
                    googleSignInAccount = result.getSignInAccount();
                    mSelvas.getGooglePlayGame().onConnected(googleSignInAccount);
                } else {
                    // Failure details are logged when a status exists, and the listener is always
                    // told of failure.
                    if (result.getStatus() != null) {
                        SelvasLog.d(TAG, "Status msg : " + result.getStatus().getStatusMessage() + " code : " + result.getStatus().getStatus().getStatusCode());
                    }
                    mSelvas.getGooglePlayGame().notifyListener(false);
                }
            } else {
                // Any request code other than RC_SIGN_IN is reported as a failed sign-in.
                mSelvas.getGooglePlayGame().notifyListener(false);
            }

            // The activity closes after every V2 result, whatever the outcome.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
