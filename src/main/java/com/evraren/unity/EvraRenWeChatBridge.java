/*
 * Shares an invite link to a WeChat chat through the Tencent SDK. The public sendWeChatLink keeps
 * the caller's title, body and image URL in fields. It asks Selvas for a link, filling any missing
 * text or image URL from the server reply. It then takes the thumbnail from a per-URL cache or
 * from a background download before building and sending the request. The state passes between
 * these asynchronous steps only through instance fields, so one send must finish before the next
 * starts.
 */
package com.evraren.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.invite.SelvasSNS;
import com.evraren.internal.util.SelvasLog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;


import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenWeChatBridge {
    private String TAG = "WeChatBridge";

    private static EvraRenWeChatBridge sInstance = null;

    /**
     * These fields hold the message being built; they are written by the public call and the
     * server callback and read by the private sendWeChatLink, so an overlapping second send
     * replaces them.
     */
    private String mMsgTitle = null;
    private String mMsgBody = null;
    private String mImageUrl = null;
    private String mLinkUrl = null;
    private byte[] mBinaryImage = null;

    private Context mContext = null;
    private IWXAPI mIWXapi = null;
    /**
     * Keyed by image URL. A failed download stores null, and get treats that the same as a missing
     * entry, so that URL is downloaded again next time.
     */
    private HashMap<String, byte[]> mImageCache = new HashMap<>();

    /**
     * Reads the app id from the manifest meta-data key "wechat.appid" and registers it with the
     * Tencent SDK.
     */
    private EvraRenWeChatBridge(Context context) {
        mContext = context;

        String appId = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                appId = app.metaData.getString("wechat.appid");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SelvasLog.d(TAG, "wechat appid : " + appId);
        // With no app id, mIWXapi stays null, and every later sendWeChatLink call fails at once
        // through sendFailCallback.
        if (appId == null) {
            return;
        }

        mIWXapi = WXAPIFactory.createWXAPI(context, appId, true);
        boolean isRegistered = mIWXapi.registerApp(appId);

        SelvasLog.d(TAG, "wechat isRegistered : " + isRegistered);
    }


    /**
     * Only the first context passed is ever used; later calls return the same object whatever
     * context they pass.
     */
    public static EvraRenWeChatBridge getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EvraRenWeChatBridge(context);
        }

        return sInstance;
    }

    public boolean isAvailableWeChat() {
        // Checks whether the WeChat package is installed via SelvasSNS; it does not depend on the
        // app id having been registered.
        return SelvasSNS.getInstance().checkIsInstalledApp("com.tencent.mm");
    }

    /**
     * Null arguments are allowed and are filled from the server reply. The listener hears only
     * failures: onError from this path or from the server; a sent request is just logged.
     */
    public void sendWeChatLink(final String title, final String message, final String imageUrl, final Selvas.SelvasResponseListener listener) {
        if (mIWXapi == null) {
            SelvasLog.e(TAG, "IWXAPI is null, can\'t get wechat app id");
            sendFailCallback(listener);
            return;
        }

        mMsgTitle = title;
        mMsgBody = message;
        mImageUrl = imageUrl;

        // The boolean passed is true when any of the three caller values is null.
        Selvas.getInstance().storeLinkUrlForSNS(Selvas.SNS_TYPE.WECHAT, (mMsgTitle == null || mMsgBody == null || mImageUrl == null),
                new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpStatus, int errorStatus, JSONObject responseJson) {
                        // A reply with no "result" object is reported as an internal error rather
                        // than forwarded as a server error.
                        JSONObject result = responseJson.optJSONObject("result");

                        if (result == null) {
                            sendFailCallback(listener);
                            return;
                        }
                        // Passing null as the fallback keeps mLinkUrl null when the key is absent,
                        // which later makes the private send fail instead of sharing an empty
                        // link.
                        mLinkUrl = result.optString("original_url", null);
                        JSONObject jsonObject = result.optJSONObject("message");

                        if (jsonObject != null) {
                            // Caller-supplied values win; the server's button_message,
                            // body_message and message_image only fill the ones left null.
                            if (mMsgTitle == null) {
                                mMsgTitle = jsonObject.optString("button_message", null);
                            }

                            if (mMsgBody == null) {
                                mMsgBody = jsonObject.optString("body_message", null);
                            }

                            if (mImageUrl == null) {
                                mImageUrl = jsonObject.optString("message_image", null);
                            }
                        }

                        SelvasLog.d(TAG, "mMsgTitle : " + mMsgTitle);
                        SelvasLog.d(TAG, "mMsgBody : "+ mMsgBody);
                        SelvasLog.d(TAG, "mImageUrl : "+ mImageUrl);


                        // A cache hit skips the download. So does a null image URL, in which case
                        // the message goes out with no thumbnail.
                        mBinaryImage = mImageCache.get(mImageUrl);

                        if(mBinaryImage == null && mImageUrl != null) {
                            SelvasLog.d(TAG, "download image");
                            ImageDownloadListener downloadListener = new ImageDownloadListener() {
                                @Override
                                public void onFinish(byte[] imageByte) {
                                    // Runs in onPostExecute on the UI thread, and imageByte is
                                    // null if the download failed; the send still proceeds without
                                    // a thumbnail.
                                    mBinaryImage = imageByte;
                                    mImageCache.put(mImageUrl, mBinaryImage);
                                    sendWeChatLink(listener);
                                }
                            };

                            ImageDownLoaderTask task = new ImageDownLoaderTask(downloadListener);
                            task.execute(mImageUrl);
                            return;
                        }

                        SelvasLog.d(TAG, "use image cache");
                        sendWeChatLink(listener);
                    }

                    @Override
                    public void onError(int httpStatus, int errorStatus, JSONObject responseJson) {
                        if (listener != null) {
                            listener.onError(httpStatus, errorStatus, responseJson);
                        }
                    }
                });

    }

    /**
     * Link URL and body are the only required parts; the title and the thumbnail are added only
     * when present.
     */
    private void sendWeChatLink(final Selvas.SelvasResponseListener listener) {
        if (mLinkUrl == null || mMsgBody == null) {
            sendFailCallback(listener);
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mLinkUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.description = mMsgBody;

        if (mMsgTitle != null) {
            msg.title = mMsgTitle;
        }

        // WeChat thumbnails are kept under 32000 bytes. For example, a 40000-byte image is only
        // logged and the message is sent without one, while a 20000-byte image is attached.
        if (mBinaryImage != null && mBinaryImage.length < 32000) {
            msg.thumbData = mBinaryImage;
        } else {
            if (mBinaryImage == null) {
                SelvasLog.d(TAG, "mBinaryImage : " + mBinaryImage);
            } else {
                SelvasLog.d(TAG, "mBinaryImage.length : " + mBinaryImage.length);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(mContext.getPackageName());
        req.message = msg;
        // WXSceneSession sends to a single chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        boolean isSendReq = mIWXapi.sendReq(req);
        SelvasLog.d(TAG, "isSendReq : " + isSendReq);
    }

    /**
     * Gives each request a unique-enough transaction id: the package name followed by the current
     * time in milliseconds, or just the milliseconds if there is no package name.
     */
    private String buildTransaction(String packageName) {
        return packageName == null ? String.valueOf(System.currentTimeMillis()) : packageName + System.currentTimeMillis();
    }

    /**
     * Failures are reported as HTTP 200 with SelvasError.RESULT_CODE_ERROR_INTERNAL and a
     * localized error string under "result", so the listener sees the same shape as a server-side
     * error.
     */
    private void sendFailCallback(final Selvas.SelvasResponseListener listener) {
        if (listener == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", SelvasString.getString(SelvasString.se_str_ERROR));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onError(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_ERROR_INTERNAL, jsonObject);
    }

    interface ImageDownloadListener {
        public void onFinish(byte[] imageByte);
    }

    /**
     * The String result type is unused. The downloaded bytes travel through the mDownImage field
     * from doInBackground to onPostExecute, which hands them to the listener on the UI thread.
     */
    class ImageDownLoaderTask extends AsyncTask<String, String, String> {
        private ImageDownloadListener mImageDownloadListener;
        private byte [] mDownImage = null;

        public ImageDownLoaderTask(ImageDownloadListener listener) {
            mImageDownloadListener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            String imageUrl = params[0];
            SelvasLog.d(TAG, "imageUrl : " + imageUrl);

            URL url = null;
            HttpURLConnection conn = null;
            ByteArrayOutputStream baos = null;
            InputStream is = null;

            try {
                url = new URL(imageUrl);
                conn = (HttpURLConnection) url.openConnection();

                int responseCode = conn.getResponseCode();
                // Any non-200 status leaves mDownImage null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    SelvasLog.d(TAG, "responseCode : " + responseCode);
                    return null;
                }
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();

                byte[] byteBuffer = new byte[1024 * 4];

                int nLength = 0;
                // Copies the stream in 4 KiB chunks until read returns -1 at end of stream.
                while ((nLength = is.read(byteBuffer)) != -1) {
                    baos.write(byteBuffer, 0, nLength);
                }

                mDownImage = baos.toByteArray();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each resource is released on every path, including the early return for a bad
                // status.
                if (conn != null) {
                    conn.disconnect();
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (mImageDownloadListener != null) {
                mImageDownloadListener.onFinish(mDownImage);
            }

        }
    }


}
