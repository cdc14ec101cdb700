/*
 * Shows a banner's web page in a full-screen translucent dialog, reports once whether the page
 * loaded, and reports how the user closed the dialog. onCreate builds the layout by resource name,
 * sets the WebView clients, two JavaScript bridges and the close and "don't show" controls, and
 * only then starts loading. setVisibility keeps the content hidden behind a progress bar until a
 * caller reveals it. One onLoad is sent, from either the first finished page or the first legacy
 * error callback, guarded by mLoadReported. Each of the three exit paths (close, checkbox row,
 * back) calls onFinish and then clears mListener, so no later event reaches the listener.
 */
package com.evraren.internal.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.util.Util;

import org.json.JSONObject;

class SelvasEventPopupPage extends Dialog implements ISelvasEventPage {
    public static final String TAG = "EventPopupPage";

    private final Activity mActivity;
    private final int mBannerId;
    private final String mUrl;
    private final boolean mIsCheckedShowOption;
    private final boolean mIsShowOption;
    private SelvasEventPopupListener mListener;
    private CheckBox mCheckBox;
    /**
     * Set by whichever of onPageFinished or the legacy onReceivedError fires first, and never
     * reset, so later link navigation inside the dialog sends no second onLoad.
     */
    private boolean mLoadReported = false;

    /**
     * Tapping the checkbox row forces the box on before reporting, so onFinish receives true as
     * its second argument here whatever the box held before.
     */
    private final View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCheckBox.setChecked(true);
            if (mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
                mListener = null;
            }
            dismiss();
        }
    };

    /**
     * With the option row shown, the box's current state is passed; otherwise false is passed
     * whatever the box holds. mListener is cleared and the dialog closes in both branches.
     */
    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsShowOption) {
                if (mListener != null) {
                    mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
                }
            } else {
                if (mListener != null) {
                    mListener.onFinish(mBannerId, false, false);
                }
            }
            mListener = null;
            dismiss();
        }
    };

    /**
     * isCheckedShowOption is only the box's starting state, applied in onCreate. isShowOption
     * decides both whether the checkbox row is visible and whether the box's state counts when the
     * dialog closes.
     */
    SelvasEventPopupPage(Activity activity, String url, int bannerId,
                         boolean isCheckedShowOption, boolean isShowOption, SelvasEventPopupListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mActivity = activity;
        mUrl = url;
        mBannerId = bannerId;
        mIsCheckedShowOption = isCheckedShowOption;
        mIsShowOption = isShowOption;
        mListener = listener;
    }

    /**
     * Delays the switch by delayTime × 150 ms: 2 gives 300 ms, and 0 runs it on the next pass of
     * the looper. The Handler binds to the calling thread's looper, so this is called from a
     * thread that has one, such as the main thread.
     */
    @Override
    public void setVisibility(final boolean isShow, final int delayTime) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Views are looked up when the runnable runs, so setContentView must already have
                // happened by then.
                int id = mActivity.getResources().getIdentifier("evraren_event_popup_total", "id", mActivity.getPackageName());
                RelativeLayout totalLayout = findViewById(id);
                int progressId = mActivity.getResources().getIdentifier("evraren_event_popup_progressbar", "id", mActivity.getPackageName());
                ProgressBar progressbar = findViewById(progressId);

                if (isShow) {
                    totalLayout.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.INVISIBLE);
                } else {
                    totalLayout.setVisibility(View.INVISIBLE);
                    progressbar.setVisibility(View.VISIBLE);
                }
            }
        }, delayTime * 150L);
    }

    /**
     * Gives the dialog's window the activity's system UI flags, such as hidden bars, so showing
     * the dialog keeps the same bar state; below KitKat nothing is copied.
     */
    @SuppressLint("NewApi")
    private void copySystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    mActivity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }
    @Override
    public void show() {
        // The window is added while not focusable so the copied system UI flags take effect before
        // it can gain focus; focus is allowed again right after show so the dialog still receives
        // input such as the back key.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        copySystemUiVisibility();
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = mActivity.getResources().getIdentifier("se_event_popup_dialog", "layout", mActivity.getPackageName());
        setContentView(layoutId);
        // Starts with the content hidden and the spinner showing; nothing in this class reveals it
        // again, so a caller, such as the onLoad listener that receives this page, has to call
        // setVisibility(true, …).
        setVisibility(false, 0);

        int id = mActivity.getResources().getIdentifier("evraren_event_popup_webview", "id", mActivity.getPackageName());
        WebView webview = findViewById(id);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // the page's first end, or its failure, is its one report
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the banner's own site opens here, with the bridges; another in the browser
                if (Util.isSameOrigin(url, mUrl)) view.loadUrl(url); else Util.openUrlOutside(mActivity, url);
                // true tells the WebView the navigation is handled here; the same-origin branch
                // has already started the load itself.
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer platforms call this overload; it defers to the string version so both
                // routes share the one origin check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Legacy callback: reports false, but only if onPageFinished has not already reported.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                }
                view.clearHistory();
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // the platform hands a main-frame failure on to the method above, which reports it
                // once; a failed image or script is no failure of the page
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @SuppressLint({"NewApi", "InlinedApi"})
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Confirms fall back to the WebView's default handling.
                return super.onJsConfirm(view, url, message, result);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Page script reaches getEventBannerObj as window.banner and HubBridgeObj as
        // window.hubBridge; both are added before loadUrl so they exist on the first page.
        webview.addJavascriptInterface(new getEventBannerObj(), "banner");
        webview.addJavascriptInterface(new HubBridgeObj(), "hubBridge");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSaveFormData(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        // Loading starts only after every client, bridge and setting is in place, so the first
        // page's events reach the handlers above.
        webview.loadUrl(mUrl);

        // The close layout and the close button share one listener, so either reports and closes
        // the same way.
        int idClose = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn_layout", "id", mActivity.getPackageName());
        ((RelativeLayout) findViewById(idClose)).setOnClickListener(mCloseClickListener);

        int idCloseBtn = mActivity.getResources().getIdentifier("evraren_event_popup_close_btn", "id", mActivity.getPackageName());
        ImageButton btn_close = findViewById(idCloseBtn);
        btn_close.setOnClickListener(mCloseClickListener);

        int idcheckbox = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox", "id", mActivity.getPackageName());
        mCheckBox = findViewById(idcheckbox);
        // findViewById returns null when the layout has no such view, and this check covers that
        // case.
        if (mCheckBox != null) {
            mCheckBox.setChecked(mIsCheckedShowOption);
        }

        int idcheckbox_layout = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_layout", "id", mActivity.getPackageName());
        RelativeLayout show_checked_layout = findViewById(idcheckbox_layout);

        int idcheckbox_touch_layout = mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_touch_layout", "id", mActivity.getPackageName());
        RelativeLayout show_checked_touch_layout = findViewById(idcheckbox_touch_layout);

        // When the option is off, the row is INVISIBLE rather than GONE, so it keeps its space,
        // and its touch area gets no listener.
        if (mIsShowOption) {
            show_checked_layout.setVisibility(View.VISIBLE);
            show_checked_touch_layout.setOnClickListener(mChkBoxClickListener);
        } else {
            show_checked_layout.setVisibility(View.INVISIBLE);
        }

        TextView textView = findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_text", "id", mActivity.getPackageName()));
        textView.setText(SelvasString.getString(SelvasString.se_str_EVENT_DO_NOT_SHOW_TODAY));

    }

    /**
     * Same reporting rule as the close button, with an added null check on the box;
     * super.onBackPressed then cancels the dialog, which Dialog allows by default.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        if (mIsShowOption && mCheckBox != null) {
            if (mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
            }
        } else {
            if (mListener != null) {
                mListener.onFinish(mBannerId, false, false);
            }
        }
        mListener = null;
        super.onBackPressed();
    }

    /**
     * agreeDetailApi opens a URL from page script as a browsable VIEW intent. Component and
     * selector are cleared so the target is resolved from the action, category and URI alone; when
     * no app can handle it, the exception is printed and nothing else happens.
     */
    private class HubBridgeObj {
        @JavascriptInterface
        public void agreeDetailApi(String url) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            i.setData(uri);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            try {
                mActivity.startActivity(i);
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void invoke(String api, String arg) {
        }
    }

    /**
     * getArticle and getUrl pass the page's request on to the Selvas singleton, do nothing when it
     * has not been created, and ignore the result callbacks.
     */
    private class getEventBannerObj {
        @JavascriptInterface
        public void getArticle(final int articleId) {
            Selvas selvas = Selvas.getInstance();
            if(selvas != null) {
                selvas.showArticleContentPage(0, articleId, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpResult, int resultCode, JSONObject response) {

                    }

                    @Override
                    public void onError(int httpResult, int errorCode, JSONObject response) {

                    }
                });
            }
        }

        @JavascriptInterface
        public void getUrl(final String linkUrl) {
            Selvas selvas = Selvas.getInstance();
            if(selvas != null) {
                selvas.showWebURLPage(mActivity, linkUrl, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpResult, int resultCode, JSONObject response) {

                    }

                    @Override
                    public void onError(int httpResult, int errorCode, JSONObject response) {

                    }
                });
            }
        }
    }
}
