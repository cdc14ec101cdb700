/*
 * Routes UI requests to a single page activity. Each show method, once its input is accepted,
 * stores a page key and a wrapped response listener in this shared singleton. It then launches
 * ProfilePage in a new task, or SelvasPickerHelper for image uploads. Every show call overwrites
 * the page key and listener, and the package-private getters expose them to code in the same
 * package. Launch parameters, where needed, travel as a JSON string extra. All show methods except
 * showAgreePage report an unknown error to the caller instead of launching when no application
 * context is available.
 */
package com.evraren.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evraren.api.Selvas;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.account.AccountV2;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasWebUI {

    private  static SelvasWebUI sInstance = null;

    /**
     * Creates the instance on first call and returns that same instance afterwards. The private
     * constructor keeps other code from making more, so every caller shares one page key and one
     * listener.
     */
    public static SelvasWebUI getInstance () {
        if (sInstance == null)
            sInstance = new SelvasWebUI();

        return sInstance;
    }

    /**
     * Value written as articleType for the article list and article content pages; the clan
     * article page writes 1 instead.
     */
    private final int GENERAL_ARTICLE = 0;
    private String TAG = "SelvasWebUI";
    /**
     * Key of the page most recently requested. It stays null until the first show call, and this
     * class never clears it.
     */
    private String mPage = null;
    /**
     * Wrapper listener from the most recent show call. A later call replaces it, so only the
     * latest caller is reachable through getSelvasResponseListener.
     */
    private SelvasResponseListener mSelvasResponseListener = null;

    private SelvasWebUI() {
    }

    String getPage() {
        return mPage;
    }

    private void setPage(String page) {
        mPage = page;
    }

    Selvas.SelvasResponseListener getSelvasResponseListener() {
        return mSelvasResponseListener;
    }

    private void setSelvasResponseListener(Selvas.SelvasResponseListener listener) {
        mSelvasResponseListener = listener;
    }

    /**
     * Launches from the given activity rather than the stored application context, so this method
     * has no null-context fallback. On success the flag asking for the agree page is turned off
     * before the caller is notified, so a listener that reads the flag already sees false.
     */
    public void showAgreePage(final Activity activity, final Selvas.SelvasResponseListener listener) {
        SelvasLog.i(TAG, "[showAgreePage]");
        // Page and listener are set before startActivity, so they are already in place by the time
        // the activity is started.
        setPage("agree");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                SharedUtil.getInstance().putIsShowAgreePage(false);
                if (listener != null) listener.onSuccess(httpResult, code, result);
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                // error code 906 is swallowed and not forwarded to the caller
                if (code == SelvasError.SE_CANCELE_REQUEST) return;
                if (listener != null) listener.onError(httpResult, code, error);
            }
        });

        // FLAG_ACTIVITY_NEW_TASK starts the page in its own task. Android requires this flag for
        // the application-context launches below, because those contexts are not activities.
        Intent intent = new Intent(activity, ProfilePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens a single article. For example, category 3 and content 42 give the start parameter
     * {"articleType":0,"category_id":3,"article_id":42,"native_call":true}. The wrapper only
     * forwards callbacks to articleListener and skips it when it is null.
     */
    public void showArticleContentPage(final int articleCategory, final int articleContent, final Selvas.SelvasResponseListener articleListener) {
        SelvasLog.i(TAG, "[showArticleContentPage] articleCategory:"+articleCategory+", articleContent:"+articleContent);
        setPage("article_content_view");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if( articleListener !=null){
                    articleListener.onSuccess(httpResult, code, result);
                }
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(articleListener!=null){
                    articleListener.onError(httpResult, code, error);
                }
            }
        });
        // The context comes from InternalContext rather than from a caller activity, so this page
        // can open without an activity reference.
        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        // Page and listener were already replaced above, so they stay set even though no activity
        // starts. The caller learns of the failure through showPageReturnError.
        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(articleListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        JSONObject articleInfo = new JSONObject();
        // With literal keys and int or boolean values these puts do not throw; the catch only
        // prints the trace, and the launch goes ahead regardless.
        try {
            articleInfo.put("articleType",GENERAL_ARTICLE);
            articleInfo.put("category_id",articleCategory);
            articleInfo.put("article_id",articleContent);
            articleInfo.put("native_call",true);
        } catch (JSONException e){
            e.printStackTrace();
        }

        // Parameters are passed as a JSON string because a JSONObject cannot be put into an Intent
        // extra directly. Both boolean extras are set true for article pages, while showWebURLPage
        // sets only extra_is_plugin_page.
        intent.putExtra("extra_start_param", articleInfo.toString());
        intent.putExtra("extra_is_article_page",true);
        intent.putExtra("extra_is_plugin_page",true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Opens the article list at the tab given by articleCategory; for example, 2 gives
     * {"articleType":0,"tabIndex":2}. The launch time is saved first, ahead of the context check,
     * so it is recorded even when no page opens.
     */
    public void showArticlePage(final int articleCategory, final Selvas.SelvasResponseListener articleListener) {
        SelvasLog.i(TAG, "[showArticlePage] articleCategory:"+articleCategory);
        SharedUtil.getInstance().putShowArticleTime(System.currentTimeMillis());
        setPage("article_list");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if(articleListener !=null){
                    articleListener.onSuccess(httpResult, code, result);
                }
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(articleListener!=null){
                    articleListener.onError(httpResult, code, error);
                }
            }
        });
        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(articleListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        JSONObject articleInfo = new JSONObject();
        try {
            articleInfo.put("articleType",GENERAL_ARTICLE);
            articleInfo.put("tabIndex",articleCategory);
        } catch (JSONException e){
            e.printStackTrace();
        }

        intent.putExtra("extra_start_param", articleInfo.toString());
        intent.putExtra("extra_is_article_page",true);
        intent.putExtra("extra_is_plugin_page",true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Opens a clan's article list under the same article_list page key as showArticlePage; only
     * the start parameter differs. It uses articleType 1 plus the clan id. A null clanId makes
     * org.json drop the clanID key, leaving {"articleType":1}.
     */
    public void showClanArticlePage(final String clanId, final Selvas.SelvasResponseListener articleListener) {
        SelvasLog.i(TAG,"[showClanArticlePage] clanId : " + clanId);
        // Like showArticlePage, the time is stored before the context check, under a separate
        // clan-specific key.
        SharedUtil.getInstance().putShowClanArticleTime(System.currentTimeMillis());
        setPage("article_list");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if( articleListener !=null){
                    articleListener.onSuccess(httpResult, code, result);
                }
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(articleListener!=null){
                    articleListener.onError(httpResult, code, error);
                }
            }
        });
        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(articleListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        JSONObject articleInfo = new JSONObject();
        try {
            articleInfo.put("articleType",1);
            articleInfo.put("clanID",clanId);
        } catch (JSONException e){
            e.printStackTrace();
        }

        intent.putExtra("extra_start_param", articleInfo.toString());
        intent.putExtra("extra_is_article_page",true);
        intent.putExtra("extra_is_plugin_page",true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    public void showWebURLPage(final String webURLTarget, final Selvas.SelvasResponseListener webURLListener) {
        // A null URL is rejected before any state changes, so the previous page and listener stay
        // in place. The caller gets SE_PARAMETER_INVALID with HTTP 200 and the invalid-parameter
        // text under "result".
        if(webURLTarget == null){
            JSONObject result = new JSONObject();
            try {
                result.put("result",SelvasString.getString(SelvasString.se_str_INVALID_PARAMETER));
            } catch (JSONException e){
                e.printStackTrace();
            }
            if(webURLListener != null){
                webURLListener.onError(HttpURLConnection.HTTP_OK,SelvasError.SE_PARAMETER_INVALID,result);
            }
            return;
        }

        SelvasLog.i(TAG,"[showWebURLPage] url:"+webURLTarget);
        setPage("web_url_page");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if( webURLListener !=null){
                    webURLListener.onSuccess(httpResult, code, result);
                }
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(webURLListener!=null){
                    webURLListener.onError(httpResult, code, error);
                }
            }
        });
        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start weburl Activity.");
            showPageReturnError(webURLListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        JSONObject urlInfo = new JSONObject();
        try {
            urlInfo.put("url",webURLTarget);
        } catch (JSONException e){
            e.printStackTrace();
        }

        // Unlike the article pages, extra_is_article_page is not set here, only the URL parameter
        // and the plugin flag.
        intent.putExtra("extra_start_param", urlInfo.toString());
        intent.putExtra("extra_is_plugin_page",true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Captures the user id before the page opens, so the success callback can report the id from
     * both before and after the page.
     */
    public void showLoginGuide(final Selvas.SelvasResponseListener loginGuideListener) {
        SelvasLog.i(TAG, "[showLoginGuide]");
        setPage("login_guide");
        final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if(loginGuideListener != null){
                    JSONObject results = new JSONObject();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("newUserId",SelvasUserInfoClass.getInstance().getUserId());
                        json.put("oldUserId",oldUserId);
                        results.put("result", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    loginGuideListener.onSuccess(httpResult,code,results);
                }

            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(loginGuideListener != null){
                    loginGuideListener.onError(httpResult,code,error);
                }
            }
        });

        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(loginGuideListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Same flow as showLoginGuide under the login_set_account page key. On success the caller
     * again gets the user ids from before and after the page in place of the page's own result.
     */
    public void showAccountSetting(final Selvas.SelvasResponseListener setAccountListener) {
        SelvasLog.i(TAG, "[showAccountSetting] call.");
        setPage("login_set_account");
        final String oldUserId = SelvasUserInfoClass.getInstance().getUserId();
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if(setAccountListener != null){
                    JSONObject results = new JSONObject();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("newUserId",SelvasUserInfoClass.getInstance().getUserId());
                        json.put("oldUserId",oldUserId);
                        results.put("result", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setAccountListener.onSuccess(httpResult,code,results);
                }

            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(setAccountListener != null){
                    setAccountListener.onError(httpResult,code,error);
                }
            }
        });

        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(setAccountListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);

    }

    /**
     * Plain profile page: the wrapper forwards both callbacks to profileListener unchanged, and no
     * start parameters are sent.
     */
    public void showProfilePage(final Selvas.SelvasResponseListener profileListener) {
        SelvasLog.i(TAG, "[showProfilePage] call.");
        setPage("profile");
        setSelvasResponseListener(new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                if( profileListener !=null){
                    profileListener.onSuccess(httpResult, code, result);
                }
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                if(profileListener!=null){
                    profileListener.onError(httpResult, code, error);
                }
            }
        });

        Context applicationContext = InternalContext.getInstance().getApplicationContext();

        if(applicationContext == null){
            SelvasLog.e(TAG,"application Context is null. Can not start Profile Activity.");
            showPageReturnError(profileListener);
            return;
        }

        Intent intent = new Intent(applicationContext, ProfilePage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    /**
     * Shared fallback when the application context is missing; a null listener means nothing is
     * reported. The error is sent with HTTP 200 and SelvasError.UNKNOWN, so callers must tell
     * failure by the code, not by the HTTP status.
     */
    private void showPageReturnError(Selvas.SelvasResponseListener listener){
        if (listener == null) {
            return;
        }
        try {
            JSONObject resultJson = new JSONObject();
            resultJson.put("result",SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
            listener.onError(HttpURLConnection.HTTP_OK,SelvasError.UNKNOWN,resultJson);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Only one picker flow may be pending at a time. If a picker listener is still registered, the
     * call returns without launching anything and without notifying the new listener.
     */
    public void uploadProfileImageFromPicker(final SelvasPickerListener listener) {
        if (SelvasPickerHelper.getSelvasPickerListener() != null) {
            return;
        }

        SelvasPickerHelper.setSelvasPickerListener(listener);

        // The picker activity only starts after the local user lookup succeeds, so it can be
        // opened with the current profile image URL. On error nothing is launched, the listener
        // registered above is cleared and gets the error code.
        AccountV2.getInstance().localUser(false, new SelvasResponseListener() {
            @Override
            public void onSuccess(int httpResult, int code, JSONObject result) {
                // optString yields an empty string when profile_image is absent, so the picker
                // still opens, with an empty image_url_param.
                String url = result.optJSONObject("result").optString("profile_image");
                Context applicationContext = InternalContext.getInstance().getApplicationContext();
                Intent intent = new Intent(applicationContext, SelvasPickerHelper.class);
                intent.putExtra("image_url_param", url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(intent);
            }

            @Override
            public void onError(int httpResult, int code, JSONObject error) {
                // Clearing the listener lets a later call start a new picker. The caller gets the
                // error code and a null second argument.
                SelvasPickerHelper.setSelvasPickerListener(null);
                if (listener != null) listener.onUpload(code, null);
            }
        });
    }
}
