package com.evraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import hubstub.HubServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the hub stand-in once, makes the Unity host's Activity, and waits for callbacks. */
public final class HubTestSupport {
    private static HubServer hub;

    private HubTestSupport() {
    }

    public static synchronized HubServer hub() {
        if (hub == null) {
            try {
                // Port 0 lets the system choose a free port. One server serves every test in the
                // process.
                hub = new HubServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return hub;
    }

    /** The Android id of the test device (the SDK keeps the first one it reads for the process). */
    public static final String DEVICE = "robolectric-device";

    /** A new Unity host Activity on the test device. */
    public static Activity unityHost() {
        String androidId = DEVICE;
        // Set before the SDK starts, so the SDK reads this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Earlier messages are dropped so that waits see only this test's messages.
        UnityPlayer.messages.clear();
        return UnityPlayer.currentActivity;
    }

    /**
     * A Unity host on the test device, the SDK pointed at the hub stand-in (which
     * holds this build's digests) and initialized for the client id 1234abcd with callback object "Cb".
     */
    public static Activity initializedUnityHost() throws Exception {
        Activity activity = unityHost();
        // The build is registered before initialize, so the hub already knows it when the SDK
        // starts.
        hub().registerApk(activity.getPackageName(), new java.io.File(activity.getApplicationInfo().sourceDir));
        com.evraren.unity.EvraRenBridge.setHubUrl(hub().url());
        com.evraren.unity.EvraRenBridge.setHubStatUrl(hub().url());
        com.evraren.unity.EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, false);
        // A null here means no answer came within await's 15 seconds.
        if (awaitMessage("Cb.onInitialize(") == null) {
            throw new AssertionError("initialize did not answer");
        }
        // each test starts with no user on the device, as after a fresh install
        com.evraren.internal.info.SelvasUserInfoClass.getInstance().clear();
        UnityPlayer.messages.clear();
        return activity;
    }

    /** The JSON a message to Unity carries, waiting for it. */
    public static org.json.JSONObject awaitJson(String prefix) throws Exception {
        String message = awaitMessage(prefix);
        if (message == null) {
            throw new AssertionError("no message " + prefix + " in " + UnityPlayer.messages);
        }
        // The JSON is the text between the first "(" and the final character:
        // "Cb.onLogin({"a":1})" gives {"a":1}.
        return new org.json.JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    /**
     * Waits (within a bound) until the hub has received nothing for a while, so that no request of
     * one test is still running when Robolectric ends its application.
     */
    public static void settleDown() throws InterruptedException {
        // Waits ten seconds at most. The hub counts as quiet after 800 ms with no new request.
        long end = System.currentTimeMillis() + 10000;
        int seen = -1;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks, which may send further requests.
            shadowOf(Looper.getMainLooper()).idle();
            int now = hub().received("").size();
            if (now != seen) {
                seen = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 800) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** A guest login through the bridge; its result. */
    public static org.json.JSONObject login() throws Exception {
        com.evraren.unity.EvraRenBridge.login();
        org.json.JSONObject result = awaitJson("Cb.onLogin(").getJSONObject("result");
        UnityPlayer.messages.clear();
        return result;
    }

    /** A call of the Java API with a listener. */
    public interface Call {
        void run(com.evraren.api.Selvas.SelvasResponseListener listener);
    }

    /** Runs a call and waits for its listener: {"ok": bool, "code": int, "json": ...}. */
    public static org.json.JSONObject answer(Call call) throws Exception {
        // The listener may answer on another thread. The atomic reference hands the result to the
        // waiting test thread.
        java.util.concurrent.atomic.AtomicReference<org.json.JSONObject> answer = new java.util.concurrent.atomic.AtomicReference<>();
        call.run(new com.evraren.api.Selvas.SelvasResponseListener() {
            @Override
            public void onSuccess(int http, int code, org.json.JSONObject json) {
                set(true, code, json);
            }

            @Override
            public void onError(int http, int code, org.json.JSONObject json) {
                set(false, code, json);
            }

            private void set(boolean ok, int code, org.json.JSONObject json) {
                try {
                    answer.set(new org.json.JSONObject().put("ok", ok).put("code", code)
                            .put("json", json == null ? org.json.JSONObject.NULL : json));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        if (!await(() -> answer.get() != null)) {
            throw new AssertionError("no answer");
        }
        return answer.get();
    }

    /**
     * Waits for a statistics request that the condition accepts, flushing the SDK's log cache now
     * and then as its session timer does (logs cached while a send runs wait for the next one).
     */
    public static boolean awaitStatistics(java.util.function.Predicate<org.json.JSONObject> condition) throws Exception {
        // Runs up to eight rounds of about 1.5 seconds each, flushing again every round.
        for (int i = 0; i < 8; i++) {
            if (hub().received("/4/logs/client").stream().anyMatch(condition)) {
                return true;
            }
            // Sent again each round because logs cached during a running send go out only with the
            // next one.
            com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2.getInstance().sendLog(null);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end && hub().received("/4/logs/client").stream().noneMatch(condition)) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        return hub().received("/4/logs/client").stream().anyMatch(condition);
    }

    /** Runs the main looper until the condition holds; false after 15 seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run here, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The first message to Unity whose "object.method(" starts with the prefix, waiting for it. */
    public static String awaitMessage(String prefix) throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            // The list is iterated under its own lock, so a message added meanwhile cannot break
            // the loop.
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        found[0] = m;
                        return true;
                    }
                }
            }
            return false;
        });
        // Returns null if no message matched before await gave up. Otherwise it is the first match
        // in list order.
        return found[0];
    }
}
