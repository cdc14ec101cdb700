/*
 * Hosts a full-screen WebView that loads a bundled HTML page from the app assets and acts as the
 * native side of the JavaScript bridge registered as hubBridge. Page requests arrive through the
 * Bridge.BridgeClient methods and become native dialogs, a progress spinner, an input activity,
 * external browser launches and listener callbacks. The image flow keeps state across activities:
 * showDialog sets mIsProfile, showProfileImageDialog stores the page callback in
 * mJavaScriptCallback, then camera, gallery and crop activities chain through onActivityResult
 * until saveBitmap writes a JPEG that is uploaded or handed back as Base64. Results reach the page
 * through sendResultToScript or direct onJavaScriptResult calls. onStart starts a statistics
 * session and onStop stops it.
 */
package com.evraren.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;
import com.evraren.internal.util.HubExternalPath;
import com.evraren.internal.util.SelvasLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that implements the bridge client interface, so each call the page makes through
 * mBridge lands on one of the overriding methods below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ProfilePage extends Activity implements Bridge.BridgeClient {

	/**
	 * Created in setWebView during onCreate and registered with the WebView before the first page
	 * load; every path that answers the page still checks it for null before calling
	 * onJavaScriptResult.
	 */
	protected Bridge mBridge = null;
	public static final String TAG = "ProfilePage";

	/**
	 * Parsed from EXTRA_START_PARAM in onCreate and handed to the page by getStartParam; stays
	 * null when the extra is absent or is not valid JSON object text.
	 */
	private JSONObject mStartParam = null;
	public static final String EXTRA_START_PARAM = "extra_start_param";
	public static final String EXTRA_IS_PLUGIN_PAGE = "extra_is_plugin_page";
	public static final String EXTRA_IS_ARTICLE_PAGE = "extra_is_article_page";

	/**
	 * Callback name of the one pending page request, set by showProfileImageDialog and showInputUI
	 * and read by sendResultToScript and uploadArticleImage; a new request overwrites it, so only
	 * one image or input flow can be answered at a time.
	 */
	private String mJavaScriptCallback = null;
	private boolean mIsProfile; // profile image = yes, article image = no.
	private ProgressBar mProgressCircle = null;

	private WebView mProfilePageWebView;

	private Selvas mSelvas;

	/**
	 * Internal result codes passed to sendResultToScript; both are negative, so neither can be
	 * mistaken for HTTP 200, which selects the server-response branch there.
	 */
	private static final int JAVASCRIPT_RESPONSE_FAIL = -900;
	private static final int JAVASCRIPT_RESPONSE_SUCCESS = -1000;

	/**
	 * Distinct request codes let onActivityResult tell which step of the camera, gallery, crop or
	 * input chain has returned.
	 */
	private static final int REQUEST_PROFILE_CAPTURE = 1000;
	private static final int PICK_FROM_ALBUM = 1001;
	private static final int RESIZING_IMAGE = 1002;
	private static final int REQUEST_HUB_INPUT_PAGE = 1003;
	private static final int RESIZING_TEMP_IMAGE = 1004; // add for article image method.
	
	private boolean isClosingPage = false;
	private boolean isArticlePage = false;
	/**
	 * Path of the crop output file for article images, filled by getTempFile and read back in the
	 * RESIZING_TEMP_IMAGE step.
	 */
	private String TEMP_PHOTO_FILE = null;
	
	/**
	 * Base64 of the last JPEG written by saveBitmap, filled only while mIsProfile is false and
	 * forwarded by uploadArticleImage.
	 */
	private String mBase64String;
	
	private ImageView mImageView = null;
	private Bitmap mBitmap = null;	

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	SelvasLog.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

	@Override
    public void onBackPressed()
    {
		// Back presses are handed to the page's own navigation through the bridge; the activity
		// closes by default only when no bridge exists.
		if(mBridge != null) {
			mBridge.hubNavigatiorBack();
		}
		else {
	        super.onBackPressed();
		}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		SelvasLog.d(TAG, "onRestoreInstanceState");
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before any content view is set, so this runs ahead
		// of setWebView and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        
		boolean isPluginPage = getIntent().getBooleanExtra(EXTRA_IS_PLUGIN_PAGE, false);
		isArticlePage = getIntent().getBooleanExtra(EXTRA_IS_ARTICLE_PAGE, false);
		
		isArticlePage = false;
		
		String startParamStr = getIntent().getStringExtra(EXTRA_START_PARAM);

		// A bad start parameter is only logged, leaving mStartParam null instead of failing the
		// activity.
		if (startParamStr != null) {
			try {
				mStartParam = new JSONObject(startParamStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mSelvas = Selvas.getInstance();

		final LinearLayout layout = new LinearLayout(this);
		
		// Builds mProfilePageWebView and mBridge; the layout code below adds that view, so this
		// call has to come first.
		setWebView(isPluginPage);

		// The spinner sits centered in its own RelativeLayout overlay and starts hidden; the
		// WebViewClient and showProgress toggle it.
		mProgressCircle = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		RelativeLayout.LayoutParams lpm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpm.addRule(RelativeLayout.CENTER_IN_PARENT);

		final RelativeLayout progressLayout = new RelativeLayout(this);
		mProgressCircle.setLayoutParams(lpm);
		progressLayout.addView(mProgressCircle);
		mProgressCircle.setVisibility(View.INVISIBLE);
		
		if (isArticlePage) {
			
			
			mBitmap = BitmapFactory.decodeFile(HubExternalPath.getBackgroundScreenShotFilePath());
			
			if (mBitmap != null) {
				SelvasLog.i(TAG, "background bitmap is not null");
				mImageView = new ImageView(this);
				mImageView.setImageBitmap(mBitmap);
				setContentView(mImageView);
			}
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			layout.post(new Runnable() {
				@Override
				public void run() {
					Rect rect = new Rect();
			        Window window = getWindow();

			        window.getDecorView().getWindowVisibleDisplayFrame(rect);
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			        layout.addView(mProfilePageWebView, lp);
			        
					lp.topMargin = rect.top;
					
					
					addContentView(layout, lp);
					
					TranslateAnimation translateAnimation = new TranslateAnimation(rect.right, 0, 0, 0);
					translateAnimation.setDuration(800);
					mProfilePageWebView.setAnimation(translateAnimation);
					addContentView(progressLayout, layoutParams);
				}
			});
		}
		else {
			// The WebView fills a LinearLayout set as content, then the progress overlay is added
			// on top so the spinner draws centered over the page.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layout.addView(mProfilePageWebView, lp);

			setContentView(layout);
			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addContentView(progressLayout, layoutParams);
		}
	}
	
	/**
	 * Looks up a resource of type resourceName named variableName in this app's package;
	 * Resources.getIdentifier returns 0 when no such resource exists.
	 */
	public int getResId(String variableName, String resourceName) {
	    return getResources().getIdentifier(variableName, resourceName, getPackageName());
	}

	@Override
	protected void onResume() {
		if(isArticlePage)
			overridePendingTransition(0, 0);

		super.onResume();
	}

	@Override
	public void finish() {
		// The image view is cleared before the bitmap is recycled so it never draws a recycled
		// bitmap.
		super.finish();
		if(isArticlePage)
			overridePendingTransition(0, 0);

		if (mImageView != null) {
			mImageView.setImageBitmap(null);
		}
		if (mBitmap != null ) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	//get orientation when change display.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Posts a Runnable that reads the current orientation and reports it to the page through
		// the bridge as a plain string.
		Handler handle = new Handler();
		handle.postAtTime(new Runnable() {
			@Override
			public void run() {
				String orientationName;
				int orientation = getResources().getConfiguration().orientation;

				// Only ORIENTATION_PORTRAIT maps to "portrait"; every other value, including
				// undefined, is reported as "landscape".
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					orientationName = "portrait";
				} else {
					orientationName = "landscape";
				}
				if(mBridge != null) {
					mBridge.onOrientationChange(orientationName);
				}
				SelvasLog.d(TAG, "onConfigurationChanged");
			}
		}, 100);
	}

	@SuppressLint("NewApi")
	private void setWebView(boolean isPluginPage) {
		final String url;
		// Plugin pages and SDK pages are two different bundled index.html entry points under the
		// same asset web folder.
		if (isPluginPage) {
			url = "file:///android_asset/web/plugins/index.html";
		} else {
			url = "file:///android_asset/web/sdk/index.html";
		}

		mProfilePageWebView = new WebView(this);
		mProfilePageWebView.setVerticalScrollbarOverlay(true);

		mProfilePageWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				SelvasLog.i(TAG, "onPageFinished, url : " + url);
				// Each page load shows the spinner on start and hides it here on finish.
				mProgressCircle.setVisibility(View.INVISIBLE);
				try {
					super.onPageFinished(view, url);
				} catch (Exception e) {
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				SelvasLog.i(TAG, "onPageStarted, url : " + url);
				mProgressCircle.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				SelvasLog.d(TAG, "shouldOverrideUrlLoading, url : " + url);
				// Bundled asset pages stay inside this WebView; any other URL is opened by an
				// external ACTION_VIEW activity, and a missing handler is only logged.
				if (isBundledPageUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						loadUrlWithBrowser(url);
					} catch (ActivityNotFoundException e) {
						SelvasLog.e(TAG, "no activity for url : " + url);
					}
				}
				// Returning true tells the WebView the app has handled every navigation, so it
				// never loads a URL by itself.
				return true;
			}

			@Override
			public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
				SelvasLog.e(TAG, "onReceivedError, errorCode : " + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed page with a blank one and clears history so back navigation
				// cannot return to the failed page.
				view.loadUrl("about:blank");
				view.clearHistory();
				// The localized template is filled with the numeric WebView error code.
				String message = String.format(SelvasString.getString(SelvasString.se_str_WEBVIEW_ERROR_MSG), errorCode);
				
				new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog)
				.setMessage(message)
				.setPositiveButton(SelvasString.getString(SelvasString.se_str_RETRY), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The retry reloads the originally failing URL, posted through
						// runOnUiThread onto the UI thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								view.loadUrl(failingUrl);
							}
						});
					}
				})
				.setNegativeButton(SelvasString.getString(SelvasString.se_str_CANCEL), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create()
				.show();
			}
		});

		mProfilePageWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				SelvasLog.d(TAG, "onJsAlert");
				// JavaScript alerts become a native dialog that cannot be cancelled; the script
				// stays blocked until OK calls result.confirm(), and returning true tells the
				// WebView not to show its own alert.
				new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog)
				.setMessage(message)
				.setPositiveButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SelvasLog.d(TAG, "onclick");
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
				return super.onJsConfirm(view, url, message, result);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mProfilePageWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		// The bridge is created and added as hubBridge before loadUrl, so the page can use it from
		// its first load.
		mBridge = new Bridge(this);
		mProfilePageWebView.getSettings().setJavaScriptEnabled(true);
		mProfilePageWebView.getSettings().setSavePassword(false);
		mProfilePageWebView.getSettings().setSaveFormData(false);
		mProfilePageWebView.addJavascriptInterface(mBridge, "hubBridge");
		
		mProfilePageWebView.loadUrl(url);
		
	}

	private static boolean isBundledPageUrl(String url) {
		return url != null && url.startsWith("file:///android_asset/web/") && !url.contains("..");
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void showYesNoDialog(String message, final String callback, final String param) {
		new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject result = new JSONObject();
				JSONObject ret = new JSONObject();
				try {
					ret.put("result", true);
					// param must be JSON object text; otherwise the exception skips the outer put
					// and the callback receives an empty object.
					if (param != null && param.length() > 0) {
						ret.put("param", new JSONObject(param));
					}
					result.put("result", ret);
				} catch (JSONException e) {
				}
				if(mBridge != null) {
					// A null callback or the literal string "undefined" means the page wants no
					// answer, so nothing is sent.
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", result);
					}
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.no, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject result = new JSONObject();
				JSONObject ret = new JSONObject();
				try {
					ret.put("result", false);
					if (param != null && param.length() > 0) {
						ret.put("param", new JSONObject(param));
					}
					result.put("result", ret);
				} catch (JSONException e) {
				}
				if(mBridge != null) {
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", result);
					}
				}
				dialog.dismiss();
			}
		})
		.setCancelable(true)
		.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				JSONObject result = new JSONObject();
				JSONObject ret = new JSONObject();
				try {
					ret.put("result", false);
					if (param != null && param.length() > 0) {
						ret.put("param", new JSONObject(param));
					}
					result.put("result", ret);
				} catch (JSONException e) {
				}
				if(mBridge != null) {
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", result);
					}
				}
				dialog.dismiss();
			}
		})
		.show();

	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void showOkDialog(String message, final String callback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog);

		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mBridge != null) {
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", null);
					}
				}
				dialog.dismiss();
			}
		});
		
		builder.setCancelable(true);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mBridge != null) {
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", null);
					}
				}
				dialog.dismiss();
			}
		});
		
		builder.show();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void showProfileImageDialog(String imageUrl, final String callback) {
		mJavaScriptCallback = callback;
		SelvasLog.d(TAG, "[showProfileImageDialog] mJavaScriptCallback : " + mJavaScriptCallback);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProfilePage.this, android.R.layout.select_dialog_item);
		adapter.add(SelvasString.getString(SelvasString.se_str_CAMERA)); // take a photo
		adapter.add(SelvasString.getString(SelvasString.se_str_GALLERY)); // select photo from gallery
		// The delete item appears only for a non-empty imageUrl; a null imageUrl also shows it
		// because "".equals(null) is false.
		if (!"".equals(imageUrl)) {
			adapter.add(SelvasString.getString(SelvasString.se_str_DELETE)); // remove photo
		}
		adapter.add(SelvasString.getString(SelvasString.se_str_CANCEL)); // cancel
		// The item count decides what index 2 means, since the list is three or four items long.
		final int count = adapter.getCount();
		builder.setAdapter(adapter, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					// The camera writes its full image to a fixed "temp" file in the profile cache
					// folder, which REQUEST_PROFILE_CAPTURE reads back.
					String path = HubExternalPath.getProfileImageCachePath(ProfilePage.this);
					path = path + "/temp";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, REQUEST_PROFILE_CAPTURE);

					break;
				case 1:
					// Profile images go through a plain pick and a later square crop; article
					// images use GET_CONTENT with crop extras writing straight to the temp file
					// from getTempFile.
					if(mIsProfile) {
						intent = new Intent(Intent.ACTION_PICK);
						intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
						startActivityForResult(intent, PICK_FROM_ALBUM);
					}
					else {
						intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						intent.putExtra("crop", "true");
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
						intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
						startActivityForResult(intent, RESIZING_TEMP_IMAGE);
					}
					break;
				case 2:
					// With an image URL the list is camera, gallery, delete, cancel (count 4), so
					// index 2 deletes; without one it is camera, gallery, cancel (count 3), so
					// index 2 is cancel.
					if (count > 3) {
						removePhotoFile();
					}
					else {
						// 취소
						sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
						dialog.dismiss();
					}
					break;
				case 3:
					// 취소
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
					dialog.dismiss();
					break;
				}
			}
		});
		builder.setCancelable(true);
		// Dismissing the list sends the same failure result as the cancel item.
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 취소
				sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
			}
		});
		builder.show();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	private void showAccountInfoDialog(boolean isShowRevertMenu, final String callback) {
		SelvasLog.d(TAG, "[showAccountInfoDialog] mAccountEditCallback : " + callback);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProfilePage.this, android.R.layout.select_dialog_item);

		adapter.add(SelvasString.getString(SelvasString.se_str_RESEND_AUTH_EMAIL));
		if (isShowRevertMenu) {
			adapter.add(SelvasString.getString(SelvasString.se_str_CANCEL_CHANGE_ACCOUNT)); // Revert to previous account
		}
		adapter.add(SelvasString.getString(SelvasString.se_str_CANCEL)); // 취소

		builder.setAdapter(adapter, new OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Index 0 asks for confirmation first and reports
				// {"index":0,"positive":true|false}, with cancel counting as false.
				if (which == 0) {
					AlertDialog.Builder builderForInnerclass = new AlertDialog.Builder(ProfilePage.this, android.R.style.Theme_DeviceDefault_Dialog);
					builderForInnerclass.setTitle(SelvasString.getString(SelvasString.se_str_RESEND_AUTH_EMAIL))
							.setMessage(SelvasString.getString(SelvasString.se_str_RESEND_AUTH_EMAIL_MSG))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									JSONObject resultObject = new JSONObject();
									JSONObject ret = new JSONObject();
									try {
										resultObject.put("index", 0);
										resultObject.put("positive", true);
										ret.put("result", resultObject);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if(mBridge != null) {
										if (callback != null && !"undefined".equals(callback)) {
											mBridge.onJavaScriptResult(callback, "dialog", ret);
										}
									}
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									JSONObject resultObject = new JSONObject();
									JSONObject ret = new JSONObject();
									try {
										resultObject.put("index", 0);
										resultObject.put("positive", false);
										ret.put("result", resultObject);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if(mBridge != null) {
										if (callback != null && !"undefined".equals(callback)) {
											mBridge.onJavaScriptResult(callback, "dialog", ret);
										}
									}
								}
							})
							.setCancelable(true)
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									JSONObject resultObject = new JSONObject();
									JSONObject ret = new JSONObject();
									try {
										resultObject.put("index", 0);
										resultObject.put("positive", false);
										ret.put("result", resultObject);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if(mBridge != null) {
										if (callback != null && !"undefined".equals(callback)) {
											mBridge.onJavaScriptResult(callback, "dialog", ret);
										}
									}
								}
							})
							.create()
							.show();
				}
				else {
					// Any other item, including cancel, is reported only by its index, so the page
					// maps indices to items itself.
					JSONObject resultObject = new JSONObject();
					JSONObject ret = new JSONObject();
					try {
						resultObject.put("index", which);
						ret.put("result", resultObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(mBridge != null) {
						if (callback != null && !"undefined".equals(callback)) {
							mBridge.onJavaScriptResult(callback, "dialog", ret);
						}
					}
				}
			}
		});
		builder.setCancelable(true);
		// Dismissing the list reports index 2.
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				JSONObject resultObject = new JSONObject();
				JSONObject ret = new JSONObject();
				try {
					resultObject.put("index", 2);
					ret.put("result", resultObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(mBridge != null) {
					if (callback != null && !"undefined".equals(callback)) {
						mBridge.onJavaScriptResult(callback, "dialog", ret);
					}
				}
			}
		});
		builder.show();
	}

	// Sends a result to the pending JavaScript callback; 200 carries a server response to parse.
	private void sendResultToScript(int error, String resultJson) {
		// Any code other than HTTP 200 is sent as {"error":code,"result":resultJson}; a 200 means
		// resultJson is a server body whose own "error" field decides the outcome.
		JSONObject ret = new JSONObject();

		if (error != HttpURLConnection.HTTP_OK) {
			try {
				ret.put("error", error);
				ret.put("result", resultJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SelvasLog.d(TAG, "ret : " + ret);
			if(mBridge != null) {
				if (mJavaScriptCallback != null && !"undefined".equals(mJavaScriptCallback)) {
					mBridge.onJavaScriptResult(mJavaScriptCallback, "dialog", ret);
				}
			}
			// JAVASCRIPT_RESPONSE_SUCCESS is an interim progress notice, so the callback is kept
			// for the final answer; any other code ends the flow and clears it.
			if(error != JAVASCRIPT_RESPONSE_SUCCESS) {
				mJavaScriptCallback = null;
			}
		}
		else {
			try {
				// Example: a body whose "error" equals RESULT_CODE_SUCCESS and whose result holds
				// profile_image sends {"error":err,"result":url}; any other err sends it with an
				// empty result.
				JSONObject resultJsonObject = new JSONObject(resultJson);
				int err = resultJsonObject.optInt("error");
				if (SelvasError.RESULT_CODE_SUCCESS == err) {
					JSONObject jsonResult = resultJsonObject.optJSONObject("result");

					String url = jsonResult.optString("profile_image");
					ret = new JSONObject();
					ret.put("error", err); // add error param.
					ret.put("result", url);
					if(mBridge != null) {
						if (mJavaScriptCallback != null && !"undefined".equals(mJavaScriptCallback)) {
							mBridge.onJavaScriptResult(mJavaScriptCallback, "dialog", ret);
						}
					}
					mJavaScriptCallback = null;
				}
				else {
					ret = new JSONObject();
					try {
						ret.put("error", err);
						ret.put("result", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(mBridge != null) {
						if (mJavaScriptCallback != null && !"undefined".equals(mJavaScriptCallback)) {
							mBridge.onJavaScriptResult(mJavaScriptCallback, "dialog", ret);
						}
					}
					mJavaScriptCallback = null;
				}
			} catch (JSONException e) {
				ret = new JSONObject();
				try {
					ret.put("error", error);
					ret.put("result", "");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if(mBridge != null) {
					if (mJavaScriptCallback != null && !"undefined".equals(mJavaScriptCallback)) {
						mBridge.onJavaScriptResult(mJavaScriptCallback, "dialog", ret);
					}
				}
				mJavaScriptCallback = null;
				e.printStackTrace();
			}
		}
	}

	// create method remove photo file.
	private void removePhotoFile() {
		// Tells the page the removal has started, then posts the remove request; the server
		// response goes to sendResultToScript, which then clears the callback.
		JSONObject config = new JSONObject();
		JSONObject reqHeaderObject = new JSONObject();

		try {
			reqHeaderObject.put("x-profile", "v1n");
			config.put("object", Constants.ApiURL.PROFILE_PIC_REMOVE_URL);
			config.put("method", "POST");
			config.put("header", reqHeaderObject);
			
			// Sent before the request, so the page sees progress while the callback stays pending
			// for the response.
			sendResultToScript(JAVASCRIPT_RESPONSE_SUCCESS, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestHandler.getInstance().request(config, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int resultCode,
					String jsonString) {
				sendResultToScript(resultCode, jsonString);
			}
		});
	}

	/**
	 * Returns null when external storage is not mounted or the file cannot be created; an existing
	 * file is reused, because createNewFile returning false is not treated as failure.
	 */
	private File getTempFile() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return null;
		}

		// The chosen path is kept in TEMP_PHOTO_FILE so RESIZING_TEMP_IMAGE can decode the same
		// file the crop wrote.
		TEMP_PHOTO_FILE = HubExternalPath.getProfileImagePath(this, mIsProfile);
		File f = new File(TEMP_PHOTO_FILE);
		try {
			f.createNewFile(); // 외부공간에 새로운 파일 생성하기
		} catch (IOException e) {
			return null;
		}

		return f;
	}

	/**
	 * For profile images starts a 1:1 crop that returns a bitmap in the result extras; for article
	 * images starts a cropping picker that writes a JPEG to the temp file.
	 */
	private void resizeProfileImage(Uri data) {
		if (mIsProfile) {
			// Crop output is 180 by 180 pixels, small enough to come back inline through
			// "return-data".
			final int size = 180;
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data, "image/*");
			// setup max size
			intent.putExtra("outputX", size); // resize
			intent.putExtra("outputY", size); // resize
			// setup aspect rate
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, RESIZING_IMAGE);
		}
		else {
			Intent intent = new Intent("android.intent.action.GET_CONTENT", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, RESIZING_TEMP_IMAGE);
		}
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, keeps Base64 of the bytes for
	 * article images, then writes them to the path; returns false for a null path or bitmap or on
	 * any exception.
	 */
	public boolean saveBitmap(String saveImagePath, Bitmap bitmap) throws IOException {
		if (saveImagePath == null) {
			return false;
		}
		if (bitmap == null) {
			return false;
		}
		// The logged size assumes 4 bytes per pixel, so a 180 by 180 crop logs 129600.
		SelvasLog.e(TAG, "saveBitmap() path " + saveImagePath + " bitmap size " + bitmap.getWidth() * bitmap.getHeight() * 4);
		boolean isSuccessCompress = false;
		OutputStream out = null;
		ByteArrayOutputStream output = null;
		try {
			File file = new File(saveImagePath);
			file.createNewFile();
			out = new FileOutputStream(file);
			output = new ByteArrayOutputStream();
			isSuccessCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			byte [] buffer = output.toByteArray();
			// mBase64String is refreshed only for article images; for profile images it keeps its
			// previous value.
			if (!mIsProfile) {
				mBase64String = Base64.encodeToString(buffer, Base64.DEFAULT);
			}
			output.writeTo(out);
		} catch(Exception e) {
			if (out != null) {
				out.close();
			}
			isSuccessCompress = false;
			SelvasLog.e(TAG, e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					SelvasLog.e(TAG, e.getMessage());
				}
			}
		}
		return isSuccessCompress;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (InternalContext.getInstance().getApplicationContext() == null) {
			InternalContext.getInstance().setApplicationContext(this);
		}
		SelvasSessionHandler.getInstance().startSession();
	}

	@Override
	protected void onStop() {
		SelvasSessionHandler.getInstance().stopSession(false);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SelvasLog.i(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		mSelvas.onActivityResult(requestCode, resultCode, data);

		String path = null;
		
		// A result other than RESULT_OK for any request code, including ones only mSelvas handles,
		// sends a failure to the pending callback and stops.
		if (resultCode != Activity.RESULT_OK) {
			sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
			return;
		}
		
		switch(requestCode)
		{
			// The camera output is inserted into the media store to obtain a content URI for the
			// crop step, then the temp file is deleted.
			case REQUEST_PROFILE_CAPTURE :
			{
				Uri profileUri;
				path = HubExternalPath.getProfileImageCachePath(this);
				path = path + "/temp";
				File imageFile = new File(path);
				try {
					profileUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), null, null));
					if (!imageFile.delete()) {
						SelvasLog.i(TAG, "Failed to delete profile image:" + imageFile);
					}
					if (profileUri != null) {
						SelvasLog.i(TAG, "REQUEST_PROFILE_CAPTURE URI:" + profileUri.toString());
						resizeProfileImage(profileUri);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
				} catch (Exception e) {
					e.printStackTrace();
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
				}
				break;
			}
			// The picked image URI goes on to the crop step chosen by mIsProfile.
			case PICK_FROM_ALBUM :
			{
				if(data == null) {
					SelvasLog.e(TAG, "onActivityResult Intent is null.");
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
					return;
				}

				resizeProfileImage(data.getData());
				break;
			}
			// The crop result carries the bitmap in the "data" extra; it is saved to the profile
			// image path and uploaded, and the bitmap is recycled in the finally block.
			case RESIZING_IMAGE :
			{
				SelvasLog.d(TAG, "RESIZING_IMAGE");

				if(data == null) {
					SelvasLog.e(TAG, "onActivityResult Intent is null.");
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
					return;
				}

				Bitmap bitmap = null;
				try {
					Bundle extras = data.getExtras();
					bitmap = extras.getParcelable("data");
					path = HubExternalPath.getProfileImagePath(this, mIsProfile);

					if (!saveBitmap(path, bitmap)) {
						sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
						break;
					}
					uploadPhotoFile(path);
					break;
				} catch (IOException ex) {
					SelvasLog.e(TAG, ex.getMessage());
					break;
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
						System.gc();
						System.gc();
					}
				}
			}
			// The input activity's value and box id are returned as JSON with the interim success
			// code, so the callback is not cleared here.
			case REQUEST_HUB_INPUT_PAGE :
			{
				if(data == null) {
					SelvasLog.e(TAG, "onActivityResult Intent is null.");
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
					return;
				}

				try {
					JSONObject returnObject = new JSONObject();
					returnObject.put("input_value", data.getStringExtra("input_value"));
					returnObject.put("request_input_box_id", data.getStringExtra("request_input_box_id"));

					SelvasLog.i(TAG, "REQUEST_HUB_INPUT_PAGE RESULT_OK data : " + returnObject.toString());
					sendResultToScript(JAVASCRIPT_RESPONSE_SUCCESS, returnObject.toString());
					
				} catch (JSONException e) {
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
				}
				break;
			}
			// add case for upload article image method.
			case RESIZING_TEMP_IMAGE :
			{
				// The cropping picker has already written TEMP_PHOTO_FILE; the file is decoded and
				// re-saved so saveBitmap fills mBase64String before the result is sent to the
				// page.
				SelvasLog.d(TAG, "RESIZING_TEMP_IMAGE");

				if(data == null) {
					SelvasLog.e(TAG, "onActivityResult Intent is null.");
					sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
					return;
				}

				Bitmap bitmap = null;
				try {
					if("".equals(TEMP_PHOTO_FILE) || TEMP_PHOTO_FILE == null) {
						SelvasLog.d(TAG, "read picture failed");
					}
					
					SelvasLog.i(TAG, "onActivityResult RESIZING_TEMP_IMAGE path:" + TEMP_PHOTO_FILE);
					bitmap = BitmapFactory.decodeFile(TEMP_PHOTO_FILE);

					if (!saveBitmap(TEMP_PHOTO_FILE, bitmap)) {
						sendResultToScript(JAVASCRIPT_RESPONSE_FAIL, "");
						break;
					}
					uploadArticleImage(TEMP_PHOTO_FILE);
					
					
					break;
				} catch (IOException ex) {
					SelvasLog.e(TAG, ex.getMessage());
					break;
				} finally {
					if (bitmap != null) {
						bitmap.recycle();
						System.gc();
						System.gc();
					}
				}
				
			}
		}
	}
	
	/**
	 * Returns {"error":RESULT_CODE_SUCCESS,"result":{"filePath","base64encodedData"}} straight to
	 * the pending callback; no upload request is made here.
	 */
	private void uploadArticleImage(String filePath) {
		SelvasLog.d(TAG, "[uploadArticleImage] filePath : " + filePath);
		SelvasLog.d(TAG, "[uploadArticleImage] mBase64String : " + mBase64String);
		
		JSONObject paramObject = new JSONObject();
		JSONObject retObject = new JSONObject();
		
		try {
			paramObject.put("filePath", filePath);
			paramObject.put("base64encodedData", mBase64String);
			retObject.put("error", SelvasError.RESULT_CODE_SUCCESS);
			retObject.put("result", paramObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SelvasLog.d(TAG, "mJavaScriptCallback : " + mJavaScriptCallback);
		
		// Unlike sendResultToScript, this leaves mJavaScriptCallback set after answering.
		if(mBridge != null) {
			if (mJavaScriptCallback != null && !"undefined".equals(mJavaScriptCallback)) {
				mBridge.onJavaScriptResult(mJavaScriptCallback, "dialog", retObject);
			}
		}
	}

	//upload profile image.
	private void uploadPhotoFile(String filePath) {
		// Sends the interim success notice, then posts the file as a content request to the upload
		// URL; the server response reaches sendResultToScript, which ends the flow.
		if(filePath == null) {
			SelvasLog.e(TAG, "In uploadFile, filePath is invalid!");
			return;
		}
		
		JSONObject config = new JSONObject();
		JSONObject reqHeaderObject = new JSONObject();

		try {
			reqHeaderObject.put("x-profile", "v1n");
			config.put("object", Constants.ApiURL.PROFILE_PIC_UPLOAD_URL);
			config.put("method", "POST");
			config.put("header", reqHeaderObject);
			config.put("filePath", filePath);

			SelvasLog.d(TAG, "progress script call");
			sendResultToScript(JAVASCRIPT_RESPONSE_SUCCESS, "");
		} catch (JSONException e) {
		}

		RequestHandler.getInstance().contentRequest(true, config, new ResponseListener() {
			@Override
			public void onResponse(String elapsedTime, String requestId, int resultCode, String jsonString) {
				sendResultToScript(resultCode, jsonString);
			}
		});
	}

	/**
	 * Bridge calls can arrive off the UI thread, so the load is posted with runOnUiThread.
	 */
	@Override
	public void loadUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProfilePageWebView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Throws ActivityNotFoundException when no activity handles the URL; shouldOverrideUrlLoading
	 * catches it.
	 */
	@Override
	public void loadUrlWithBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * All five keys are required; a missing one throws before the input page starts and the
	 * pending callback is cleared.
	 */
	@Override
	public void showInputUI(final JSONObject argument, final String callback) {
		try {
			String title_text = argument.getString("title_text");
			String placeholder = argument.getString("input_placeholder_text");
			String inputType = argument.getString("input_type");
			String inputValue = argument.getString("input_value");
			String requestInputBoxId = argument.getString("request_input_box_id");
			mJavaScriptCallback = callback;
			
			Intent intent = new Intent(this,HubInputPage.class);
			intent.putExtra("title_text", title_text);
			intent.putExtra("input_placeholder_text", placeholder);
			intent.putExtra("input_type", inputType);
			intent.putExtra("input_value", inputValue);
			intent.putExtra("request_input_box_id", requestInputBoxId);
			startActivityForResult(intent, REQUEST_HUB_INPUT_PAGE);
		} catch (JSONException e) {
			mJavaScriptCallback = null;
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only type "show" with cancelable true makes the spinner visible; "show" with cancelable
	 * false does nothing, and any other type hides it.
	 */
	@Override
	public void showProgress(final JSONObject argument, final String callback) {
		try {
			String type = argument.getString("type");
			SelvasLog.d(TAG, "showProgress() type:" + type);
			if (type.compareTo("show") == 0) {
				boolean isCancelable = argument.getBoolean("cancelable");
				SelvasLog.d(TAG, "showProgress() show progress cancelable:" +isCancelable);
				if (isCancelable) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressCircle.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressCircle.setVisibility(View.INVISIBLE);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted to the UI thread because dialogs must be built there; an unknown type is ignored, and
	 * a missing key only logs, leaving the callback unanswered.
	 */
	@Override
	public void showDialog(final JSONObject argument, final String callback) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String type = null;
				try {
					type = argument.getString("type");
					if ("yesNo".equals(type)) {
						String param = null;
						if (argument.has("param")) {
							param = argument.getString("param");
						}
						showYesNoDialog(argument.getString("message"), callback, param);
					} else if ("ok".equals(type)) {
						showOkDialog(argument.getString("message"), callback);
					} else if ("profileImageSelect".equals(type)) {
						// mIsProfile is set before the chooser opens because the gallery intent,
						// crop settings, save path and Base64 step all read it.
						mIsProfile = true;
						showProfileImageDialog(argument.getString("imageUrl"), callback);
					} else if ("account".equals(type)) {
						showAccountInfoDialog(argument.getBoolean("is_show_revert_menu"), callback);
					}
					// add show dialog for article image upload method.
					else if ("articleImageSelect".equals(type)) {
						mIsProfile = false;
						showProfileImageDialog("", callback);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posted to the UI thread so the bridge can call it from any thread.
	 */
	@SuppressLint("ShowToast")
	@Override
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ProfilePage.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * On a non-article page, closing reports a cancel to the registered listener through onError
	 * with HTTP 200, code SE_CANCELE_REQUEST and {"result":10}, then finishes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void close() {
		if (!isArticlePage) {
			SelvasResponseListener listener = SelvasWebUI.getInstance().getSelvasResponseListener();
			if (listener != null) {
				JSONObject dummyObject = new JSONObject();
				try {
					dummyObject.put("result", 10);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_CANCELE_REQUEST, dummyObject);
			}
			finish();
			return;
		}

		// 중복으로 close되는 경우가 있어 종료가 되었는지 판단한다.
		if (isClosingPage) {
			return;
		}
		isClosingPage = true;
		
		Rect rect = new Rect();
		Window window = getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		TranslateAnimation translateAnimation = new TranslateAnimation(0, rect.right, 0, 0);
		translateAnimation.setDuration(800);
		mProfilePageWebView.setAnimation(translateAnimation);
		
		translateAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
		    	finish();
			}
		});
		
	}

	/**
	 * Routes the page's final API result to the registered listener: an "error" equal to
	 * RESULT_CODE_SUCCESS goes to onSuccess, anything else to onError, both with HTTP 200.
	 */
	@Override
	public void webApiReturn(final JSONObject jsonObject) {
		SelvasResponseListener listener = SelvasWebUI.getInstance().getSelvasResponseListener();
		int error = jsonObject.optInt("error");
		// optString turns a nested result object into its JSON text, so the listener always
		// receives the result as a string under "result".
		String jsonResult = jsonObject.optString("result");

		JSONObject ret = new JSONObject();
		try {
			ret.put("result", jsonResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (error == SelvasError.RESULT_CODE_SUCCESS) {
			listener.onSuccess(HttpURLConnection.HTTP_OK, error, ret);
		} else {
			listener.onError(HttpURLConnection.HTTP_OK, error, ret);
		}
	}

	/**
	 * optString gives an empty string for a missing key, so an absent token is stored as "".
	 */
	@Override
	public void updateToken(final JSONObject jsonObject) {
		String accessToken = jsonObject.optString("access_token");
		String refreshToken = jsonObject.optString("refresh_token");
		SelvasUserInfoClass.getInstance().setAccessToken(accessToken);
		SelvasUserInfoClass.getInstance().setRefreshToken(refreshToken);
	}

	@Override
	@JavascriptInterface
	public void saveCreation(JSONObject argument) {
		String userId;
		boolean isCreation;
		try {
			isCreation = argument.getBoolean("creation");
			userId = argument.getString("user_id");
			SelvasLog.d(TAG, "[LogUtil] creation : " + isCreation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the parsed start parameter, or null when none was given or it failed to parse.
	 */
	@Override
	@JavascriptInterface
	public JSONObject getStartParam() {
		return mStartParam;
	}
	



	@Override
	@JavascriptInterface
	public void deleteFiles(JSONObject argument) {
		JSONArray fileList = argument.optJSONArray("fileList");
		for(int i = 0; i<fileList.length(); i++) {
			try {
				File deleteFile = new File(fileList.getString(i));
				SelvasLog.i("log", "delete File name:" + fileList.getString(i));
				SelvasLog.i("log", "file delete result:" + deleteFile.delete());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	@JavascriptInterface
	public void googleLogin(final String result) {
		SelvasLog.d(TAG, "GooglePlayGameBeginUserInitiatedSignIn");
	}

	/**
	 * Returns {"result":{"isLogin":"login"|"logout","nick_name":guestNick}} from the current
	 * sign-in state and the stored guest nickname.
	 */
	@Override
	@JavascriptInterface
	public JSONObject guestProfileInit(final String text) {
		JSONObject result = new JSONObject();
		JSONObject newOKobj = new JSONObject();
		boolean isSignIn = mSelvas.GooglePlayGameIsSignedIn();

		try {
			if (isSignIn) {
				result.put("isLogin", "login");
			} else {
				result.put("isLogin", "logout");
			}
		} catch (JSONException e) {
		}
		
		try {
			result.put("nick_name", mSelvas.getSharedUtil().getGuestNick());
			newOKobj.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newOKobj;
	}

	/**
	 * A missing nick_name stores an empty nickname, because optString returns "".
	 */
	@Override
	@JavascriptInterface
	public void changeNick(JSONObject argument, final String callback) {
		String nick = argument.optString("nick_name");
		SelvasUserInfoClass.getInstance().setUserNick(nick);
	}

	@Override
	@JavascriptInterface
	public void onFederateComplete() {
		mSelvas.onFederateComplete(new SelvasResponseListener() {
			@Override
			public void onSuccess(int httpResult, int resultCode, JSONObject response) {
			}
			@Override
			public void onError(int httpResult, int resultCode, JSONObject response) {
			}
		});
	}

	/**
	 * Reports {"result":{"federate":"success"}} to the registered listener and closes the page;
	 * finish runs only when building that object succeeds.
	 */
	@Override
	@JavascriptInterface
	public void onFederateClose() {
		SelvasResponseListener listener = SelvasWebUI.getInstance().getSelvasResponseListener();
		try {
			JSONObject newOKobj = new JSONObject();
			JSONObject ret = new JSONObject();
			ret.put("federate", "success");
			newOKobj.put("result", ret);
			listener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, newOKobj);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void setStartOnUnity(boolean b) {
	}

	public interface ProfilePageSignUpListener {
		void onSuccess();
		void onClose();
	}

}
