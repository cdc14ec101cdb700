/*
 * Robolectric tests that drive the SDK's web pages and dialogs from the Unity side and check what
 * comes back. Each test starts from the host activity built in setUp and usually logs in first. It
 * then calls an EvraRenBridge entry point and uses Robolectric shadows to reach into the activity
 * or dialog the SDK opened. From there it calls the page's JavaScript bridge object directly, as
 * the page's script would, and waits for the answer the SDK sends back to Unity. openStartedPage
 * and pageRequest hold the shared steps of catching the started page and making a bridge request.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.initializedUnityHost;
import static com.evraren.HubTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.evraren.internal.Bridge;
import com.evraren.internal.HubInputPage;
import com.evraren.internal.ProfilePage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The host activity from initializedUnityHost; it serves as the context for intents and for
     * resolving view ids by name in resource().
     */
    private Activity activity;

    /**
     * JUnit runs this after every test, including one that failed.
     */
    @After
    public void tearDown() throws Exception {
        com.evraren.HubTestSupport.settleDown();
    }

    /**
     * Runs before each test, so every test gets its own freshly initialized host activity.
     */
    @Before
    public void setUp() throws Exception {
        activity = initializedUnityHost();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * when the tree holds none. For a decor view whose content frame wraps a layout holding a
     * WebView, the search descends three levels and returns that WebView.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the page the SDK started: its WebView. */
    private static WebView openStartedPage(String asset) throws Exception {
        // peekNextStartedActivity waits for the intent without taking it, and the next line
        // consumes it. A second call to this helper therefore sees the next started activity, not
        // this one.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfilePage.class.getName(), started.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(ProfilePage.class, started).setup().get();
        WebView web = findWebView(page.getWindow().getDecorView());
        assertEquals("file:///android_asset/web/" + asset, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("web/" + asset)) {
            // read() returns -1 on an empty stream, so an empty asset fails here.
            assertTrue(in.read() > 0);
        }
        return web;
    }

    /** What the SDK answers a page's request, as the page's hubApi.onResponse gets it. */
    private static JSONObject pageRequest(WebView web, String path, String method, JSONObject argument) throws Exception {
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("hubBridge");
        String cb = "cb" + System.nanoTime();
        bridge.request(new JSONObject().put("object", path).put("method", method).put("argument", argument).toString(), cb);
        String prefix = "javascript:hubApi.onResponse(\"" + cb + "\", ";
        // String.valueOf turns a WebView with nothing loaded yet into "null", so the poll keeps
        // waiting instead of throwing.
        assertTrue(await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix)));
        String url = shadowOf(web).getLastLoadedUrl();
        // Keeps the text between the prefix and the final two characters that close the call,
        // which must be a single JSON object.
        return new JSONObject(url.substring(prefix.length(), url.length() - 2));
    }

    @Test
    public void aNicknameChangedOnTheProfilePageIsWhatLocalUserReturns() throws Exception {
        login();
        EvraRenBridge.showProfilePage();
        WebView web = openStartedPage("sdk/index.html");
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("hubBridge");
        // boot tells the page which screen it was opened for; here the SDK must answer "profile".
        assertEquals("profile", new JSONObject(bridge.invoke("{\"function\":\"boot\"}", "")).getJSONObject("result").getString("page"));

        // Both the read and the change must come back with error 1000, the same code the page
        // later hands to webApiReturn.
        JSONObject user = pageRequest(web, "/account/idp/v1/modify/userinfo", "GET", new JSONObject());
        assertEquals(1000, user.getInt("error"));
        JSONObject changed = pageRequest(web, "/account/idp/v1/modify/nickname", "POST", new JSONObject().put("nick_name", "PageHero"));
        assertEquals(1000, changed.getInt("error"));
        // The page reports the new nick first, then returns its result; only after webApiReturn
        // does Unity get onShowProfilePage carrying "PageHero".
        bridge.invoke("{\"function\":\"changeNick\",\"argument\":{\"nick_name\":\"PageHero\"}}", "");
        bridge.invoke("{\"function\":\"webApiReturn\",\"argument\":{\"error\":1000,\"result\":\"PageHero\"}}", "");
        assertEquals("PageHero", awaitJson("Cb.onShowProfilePage(").getString("result"));

        // localUser must now report the changed nick, so the change reached the stored user and
        // not just the page.
        EvraRenBridge.localUser();
        assertEquals("PageHero", awaitJson("Cb.onLocalUser(").getJSONObject("result").getString("nick_name"));
    }

    @Test
    public void theArticlePagesListTheBoardAndTheChecksSeeNewArticles() throws Exception {
        login();
        EvraRenBridge.hasNewArticle();
        // Right after login there are unseen articles, since the test hub starts with two seeded
        // ones.
        assertTrue(awaitJson("Cb.onHasNewArticle(").getJSONObject("result").getBoolean("isExist"));
        // Clearing the recorded Unity messages keeps this answer from being taken for the fresh
        // onHasNewArticle answer awaited at the end.
        UnityPlayer.messages.clear();

        EvraRenBridge.showArticlePage(2);
        WebView web = openStartedPage("plugins/index.html");
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("hubBridge");
        // the list opens on the category the SDK hands the page, under the name it hands it
        assertEquals(2, new JSONObject(bridge.invoke("{\"function\":\"boot\"}", "")).getJSONObject("result").getJSONObject("param").getInt("tabIndex"));
        try (InputStream in = web.getContext().getAssets().open("web/plugins/index.html")) {
            // Ties the boot value to the list shown: the packaged page reads its category from
            // param.tabIndex.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("var category = param.tabIndex"));
        }
        JSONObject categories = pageRequest(web, "/account/idp/v1/board/category", "GET", new JSONObject());
        // the SDK marks each category with whether it has articles not seen yet
        assertTrue(categories.getJSONArray("result").getJSONObject(1).has("hasNewArticle"));
        bridge.invoke("{\"function\":\"onTabBoardCategory\",\"argument\":{\"category_id\":\"0\"}}", "");
        // category_id 0 selects every category, newest first. With the seeded "Welcome" and then
        // "First event", "First event" comes back at index 0.
        JSONObject list = pageRequest(web, "/account/idp/v1/board/article/list", "GET", new JSONObject().put("category_id", 0));
        assertEquals("First event", list.getJSONArray("result").getJSONObject(0).getString("title"));

        // opening the page counts as seeing the board; a new clan article is seen by the clan check
        EvraRenBridge.hasNewArticle();
        assertFalse(awaitJson("Cb.onHasNewArticle(").getJSONObject("result").getBoolean("isExist"));
        // Posts to clan-7 only after the board page was seen, so the clan check has an article to
        // report.
        hub().postArticle("clan-7", 1, "Clan meeting", "Tonight");
        EvraRenBridge.hasNewClanArticle("clan-7");
        assertNotNull(awaitMessage("Cb.onHasNewClanArticle("));
    }

    @Test
    public void theInputPageReturnsWhatWasTyped() throws Exception {
        // The extras give the title, placeholder, input type, starting value and a box id that the
        // page must hand back with its result.
        Intent intent = new Intent(activity, HubInputPage.class).putExtra("title_text", "Nickname")
                .putExtra("input_placeholder_text", "New nickname").putExtra("input_type", "text")
                .putExtra("input_value", "").putExtra("request_input_box_id", "nick");
        Activity input = Robolectric.buildActivity(HubInputPage.class, intent).setup().get();
        // Only the direct children of the page's root layout are searched. The loop keeps the last
        // EditText and the last Button it meets, so the test relies on both sitting directly under
        // that root.
        ViewGroup content = (ViewGroup) ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
        EditText box = null;
        Button ok = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            box = v instanceof EditText ? (EditText) v : box;
            ok = v instanceof Button ? (Button) v : ok;
        }
        box.setText("Typed");
        ok.performClick();
        // The result carries the typed text and echoes the request id, so the caller can tell
        // which box was answered.
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("Typed", shadowOf(input).getResultIntent().getStringExtra("input_value"));
        assertEquals("nick", shadowOf(input).getResultIntent().getStringExtra("request_input_box_id"));
    }

    @Test
    public void bannersFromTheHubShowAsPopupAndList() throws Exception {
        login();
        // Banners 11 and 13 are popups and 12 is a list, with priorities 1 to 3, all served under
        // the test hub's URL.
        hub().addBanner(11, "popup", hub().url() + "/banner/11", 1);
        hub().addBanner(12, "list", hub().url() + "/banner/12", 2);
        hub().addBanner(13, "popup", hub().url() + "/banner/13", 3);
        EvraRenBridge.showEventPopupPage(true, 1);
        // The test waits until at least three dialogs are showing, one for each banner.
        assertTrue(await(() -> ShadowDialog.getShownDialogs().size() >= 3));
        List<Integer> layouts = new ArrayList<>();
        Dialog loaded = null;
        Dialog closed = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each dialog is classed by the WebView id its layout holds: 1 for the popup layout, 2
            // for the list layout.
            for (String id : new String[]{"evraren_event_popup_webview", "evraren_event_list_webview"}) {
                if (d.findViewById(resource(id)) != null) {
                    layouts.add(id.contains("popup") ? 1 : 2);
                }
            }
            WebView web = findWebView(d.getWindow().getDecorView());
            String url = String.valueOf(shadowOf(web).getLastLoadedUrl());
            // The popup for banner 11 is kept to finish loading later and the one for 13 to be
            // closed unloaded. Any other dialog, such as the list page, is marked finished at
            // once.
            if (url.endsWith("/11")) loaded = d;
            else if (url.endsWith("/13")) closed = d;
            else shadowOf(web).getWebViewClient().onPageFinished(web, url); // the list page has loaded
        }
        assertTrue(layouts.toString(), layouts.contains(1) && layouts.contains(2));
        WebView web = (WebView) loaded.findViewById(resource("evraren_event_popup_webview"));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // a link to another site opens in the browser, not here beside the bridges
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/offer"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/11"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // A link under the hub's own URL is loaded in place instead.
        client.shouldOverrideUrlLoading(web, hub().url() + "/banner/11/more");
        assertEquals(hub().url() + "/banner/11/more", shadowOf(web).getLastLoadedUrl());

        // a failed image is no failure of the page, which reports once, when it finishes
        client.onReceivedError(web, subresource(), null);
        client.onPageFinished(web, hub().url() + "/banner/11");
        View content = loaded.findViewById(resource("evraren_event_popup_total"));
        // Runs the main looper one second ahead so posted work executes. The loaded popup stays
        // INVISIBLE because banner 13 has not reported yet.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, content.getVisibility());

        // the other popup closed before loading: it was the last report, so the loaded one shows
        closed.findViewById(resource("evraren_event_popup_close_btn")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    /**
     * Resolves a view id by its name in the host package at runtime; getIdentifier gives 0 for an
     * unknown name.
     */
    private int resource(String id) {
        return activity.getResources().getIdentifier(id, "id", activity.getPackageName());
    }

    /**
     * A request for an image that is not the main frame, used to raise a subresource error that
     * must not count as the page failing.
     */
    private static android.webkit.WebResourceRequest subresource() {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1/missing.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void aPictureIsUploadedAndRemoved() throws Exception {
        String userId = login().getString("user_id");
        java.io.File picture = new java.io.File(activity.getCacheDir(), "me.jpg");
        // The file holds five bytes, so the upload carries a nonzero size. The test hub refuses a
        // size of 0 or less.
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3, 4, 5});
        JSONObject request = new JSONObject().put("object", com.evraren.api.Constants.ApiURL.PROFILE_PIC_UPLOAD_URL)
                .put("method", "POST").put("filePath", picture.getPath()).put("argument", new JSONObject());
        // A one-element array lets the lambda store the reply body, which the following await
        // polls for.
        String[] answer = new String[1];
        com.evraren.internal.request.RequestHandler.getInstance().contentRequest(true, request, (t, id, code, body) -> answer[0] = body);
        assertTrue(await(() -> answer[0] != null));
        // The returned profile_image must contain the user's id. The next check requires localUser
        // to report that same stored picture.
        assertTrue(answer[0], new JSONObject(answer[0]).getJSONObject("result").getString("profile_image").contains(userId));

        EvraRenBridge.localUser();
        assertTrue(awaitJson("Cb.onLocalUser(").getJSONObject("result").getString("profile_image").contains(userId));
    }

    @Test
    public void aYesNoDialogAnswersUnityAndAnEmptyUrlIsRefused() throws Exception {
        EvraRenBridge.showYesNoDialog("Quit?", "Do you want to quit?");
        assertTrue(await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        // Clicking the positive button must send onShowYesNoDialog to Unity.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(awaitMessage("Cb.onShowYesNoDialog("));

        // A null URL is answered with code 902 through the listener instead of opening a page.
        JSONObject refused = com.evraren.HubTestSupport.answer(l -> com.evraren.api.Selvas.getInstance().showWebURLPage(null, l));
        assertEquals(902, refused.getInt("code"));
    }
}
