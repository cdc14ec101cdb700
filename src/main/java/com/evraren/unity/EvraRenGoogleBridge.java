/*
 * Lets Unity C# code call Google Play Games achievement and account features through static
 * methods. Each method gets the current SDK from EvraRenBridge and stores it in the shared static
 * mSelvas. The void methods do their work on the UI thread of UnityPlayer.currentActivity;
 * getGoogleAccountId answers synchronously on the calling thread.
 */
package com.evraren.unity;

import com.evraren.api.Selvas;
import com.evraren.internal.util.SelvasLog;
import com.unity3d.player.UnityPlayer;

/**
 * Each call fetches the SDK again from EvraRenBridge and returns early with a log line if it is
 * null. The work itself is posted to the UI thread.
 */
public class EvraRenGoogleBridge {
    private static final String TAG = "EvraRenGoogleBridge";
    /**
     * Every call overwrites this field, and each posted Runnable reads it when it runs rather than
     * when it was posted.
     */
    private static Selvas mSelvas;

    public static void GooglePlayGameAchieveMentsIncrement(final String id, final int numSteps) {
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelvas.GooglePlayGameAchieveMentsIncrement(id, numSteps);
            }
        });

    }

    public static void GooglePlayGameAchieveMentsReveal(final String id) {
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelvas.GooglePlayGameAchieveMentsReveal(id);
            }
        });
    }

    public static void GooglePlayGameAchieveMentsSetSteps(final String id, final int numSteps) {
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelvas.GooglePlayGameAchieveMentsSetSteps(id, numSteps);
            }
        });
    }

    public static void GooglePlayGameAchieveMentsUnlock(final String id) {
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelvas.GooglePlayGameAchieveMentsUnlock(id);
            }
        });

    }

    /**
     * Stays on the caller's thread because it must return a value to Unity.
     */
    public static String getGoogleAccountId() {
        // The empty string is the answer both when the SDK is missing and when no player is signed
        // in, so callers cannot tell those two cases apart.
        String accountId = "";
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return  accountId;
        }
        if (mSelvas.GooglePlayGameIsSignedIn()) {
            accountId = mSelvas.getGooglePlayGameCurrentPlayerId();
        }
        return accountId;
    }


    public static void ShowGooglePlayGameAchieveMents(final int requestCode) {
        mSelvas = EvraRenBridge.getSelvas();

        if (mSelvas == null) {
            SelvasLog.e(TAG, "Error! . SDK not initialized.  call initialize.");
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is read when the Runnable runs, so it is whatever activity Unity
                // reports at that moment.
                mSelvas.ShowGooglePlayGameAchieveMents(UnityPlayer.currentActivity, requestCode);
            }
        });

    }
}
