/*
 * Drives the SDK's chat through EvraRenBridge under Robolectric against a live XMPP server, with a
 * second Smack connection acting as the other user. setUp hosts Unity, points the bridge at the
 * test hub and initializes it with timeline chat enabled. It then registers the APK with the hub,
 * logs in, and waits until the SDK's own XMPP connection is authenticated before registering the
 * "Chat" callback object. Tests read what the SDK reports to Unity through awaitMessage and
 * awaitJson. Messages sent to or from the plain client use the SDK's JSON envelope, in which the
 * text is Base64 under userdata.message.
 */
package com.evraren.unity;

import static com.evraren.HubTestSupport.await;
import static com.evraren.HubTestSupport.awaitJson;
import static com.evraren.HubTestSupport.awaitMessage;
import static com.evraren.HubTestSupport.hub;
import static com.evraren.HubTestSupport.login;
import static com.evraren.HubTestSupport.unityHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.util.Base64;
import com.unity3d.player.UnityPlayer;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat against the prosody that .ci/run starts on 127.0.0.1:5222; the other user is a plain XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set by otherPlayer and left null in tests that never call it, which is why tearDown checks
     * for null before disconnecting.
     */
    private XMPPTCPConnection other;

    @After
    public void tearDown() throws Exception {
        if (other != null && other.isConnected()) {
            other.disconnect();
        }
        com.evraren.HubTestSupport.settleDown();
    }

    @Before
    public void setUp() throws Exception {
        unityHost();
        EvraRenBridge.setHubUrl(hub().url());
        EvraRenBridge.setHubStatUrl(hub().url());
        EvraRenBridge.setEnabled("timelinechat", true);
        // The first argument names the Unity object that receives the callbacks, so "Cb" is the
        // prefix awaited next. The hub URLs and the feature switch are set before this call so
        // they are in place when it runs.
        EvraRenBridge.initialize("Cb", "1234abcd", "secretkey", "GOOGLE", "1.0.0", false, false);
        assertNotNull(awaitMessage("Cb.onInitialize("));
        // Registers the running package's installed APK file (its sourceDir) with the hub under
        // the package name.
        hub().registerApk(UnityPlayer.currentActivity.getPackageName(), new java.io.File(UnityPlayer.currentActivity.getApplicationInfo().sourceDir));
        login();
        // Login finishes before the chat connection does, so this polls until the connection
        // manager reports authenticated and fails with this message otherwise.
        assertTrue("the SDK logs in to the chat server", await(() -> SelvasXmppConnectManager.getInstance().isAuthenticated()));
        // "Chat" becomes the prefix of every chat callback awaited below, for example
        // Chat.onEnterRoom(.
        EvraRenBridge.registerChattingCallback("Chat");
    }

    /** Another player, as a plain XMPP client, in a room. */
    private MultiUserChat otherPlayer(String roomJid, String nick) throws Exception {
        // Security is disabled so the connection to localhost:5222 goes ahead without TLS.
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        other = new XMPPTCPConnection(config);
        other.connect();
        // The nanoTime suffix makes a new account name on each call. The same string is the
        // password, and "test" is the resource.
        String name = "other" + System.nanoTime();
        // In-band registration creates the account, which must exist before login.
        AccountManager.getInstance(other).createAccount(name, name);
        other.login(name, name, "test");
        MultiUserChat room = new MultiUserChat(other, roomJid);
        room.join(nick);
        return room;
    }

    /**
     * Builds the envelope the SDK sends and reads. The metadata carries user_id, nickname and
     * visible=true, and userdata.message carries the text as UTF-8 bytes encoded in Base64.
     */
    private static String sdkMessage(String text, String userId, String nickname) throws Exception {
        return new JSONObject().put("metadata", new JSONObject().put("user_id", userId).put("nickname", nickname).put("visible", true))
                .put("userdata", new JSONObject().put("message", Base64.encode(text.getBytes("UTF-8")))).toString();
    }

    @Test
    public void twoPlayersInARoomSeeEachOthersMessagesWithNicknamesAndTimes() throws Exception {
        // Appends the last five digits of nanoTime. For example, 123456789 gives "r56789", so
        // repeated runs seldom reuse a room.
        String room = "r" + System.nanoTime() % 100000;
        EvraRenBridge.enterRoom(room);
        assertNotNull(awaitMessage("Chat.onEnterRoom("));
        MultiUserChat otherRoom = otherPlayer("1234" + room + "@1234.localhost", "friend");
        // The one-minute margin keeps the msg_time check from failing on small clock differences.
        long before = System.currentTimeMillis() - 60000;
        otherRoom.sendMessage(sdkMessage("hello from friend", "200001", "Friend"));

        JSONObject incoming = awaitJson("Chat.onIncomingMessage(");
        // The first entry of message_list holds the friend's message already decoded: plain text
        // in msg and the metadata nickname.
        JSONObject message = incoming.getJSONArray("message_list").getJSONObject(0);
        assertEquals("hello from friend", message.getString("msg"));
        assertEquals("Friend", message.getString("nickname"));
        assertTrue(message.getLong("msg_time") > before);

        // the SDK's own message reaches the other player
        java.util.concurrent.BlockingQueue<String> received = new java.util.concurrent.LinkedBlockingQueue<>();
        // The listener is added only after the incoming check, so it collects messages sent from
        // here on. The queue carries each body from Smack's listener thread to this thread.
        otherRoom.addMessageListener(p -> received.add(((org.jivesoftware.smack.packet.Message) p).getBody()));
        EvraRenBridge.sendChatMessage(room, "hi friend");
        // Waits at most 10 seconds. A null result means nothing arrived, and the next assertion
        // fails.
        String body = received.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertNotNull(body);
        // Reverses sdkMessage: parse the body, take userdata.message, Base64-decode it and read
        // the bytes as UTF-8.
        String text = new String(Base64.decode(new JSONObject(body).getJSONObject("userdata").getString("message").getBytes()), "UTF-8");
        assertEquals("hi friend", text);

        EvraRenBridge.leaveRoom(room);
        assertNotNull(awaitMessage("Chat.onLeaveRoom("));
    }

    @Test
    public void thePublicRoomIsTheCountrysRoomOfTheChatServer() throws Exception {
        // A null room makes the SDK enter the public room.
        EvraRenBridge.enterRoom(null);
        assertNotNull(awaitMessage("Chat.onEnterRoom("));
        // the device's country is US: the server's us_ room
        assertTrue(await(() -> SelvasXmppConnectManager.getInstance().getMultiUserChat("us_0000001@1234-channel.localhost") != null));
    }

    @Test
    public void historyArrivesWithTheTimesItWasSentAt() throws Exception {
        String room = "h" + System.nanoTime() % 100000;
        // The other player joins and posts before the SDK enters, so the SDK can only receive this
        // message as room history.
        MultiUserChat otherRoom = otherPlayer("1234" + room + "@1234.localhost", "early");
        otherRoom.sendMessage(sdkMessage("sent before you came", "200002", "Early"));
        // sentBy is taken after sending, and the 1.5-second sleep pushes delivery later. A
        // msg_time taken at delivery would then exceed sentBy and fail the check below.
        long sentBy = System.currentTimeMillis();
        Thread.sleep(1500);

        EvraRenBridge.enterRoom(room);
        JSONObject history = awaitJson("Chat.onIncomingMessage(").getJSONArray("message_list").getJSONObject(0);
        assertEquals("sent before you came", history.getString("msg"));
        // the server's delay stamp (seconds) is the time, not the moment it was delivered
        assertTrue(history.getLong("msg_time") <= sentBy);
        // Waits, then drains the main looper so any second delivery of the history would already
        // be in UnityPlayer.messages.
        Thread.sleep(3000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // With limit -1, split keeps empty trailing pieces, so n occurrences give n+1 pieces. One
        // occurrence gives 2 pieces; a duplicate would give 3.
        assertEquals("the history arrives once", 2, String.join("", UnityPlayer.messages).split("sent before you came", -1).length);
    }

    @Test
    public void aReturningUserLogsInAgainWithItsAccount() throws Exception {
        // After disconnecting, this passes only if connect(null) alone authenticates again,
        // without another login call.
        SelvasXmppConnectManager.getInstance().disconnect(null);
        assertTrue(await(() -> !SelvasXmppConnectManager.getInstance().isAuthenticated()));
        SelvasXmppConnectManager.getInstance().connect(null);
        assertTrue(await(() -> SelvasXmppConnectManager.getInstance().isAuthenticated()));
    }

    /** A hub call of another player (another device), straight to the hub stand-in. */
    private static JSONObject hubCall(String path, JSONObject body) throws Exception {
        // POSTs the JSON body to the hub's /account/idp/v1/ path and parses the reply as JSON.
        // HttpURLConnection throws from getInputStream on an error status, which fails the test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(hub().url() + "/account/idp/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void theClanTimelineShowsPostsNewestFirstAndRefreshesOnOthersPosts() throws Exception {
        // Gives a clan name that is new for each run, so the timeline starts empty.
        String clan = "clan" + System.nanoTime() % 100000;
        EvraRenBridge.initTimelineSession(clan);
        // Waits for the SDK's category request. Its recorded answer supplies the category_id used
        // by the other player's post.
        assertTrue(await(() -> !hub().received("/clan/timeline/category").isEmpty()));
        // A post of only a space is expected to be refused with 902.
        EvraRenBridge.sendTimelineMessage(" ");
        assertEquals(902, awaitJson("Cb.onFailedToSendTimelineMessage(").getInt("statusCode"));
        EvraRenBridge.sendTimelineMessage("first post");
        awaitMessage("Cb.onSendTimelineMessage(");

        // another player of the clan posts too
        JSONObject other = hubCall("m/auth2/loginEx", new JSONObject().put("deviceInfo", new JSONObject().put("udid", "other-" + clan)));
        // Reads category_id from result[0] of the answer to the first recorded category request.
        int category = hub().received("/clan/timeline/category").get(0).getJSONObject("answer").getJSONArray("result").getJSONObject(0).getInt("category_id");
        hubCall("clan/timeline/article/regist", new JSONObject().put("category_id", category).put("title", "second post")
                .put("access_token", other.getJSONObject("result").getString("access_token")));

        EvraRenBridge.getTimelineList();
        String list = awaitJson("Cb.onGetTimelineList(").getJSONObject("result").getJSONArray("timelineList").toString();
        assertTrue(list, list.contains("first post") && list.contains("second post"));

        // with the live refresh open, a post announced in the clan's room refreshes the timeline
        EvraRenBridge.openRefreshTimeline();
        // The clan room is the app key "1234abcd" plus the clan name on conference.localhost. The
        // wait ensures the SDK has joined it.
        assertTrue(await(() -> SelvasXmppConnectManager.getInstance().getMultiUserChat("1234abcd" + clan + "@conference.localhost") != null));
        Thread.sleep(2500); // the SDK listens to the room 2 seconds after joining
        MultiUserChat room = otherPlayer("1234abcd" + clan + "@conference.localhost", "other-" + clan);
        // Sends a plain body rather than the SDK envelope; this message is what triggers the
        // refresh.
        room.sendMessage("new timeline");
        assertNotNull(awaitMessage("Cb.onRefreshTimeline("));
    }
}
