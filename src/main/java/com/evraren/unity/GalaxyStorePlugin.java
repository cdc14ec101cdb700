/*
 * Bridges Unity C# code to the Galaxy Store in-app billing wrapper EvraRenGalaxyStore. UnityPlayer
 * is reached through reflection at construction: its currentActivity field supplies the activity,
 * and its static UnitySendMessage method carries results back. Each billing call passes a listener
 * that forwards a success JSON or an "onFailAPI" error string to the Unity game object named at
 * creation. Only one instance may exist: initAndGet creates it, getInstance returns it, and exit
 * clears it so initAndGet may be called again.
 */
package com.evraren.unity;

import android.app.Activity;

import com.evraren.internal.util.SelvasLog;
import com.evraren.samsung.EvraRenGalaxyStore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class GalaxyStorePlugin {
    private static String TAG = "GalaxyStorePlugin";
    private Method unitySendMessage;
    private Field unityPlayerActivity;
    private Class unityPlayerClass;

    /**
     * Static and set by the constructor, so every callback sends to the game object named in the
     * latest initAndGet.
     */
    private static String gameObject;
    private static GalaxyStorePlugin instance;

    /**
     * Throws until initAndGet has succeeded, and again after exit.
     */
    public static GalaxyStorePlugin getInstance() {
        if (instance == null) {
            throw new IllegalStateException("인스턴스가 생성되지 않았습니다.");
        } else {
            return instance;
        }
    }

    /**
     * Throws IllegalStateException if an instance already exists or if UnityPlayer, its
     * currentActivity field or its UnitySendMessage method cannot be found.
     */
    private GalaxyStorePlugin(String gameObject) {
        if (instance != null) {
            throw new IllegalStateException("인스턴스가 이미 존재합니다.");
        } else {
            this.gameObject = gameObject;

            try {
                this.unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                this.unityPlayerActivity = this.unityPlayerClass.getField("currentActivity");
                this.unitySendMessage = this.unityPlayerClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void unitySendMessage(String gameObjectName, String messageName, String param) {
        // Replaced with "" before invoking UnitySendMessage.
        if (param == null) {
            param = "";
        }

        if (this.unitySendMessage != null) {
            try {
                // The target is null because UnitySendMessage is static.
                this.unitySendMessage.invoke(null, new Object[]{gameObjectName, messageName, param});
            } catch (IllegalAccessException e) {
                SelvasLog.e(TAG, "unitySendMessage : " + e.getMessage());
            } catch (InvocationTargetException e) {
                SelvasLog.e(TAG, "unitySendMessage : " + e.getMessage());
            } catch (IllegalArgumentException e) {
                SelvasLog.e(TAG, "unitySendMessage : " + e.getMessage());
            }
        } else {
            // Without the reflected method, the message is only logged and never reaches Unity.
            SelvasLog.d(TAG, "unitySendMessage: " + messageName + ", " + param);
        }
    }

    public Activity getActivity() {
        if (this.unityPlayerActivity != null) {
            try {
                // The field is static, so the object passed to get is ignored. Any reflection
                // failure yields null instead of an exception.
                return (Activity) this.unityPlayerActivity.get(this.unityPlayerClass);
            } catch (Exception e) {
                SelvasLog.e(TAG, "getActivity : " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Shuts down the store wrapper and drops the singleton. Listener callbacks arriving afterwards
     * go through getInstance and throw.
     */
    public void exit() {
        EvraRenGalaxyStore.INSTANCE.exit();
        instance = null;
        return;
    }

    /**
     * Fails with IllegalStateException if an instance already exists; exit must be called first to
     * replace it.
     */
    public static GalaxyStorePlugin initAndGet(String gameObjectName) {
        instance = new GalaxyStorePlugin(gameObjectName);

        return instance;
    }


    /**
     * The activity comes from UnityPlayer at the time of the call. The result is sent as "true" or
     * "false" to onInit.
     */
    public void init(int year) {
        Activity activity = getActivity();

        Boolean result = EvraRenGalaxyStore.INSTANCE.init(activity, year);

        getInstance().unitySendMessage(gameObject, "onInit", result.toString());
    }

    public void productDetails(String productId) {
        EvraRenGalaxyStore.INSTANCE.productDetails(productId, new EvraRenGalaxyStore.GalaxyStoreListener() {
            @Override
            public void onSuccess(int stateCode, int error_code, JSONObject json) {
                getInstance().unitySendMessage(gameObject, "onProductDetails", json.toString());
            }

            @Override
            public void onError(int stateCode, int errorCode) {
                // Every failing call reports to the same onFailAPI message, for example
                // "httpStatus : 200 errorStatus : 5", so Unity cannot tell which request failed
                // from the message name alone.
                getInstance().unitySendMessage(gameObject, "onFailAPI", "httpStatus : " + stateCode + " errorStatus : " + errorCode);
            }
        });
    }

    public void purchaseList(String productId) {
        EvraRenGalaxyStore.INSTANCE.purchaseList(productId, new EvraRenGalaxyStore.GalaxyStoreListener() {
            @Override
            public void onSuccess(int stateCode, int error_code, JSONObject json) {
                getInstance().unitySendMessage(gameObject, "onPurchaseList", json.toString());
            }

            @Override
            public void onError(int stateCode, int errorCode) {
                getInstance().unitySendMessage(gameObject, "onFailAPI", "httpStatus : " + stateCode + " errorStatus : " + errorCode);
            }
        });
    }

    /**
     * The payload and isProceed are passed to EvraRenGalaxyStore unchanged. A success goes to
     * onPurchaseProduct as the full JSON text.
     */
    public void purchaseProduct(String itemId, String payload, boolean isProceed) {
        EvraRenGalaxyStore.INSTANCE.purchaseProduct(itemId, payload, isProceed, new EvraRenGalaxyStore.GalaxyStoreListener() {
            @Override
            public void onSuccess(int stateCode, int error_code, JSONObject json) {
                getInstance().unitySendMessage(gameObject, "onPurchaseProduct", json.toString());
            }

            @Override
            public void onError(int stateCode, int errorCode) {
                getInstance().unitySendMessage(gameObject, "onFailAPI", "httpStatus : " + stateCode + " errorStatus : " + errorCode);
            }
        });
    }

    /**
     * A success goes to onConsumeProduct and a failure to onFailAPI, in the same way as the other
     * store calls.
     */
    public void consumeProduct(String itemId, boolean isProceed) {
        EvraRenGalaxyStore.INSTANCE.consumeProduct(itemId, isProceed, new EvraRenGalaxyStore.GalaxyStoreListener() {
            @Override
            public void onSuccess(int stateCode, int error_code, JSONObject json) {
                getInstance().unitySendMessage(gameObject, "onConsumeProduct", json.toString());
            }

            @Override
            public void onError(int stateCode, int errorCode) {
                getInstance().unitySendMessage(gameObject, "onFailAPI", "httpStatus : " + stateCode + " errorStatus : " + errorCode);
            }
        });
    }
}
