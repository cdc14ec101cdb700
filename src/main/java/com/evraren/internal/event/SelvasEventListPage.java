/*
 * Shows a list-type event banner as a full-screen translucent dialog holding a WebView, kept
 * hidden until the manager calls setVisibility. The WebViewClient reports the first page finish or
 * failure to the listener through onLoad. The close, checkbox and back handlers each report
 * through onFinish and then drop the listener, so no second report follows. Two JavaScript bridges
 * let the page open outside links, web pages and articles, but each bridge call acts only while
 * the WebView's current page shares the banner URL's origin. onCreate must run before
 * setVisibility, since the views it looks up exist only after setContentView.
 */
package com.evraren.internal.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import org.json.JSONObject;

/**
 * 이벤트 배너 (리스트형) 화면
 */
public class SelvasEventListPage extends Dialog implements ISelvasEventPage {
    public static final String TAG = "EventListPage";

    private final Activity mActivity;
    private final String mUrl;
    private final int mBannerId;
    /**
     * Initial checked state of the "do not show today" checkbox, applied at the end of onCreate.
     */
    private final boolean mIsCheckedShowOption;
    /**
     * When true, the bottom bar with the checkbox is shown, and close or back report the checkbox
     * state instead of unchecked.
     */
    private final boolean mIsShowOption;
    /**
     * Controls whether setVisibility toggles the progress bar; the manager passes true only when
     * this is its sole banner.
     */
    private final boolean mIsProgressBarShow;
    /**
     * When true, the title bar shows the localized event-list title.
     */
    private final boolean mIsNotWebUrlPage;

    private CheckBox mCheckBox = null;
    /**
     * Cleared after the first onFinish so the manager hears about this page closing only once.
     */
    private SelvasEventPopupListener mListener;
    /**
     * URL of the page now loading, written by onPageStarted on the UI thread and read by the
     * bridge methods, which the WebView calls on another thread; volatile makes the latest write
     * visible there.
     */
    private volatile String mPageUrl = null;
    /**
     * Ensures onLoad is sent at most once, whether the page finishes or fails first.
     */
    private boolean mLoadReported = false;

    public SelvasEventListPage(Activity activity, String url, int bannerId,
                               boolean isCheckedShowOption, boolean isShowOption,
                               boolean isProgressBarShow, boolean isNotWebUrlPage, SelvasEventPopupListener listener) {
        // The translucent fullscreen theme lets the host activity show through transparent parts
        // of the banner page.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mActivity = activity;
        mUrl = url;
        mBannerId = bannerId;
        mIsCheckedShowOption = isCheckedShowOption;
        mIsShowOption = isShowOption;
        mIsProgressBarShow = isProgressBarShow;
        mIsNotWebUrlPage = isNotWebUrlPage;
        mListener = listener;
    }

    @Override
    public void setVisibility(boolean isShow, int count) {
        // View ids are found by name in the host app's resources, so the layout must define these
        // ids; count is not used here.
        RelativeLayout rlPageTotal = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_total", "id", mActivity.getPackageName()));
        ProgressBar progressBar = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_progressbar", "id", mActivity.getPackageName()));

        // Shown content hides the spinner and hidden content shows it, but only when the progress
        // bar option is on.
        if (isShow) {
            rlPageTotal.setVisibility(View.VISIBLE);
            if (mIsProgressBarShow) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            rlPageTotal.setVisibility(View.INVISIBLE);
            if (mIsProgressBarShow) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("NewApi")
    private void copySystemUiVisibility() {
        // Copies the activity's system UI flags to the dialog so bars hidden by the activity stay
        // hidden while the banner is up; this API is used only from KitKat on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    @Override
    public void show() {
        // The window is shown while unfocusable so it does not take focus as it appears and the
        // copied system UI flags hold; the flag is cleared right after so the dialog can receive
        // key input such as back.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        copySystemUiVisibility();
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mActivity.getResources().getIdentifier("se_event_list_dialog", "layout", mActivity.getPackageName()));
        // Starts hidden; the manager reveals the page through setVisibility once every banner has
        // reported a load.
        setVisibility(false, 0);

        WebView webView = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_webview", "id", mActivity.getPackageName()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded for isBannerPage, which gates both bridges on the current page's
                // origin.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Signals the manager once, when the banner's page first finishes; later
                // navigations inside the page are not reported again.
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventListPage.this, mBannerId, true);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the banner's own site open inside this WebView, with its bridges;
                // any other site opens in the browser.
                if (Util.isSameOrigin(url, mUrl)) view.loadUrl(url); else Util.openUrlOutside(mActivity, url);
                // Returning true tells the WebView the app handled the navigation itself.
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Newer platforms call this overload; it forwards to the string form so both
                // follow the same origin rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed page still reports as loaded so the manager's count completes and the
                // page is not stuck hidden.
                if (mListener != null && !mLoadReported) {
                    mLoadReported = true;
                    mListener.onLoad(SelvasEventListPage.this, mBannerId, true);
                }
                // Drops the failed entry from the WebView's history.
                view.clearHistory();
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // the platform hands a main-frame failure on to the method above, which reports it
                // once; a failed image or script is no failure of the page
            }

        });  //end of setWebViewClient

        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint({"NewApi", "InlinedApi"})
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Page alerts appear as a native dialog that cannot be cancelled, so the only way
                // out is OK, which confirms the JsResult the page's script is waiting on.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                // true tells the WebView the alert is handled here, so its own dialog is not
                // shown.
                return true;

            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {

                return super.onJsConfirm(view, url, message, result);
            }
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        webView.addJavascriptInterface(new HubBridgeObj(), "hubBridge"); //hubBridge 라는 대상으로 HubBridgeObj연동
        webView.addJavascriptInterface(new getEventBannerObj(), "banner"); //banner 라는 대상으로 getEventBannerObj연동
        // JavaScript must be on for the page to reach the two bridges added above.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The WebView stores no passwords or form entries typed into the banner.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Page start, finish and error callbacks from this load go to the client set above, which
        // feeds onLoad.
        webView.loadUrl(mUrl);

        int headerId = mActivity.getResources().getIdentifier("evraren_event_list_title", "id", mActivity.getPackageName());
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the WebView under the title bar and lets it fill the rest of the dialog.
        param.addRule(RelativeLayout.BELOW, headerId);
        webView.setLayoutParams(param);

        if (mIsShowOption) {
            // Unless the option is on, the bottom bar keeps the visibility set in the layout.
            findViewById(mActivity.getResources().getIdentifier("evraren_event_list_bottom", "id", mActivity.getPackageName())).setVisibility(View.VISIBLE);
        }

        if (mIsNotWebUrlPage) {
            TextView tvWebPageTitle = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_title_text", "id", mActivity.getPackageName()));
            tvWebPageTitle.setText(SelvasString.getString(SelvasString.se_str_EVENT_LIST_TITLE));
        }

        TextView contentsText = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_checkbox_text", "id", mActivity.getPackageName()));
        contentsText.setText(SelvasString.getString(SelvasString.se_str_EVENT_DO_NOT_SHOW_TODAY));

        // The whole touch area acts on the checkbox; see mChkBoxClickListener.
        findViewById(mActivity.getResources().getIdentifier("evraren_event_list_check_touch_layout", "id", mActivity.getPackageName())).setOnClickListener(mChkBoxClickListener);
        // The close area and the close button share one handler, so both report and dismiss the
        // same way.
        findViewById(mActivity.getResources().getIdentifier("evraren_event_list_close_layout", "id", mActivity.getPackageName())).setOnClickListener(mCloseClickListener);
        findViewById(mActivity.getResources().getIdentifier("evraren_event_list_close", "id", mActivity.getPackageName())).setOnClickListener(mCloseClickListener);

        mCheckBox = findViewById(mActivity.getResources().getIdentifier("evraren_event_list_checkbox", "id", mActivity.getPackageName()));
        // Guarded because the id is looked up by name and the layout may lack it.
        if (mCheckBox != null) {
            mCheckBox.setChecked(mIsCheckedShowOption);
        }
    }


    @Override
    public void onBackPressed() {
        // Reports the checkbox state only when the option bar is shown and the checkbox exists;
        // otherwise back reports unchecked, which clears any stored stop day for this banner.
        if (mIsShowOption && mCheckBox != null && mListener != null) {
            mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
        } else {
            if (mListener != null) mListener.onFinish(mBannerId, false, true);
        }

        // Cleared so no later handler reports to the manager again.
        mListener = null;
        super.onBackPressed();
    }

    /**
     * Tapping the option area always checks the box, reports it and closes at once, so one tap
     * stops the banner for today; withFinishAll true makes the manager end the whole run.
     */
    View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCheckBox.setChecked(true);
            if (mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
                mListener = null;
            }
            dismiss();
        }
    };

    View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox state counts only when the option bar is shown; otherwise close reports
            // unchecked.
            if (mIsShowOption) {
                if (mListener != null)
                    mListener.onFinish(mBannerId, mCheckBox.isChecked(), true);
            } else {
                if (mListener != null)
                    mListener.onFinish(mBannerId, false, true);
            }
            mListener = null;
            dismiss();
        }
    };


    /**
     * True when the page now in the WebView has the same origin as the banner URL, so bridge calls
     * made from pages on other origins do nothing.
     */
    private boolean isBannerPage() {
        // Read once into a local so the check uses a single value while onPageStarted may write
        // the field on the UI thread.
        String pageUrl = mPageUrl;
        return Util.isSameOrigin(pageUrl, mUrl);
    }

    /**
     * Bridge exposed to page script as "hubBridge"; its methods run on a WebView thread, not the
     * UI thread.
     */
    private class HubBridgeObj {   // banner 클릭에 의해 작동되는 함수들 정의
        @JavascriptInterface
        public void agreeDetailApi(String url) {
            if (!isBannerPage()) return;
            // Opens the given URL with whatever app handles ACTION_VIEW, if one does.
            Util.openUrlOutside(mActivity, url);
        }

        @JavascriptInterface
        public void invoke(String agreeDate, String agreeType) {
            SelvasLog.d(TAG, "[invoke] arg1 : " + agreeDate);
        }
    }

    /**
     * Bridge exposed to page script as "banner"; both methods open further content through the
     * Selvas singleton.
     */
    private class getEventBannerObj { //banner에서 호출하는 함수

        @JavascriptInterface
        public void getUrl(final String url) {
            if (!isBannerPage()) return;

            // When no instance is returned, the call is ignored.
            Selvas selvas = Selvas.getInstance();     //Selvas인스턴스 받아옴
            if (selvas != null) {
                // Opens the URL as a web page over the host activity; both result callbacks are
                // empty, so success and failure are not acted on.
                selvas.showWebURLPage(mActivity, url, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpResult, int responseCode, JSONObject res) {
                    }

                    @Override
                    public void onError(int httpResult, int errorCode, JSONObject res) {
                    }
                });
            }

        }

        @JavascriptInterface
        public void getArticle(final int articleId) {
            if (!isBannerPage()) return;

            Selvas selvas = Selvas.getInstance();     //Selvas인스턴스 받아옴
            if (selvas != null) {
                // Opens the article with 0 as the first argument; its outcome is not acted on.
                selvas.showArticleContentPage(0, articleId, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int httpResult, int responseCode, JSONObject res) {

                    }

                    @Override
                    public void onError(int httpResult, int errorCode, JSONObject res) {

                    }
                });
            }

        }


    }
}
