/*
 * Shows a full-screen dialog that loads the Alipay purchase page in a WebView and reports progress
 * to an AlipayPurchaseManager.EvraRenAlipayPurchaseListener. The trade number, product id and fee
 * go to the page as query parameters. A progress bar covers the content until a page finishes or
 * fails loading. Each starting URL is matched against two fragments: the payment-result page marks
 * the purchase complete, and the callback page closes the dialog. Every close, whether from the
 * callback, the close views or another dismiss call, goes through dismiss, which notifies the
 * listener before the dialog goes away.
 */
package com.evraren.purchase.alipay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Constants;

public class AlipayPurchaseDialog extends Dialog {
	public static final String TAG = "AlipayPurchaseDialog";
	private Context mContext;
	private String mOutTradeNo = null;
	private String mProductId = null;
	private String mFee = null;

	private AlipayPurchaseManager.EvraRenAlipayPurchaseListener mEvraRenAlipayPurchaseListener = null;

	/**
	 * The constructor only stores the values; views are looked up and the page is loaded in
	 * onCreate, so nothing appears until show is called.
	 */
	public AlipayPurchaseDialog(Context context, String outTradeId, String productId, String fee, AlipayPurchaseManager.EvraRenAlipayPurchaseListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		mOutTradeNo = outTradeId;
		mProductId = productId;
		mFee = fee;
		mEvraRenAlipayPurchaseListener = listener;
	}
	
	/**
	 * true reveals the content layout and hides the progress bar, and false does the reverse. Both
	 * views are resolved by resource name in the context's package, so they are found only after
	 * setContentView in onCreate.
	 */
	public void setVisibility(boolean flag) {
		RelativeLayout eventListLayout = this.findViewById(mContext.getResources().getIdentifier("evraren_event_list_total", "id", mContext.getPackageName()));
		ProgressBar eventListProgressBar = this.findViewById(mContext.getResources().getIdentifier("evraren_event_list_progressbar", "id", mContext.getPackageName()));
		if (flag) {
			eventListLayout.setVisibility(View.VISIBLE);
			eventListProgressBar.setVisibility(View.INVISIBLE);
		} else {
			eventListLayout.setVisibility(View.INVISIBLE);
			eventListProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(mContext.getResources().getIdentifier("se_event_list_dialog", "layout", mContext.getPackageName()));
		// Starts in the loading state; onPageFinished or onReceivedError switches back to the
		// content.
		setVisibility(false);

		int evrarenWebviewId = mContext.getResources().getIdentifier("evraren_event_list_webview", "id", mContext.getPackageName());
		WebView evrarenWebView = this.findViewById(evrarenWebviewId);

		// Set Listener about WebView.
		evrarenWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setVisibility(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Both checks are substring matches on the starting URL, so longer paths or query
				// strings still match. The result page only flags completion; the dialog stays
				// open until it is closed.
				if (url.contains("asyn_payment_result.htm")) {
					mEvraRenAlipayPurchaseListener.onCompleteAlipayPurchase();
				} else if (url.contains("alipay/callback")) { 
					// Dismissing first calls onCloseAlipayDialog through dismiss, so the listener
					// sees the close before the callback notice.
					AlipayPurchaseDialog.this.dismiss();
					mEvraRenAlipayPurchaseListener.onReceivedAlipayCallback();	
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this same WebView and returns true, so navigation does not
				// leave for another app and onPageStarted keeps seeing each URL of the flow.
				view.loadUrl(url);
				return true;
			}
			 
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Reveals the content even on failure, so the user is not left on the progress bar
				// and can still reach the close views.
				setVisibility(true);
				view.clearHistory();
			}
		});
		
		/**
		 * Shows JavaScript alerts as native dialogs.
		 */
		evrarenWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				// The JavaScript caller stays blocked until OK confirms the result, and
				// setCancelable(false) leaves no other way to end the alert.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable(false).create().show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
		});

		evrarenWebView.getSettings().setJavaScriptEnabled(true);
		// Keeps the WebView from storing passwords or form data typed on the payment page.
		evrarenWebView.getSettings().setSavePassword(false);
		evrarenWebView.getSettings().setSaveFormData(false);
		evrarenWebView.setVerticalScrollBarEnabled(false);
		evrarenWebView.setHorizontalScrollBarEnabled(false);
		evrarenWebView.loadUrl(Constants.getInstance().getApiUrl(Constants.ApiURL.ALIPAY_PURCHASE_URL)
								+ "?out_trade_no=" + mOutTradeNo
								+ "&subject=" + mProductId
								+ "&total_fee=" + mFee);
		
		/* SET UI */
		int evrarenTitleId = mContext.getResources().getIdentifier("evraren_event_list_title", "id", mContext.getPackageName());
		// Places the WebView below the title bar, filling the rest of the dialog.
		RelativeLayout.LayoutParams webviewLayoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webviewLayoutParms.addRule(RelativeLayout.BELOW, evrarenTitleId);
		evrarenWebView.setLayoutParams(webviewLayoutParms);

		TextView title = this.findViewById(mContext.getResources().getIdentifier("evraren_event_list_title_text", "id", mContext.getPackageName()));
		title.setText("Alipay");

		RelativeLayout close_layout = this.findViewById(mContext.getResources().getIdentifier("evraren_event_list_close_layout", "id", mContext.getPackageName()));
		close_layout.setOnClickListener(mCloseClickListener);
		
		ImageView close = this.findViewById(mContext.getResources().getIdentifier("evraren_event_list_close", "id", mContext.getPackageName()));
		close.setOnClickListener(mCloseClickListener);
	}

	@Override
	public void dismiss() {
		// The listener runs before super.dismiss, so it is told of every close, including the
		// callback URL and the close views.
		mEvraRenAlipayPurchaseListener.onCloseAlipayDialog();
		super.dismiss();
	}
	
	@Override
	public void onBackPressed() {
	}
	
	View.OnClickListener mCloseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};
}
