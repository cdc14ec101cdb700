/*
 * Keeps one shared XMPP chat connection built on Smack, reaching a logged-in session in stages. If
 * the chat domain and port are unknown, they are first fetched over HTTP. Then a TCP connection is
 * opened with TLS enabled, and an account is registered and logged in under a name built from the
 * client id and user id. Calls run connect → xmppConnectLoginManage → getXmppDomainPort,
 * connectXmpp or loginXmpp; the listener's connected callback then triggers login. Failures retry
 * on a 5-second timer within a bounded count, while mIsConnecting keeps attempts from overlapping.
 * Room and per-user chat objects are held in maps and told about error disconnects and later
 * reconnects.
 */
package com.evraren.internal.chat;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XMPP 접속 처리
 */

public class SelvasXmppConnectManager {

    final String TAG = "SelvasXmppConnectManager";

    /**
     * Replaced by a new instance on every connectXmpp call; it stays null until the first attempt,
     * so isConnected and isAuthenticated report false before then.
     */
    XMPPConnection mXmppConnection = null;
    ConnectionConfiguration mConnectionConfiguration = null;

    Selvas.SelvasResponseListener mConnectListener = null;
    String mXmppDomain = null;   // 채팅 도메인
    /**
     * -1 means not yet known; only values above -1 are treated as usable.
     */
    int mXmppPort = -1;          // 채팅 포트

    /**
     * One string serves as both account name and password: "i" + client id + user id, e.g. client
     * id 12 and user id 345 give "i12345".
     */
    String mIdPw = null;         // 로그인용 ID & Password
    /**
     * Keyed by uid; disconnect leaves each joined room and then empties the map.
     */
    HashMap<String, MultiUserChat> mMultiUserChatMap = null;
    /**
     * Created lazily by getSelvasChatClass, so it may be null until then; hence the null checks
     * elsewhere.
     */
    HashMap<String, SelvasChat> mChatMap = null;

    final static int MAX_RETRY = 5;
    /**
     * Starting at 1, isRetryConnect grants four retries (count 1→5). After authenticated resets it
     * to 0, it grants five.
     */
    private int mTryConnectionCount = 1; // 연결 시도 카운트
    /**
     * Set by connectionClosedOnError and read by authenticated, which notifies each chat of the
     * reconnect and then clears it.
     */
    private boolean mIsDisconnectedOnError = false;
    /**
     * True from the start of an attempt until authentication, connection close or giving up on
     * retries; xmppConnectLoginManage refuses to start while it is set.
     */
    private boolean mIsConnecting = false;
    /**
     * Holds the last isRepeat value; false makes the first failure end the attempt without a
     * timer.
     */
    private boolean mIsRepeatRetry =true;

    private static SelvasXmppConnectManager sInstance;

    public static SelvasXmppConnectManager getInstance() {
        if(sInstance == null) {
            sInstance = new SelvasXmppConnectManager();
        }
        return sInstance;
    }

    public MultiUserChat getMultiUserChat(String uid) {
        if(uid == null) return null;
        return mMultiUserChatMap.get(uid);
    }

    private SelvasXmppConnectManager() {
        mMultiUserChatMap = new HashMap<String, MultiUserChat>();
    }

    public void setMultiUserChat(String uid, MultiUserChat multiUserChat) {
        mMultiUserChatMap.put(uid, multiUserChat);
    }

    public void connect(Selvas.SelvasResponseListener responseListener) {
        connect(true, responseListener);
    }

    /**
     * Does nothing when already authenticated or when the user id is null or empty; the listener
     * is only replaced when an attempt is actually started.
     */
    public void connect(boolean isRepeat, Selvas.SelvasResponseListener responseListener) {
        SelvasLog.d(TAG, "connect : "+isAuthenticated());
        if(!isAuthenticated()) {
            String selvasID = SelvasUserInfoClass.getInstance().getUserId();
            if (selvasID != null && selvasID.length() >= 1) {
                mConnectListener = responseListener;
                xmppConnectLoginManage(isRepeat);
            }
        }
    }

    private boolean isConnected() {
        if(mXmppConnection != null && mXmppConnection.isConnected()) {
            return true;
        }
        return false;
    }

    public boolean isAuthenticated() {
        if(mXmppConnection != null) {
            return mXmppConnection.isAuthenticated();
        }
        return false;
    }

    /**
     * The listener is replaced even when not connected. Rooms that throw NotConnectedException are
     * printed and skipped so the loop still reaches the rest and the socket close.
     */
    public void disconnect(Selvas.SelvasResponseListener responseListener) {
        mConnectListener = responseListener;
        if(isConnected()) {
            if(mMultiUserChatMap != null) {
                for (String key : mMultiUserChatMap.keySet()) {
                    MultiUserChat muc = mMultiUserChatMap.get(key);
                    try {
                        if(muc.isJoined())
                            muc.leave();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                mMultiUserChatMap.clear();
            }

            if(mChatMap != null) {
                mChatMap.clear();
            }

            try {
                mXmppConnection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

     /*
        접속 및 로그인 procedure
          - 도메인 정보 조회 : 타임라인 조회용 도메인 정보 조회 서버에서 조회
          - 접속 : 1. 사용자 등록 - createAccount, 2. 로그인 - login
     */
    public void xmppConnectLoginManage(boolean isRepeat) {
        SelvasLog.d(TAG,"[xmppConnectLoginManage] isRepeat : "+isRepeat);
        // Early return stops a timer-driven retry and a caller-driven attempt from running at the
        // same time.
        if(mIsConnecting || isAuthenticated()) return;
        mIsConnecting = true;
        mIsRepeatRetry = isRepeat;
        // Resumes from the furthest stage already reached: connected goes straight to login, a
        // known domain and port go to opening the socket, otherwise the domain lookup comes first.
        if(isConnected()) {
            loginXmpp();
        } else if(mXmppDomain != null && mXmppPort > -1){
            connectXmpp();
        } else {
            getXmppDomainPort(isRepeat);
        }
    }

    // 채팅 서버에 접속합니다.
    private void connectXmpp() {
        SelvasLog.d(TAG, "[connectXmppServer] mTryConnectionCount : " + mTryConnectionCount);

        // Smack's Android setup needs the application context before any connection is created.
        SmackAndroid.init(InternalContext.getInstance().getApplicationContext());
        mConnectionConfiguration = new ConnectionConfiguration(mXmppDomain, mXmppPort);
        mConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

        // The listener is added before connect() so that a successful connect fires connected(),
        // which starts the login.
        mXmppConnection = new XMPPTCPConnection(mConnectionConfiguration);
        mXmppConnection.addConnectionListener(mXmppConnectionListener);

        try {
            // Success continues through the listener rather than here; every exception type
            // funnels into the same retry path.
            mXmppConnection.connect();
        } catch (SmackException e) {
            e.printStackTrace();
            tryRepeatReconnect();
        } catch (IOException e) {
            e.printStackTrace();
            tryRepeatReconnect();
        } catch (XMPPException e) {
            e.printStackTrace();
            tryRepeatReconnect();
        }
    }

    // 로그인
    private void loginXmpp() {
        try {
            mIdPw = "i" + SelvasAppInfoClass.getInstance().getGameClientId() + SelvasUserInfoClass.getInstance().getUserId();
            SelvasLog.d(TAG, "[loginXmpp]");
            // Registration always comes first; if the account already exists the server answers
            // with an XMPP error handled below.
            AccountManager.getInstance(mXmppConnection).createAccount(mIdPw, mIdPw);
            mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
        } catch (SmackException e) {
            e.printStackTrace();
            tryRepeatReconnect();
        } catch (IOException e) {
            e.printStackTrace();
            tryRepeatReconnect();
        } catch (XMPPException e) {
            e.printStackTrace();
            // an existing account: the server's error condition is "conflict"
            if (e instanceof XMPPException.XMPPErrorException && ((XMPPException.XMPPErrorException) e).getXMPPError() != null
                    && "conflict".equalsIgnoreCase(((XMPPException.XMPPErrorException) e).getXMPPError().getCondition())) {
                // The account already exists, so logging in with the same credentials is all that
                // remains; any failure here counts as one retry.
                SelvasLog.d(TAG, "conflict");
                try {
                    mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
                } catch (SaslException e1) {
                    e1.printStackTrace();
                    tryRepeatReconnect();
                } catch (XMPPException e1) {
                    e1.printStackTrace();
                    tryRepeatReconnect();
                } catch (SmackException e1) {
                    e1.printStackTrace();
                    tryRepeatReconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    tryRepeatReconnect();
                }
            } else if(e.getMessage().contains("not-authorized")) {
                disconnect(null);
                tryRepeatReconnect();
            }
        }
    }

    private void tryRepeatReconnect() {
        // Gives up when the retry budget is spent or repeating is off, clearing mIsConnecting so a
        // later connect call can start again.
        if(!isRetryConnect() || !mIsRepeatRetry) { mIsConnecting = false; return; }
        // Each retry creates its own Timer, whose task runs once after 5000 ms on that timer's
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cleared first because xmppConnectLoginManage returns at once while the flag is
                // set.
                mIsConnecting = false;
                xmppConnectLoginManage(mIsRepeatRetry);
            }
        }, 5000);
    }

    // 접속 재시도 숫자가 MAX_RETRY보다 작으면 접속시도.
    private boolean isRetryConnect() {
        SelvasLog.d(TAG, "[isRetryConnect] mTryConnectionCount : " + mTryConnectionCount);
        // The count rises only when a retry is granted, so it stops at MAX_RETRY.
        if(mTryConnectionCount >= MAX_RETRY) return false;
        mTryConnectionCount++;
        return true;
    }

    // 도메인 포트를 가져오는 부분
    private void getXmppDomainPort(final boolean isRepeat) {
        // Request description: the domain lookup endpoint constant, method GET, and no auth token
        // attached.
        JSONObject cr = new JSONObject();
        try {
            cr.put("object", Constants.ApiURL.GET_TIMELINE_DOMAIN);
            cr.put("method", "GET");
            cr.put("isAttachToken", false);
        } catch (JSONException e) { }

        RequestHandler.getInstance().request(cr, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String requestId, int responseCode, String body) {
                // Any status other than 200 counts as a failed attempt.
                if(responseCode != HttpURLConnection.HTTP_OK) { tryRepeatReconnect(); return; }

                try {
                    JSONObject responseJO = new JSONObject(body);
                    mXmppDomain = responseJO.optString("domain");
                    // A missing port becomes -1, which sends the flow to a retry instead of a
                    // connect.
                    mXmppPort = responseJO.optInt("port", -1);

                    // The values stay in the fields, so later attempts in xmppConnectLoginManage
                    // skip the lookup.
                    if(mXmppDomain != null && mXmppPort > -1) {
                        connectXmpp();
                    } else {
                        tryRepeatReconnect();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tryRepeatReconnect();
                }
            }
        });
    }

    /**
     * Returns one chat object per game user id, creating and caching it on the first request.
     */
    public SelvasChat getSelvasChatClass(String gameUserId) {
        if(mChatMap == null) {
            mChatMap = new HashMap<String, SelvasChat>();
        }
        // null id is stored under a fixed default key
        String key = gameUserId;
        // A null id is stored under a fixed literal key, so all null requests share one instance;
        // that instance is still constructed with a null id.
        if(key == null) {
            key = "selvashub!@#$%^&*()";
        }
        SelvasChat oneClass = mChatMap.get(key);
        if(oneClass == null) {
            oneClass = new SelvasChat(gameUserId);
            mChatMap.put(key, oneClass);
        }
        return oneClass;
    }

    /**
     * Added to each new connection in connectXmpp; it moves the flow from connect to login and
     * keeps the state flags in step.
     */
    private ConnectionListener mXmppConnectionListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection connection) {
            SelvasLog.d(TAG, "connected");
            // Second half of the chain: once the socket is up, registration and login start.
            loginXmpp();
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            SelvasLog.d(TAG, "[authenticated] mIsDisconnectedOnError : " + mIsDisconnectedOnError);
            // A successful login restores the full retry budget for later failures.
            mTryConnectionCount = 0;
            mIsConnecting = false;

            // Chats are told of a reconnect only when the previous session ended on an error, not
            // after a first login or a normal close.
            if(mIsDisconnectedOnError && mChatMap != null) {
                for(String key : mChatMap.keySet()) {
                    mChatMap.get(key).onReconnected();
                }
            }
            mIsDisconnectedOnError = false;
        }

        @Override
        public void connectionClosed() {
            SelvasLog.d(TAG, "connectionClosed");
            // A normal close only clears the connecting flag; no chat is notified and no retry is
            // scheduled.
            mIsConnecting = false;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            SelvasLog.d(TAG, "connectionClosedOnError");
            // Marks the error so that the next authenticated call notifies the chats. No retry is
            // scheduled from here.
            mIsDisconnectedOnError = true;
            mIsConnecting = false;
            if(mChatMap != null) {
                for(String key : mChatMap.keySet()) {
                    mChatMap.get(key).onDisconnectedXmpp();
                }
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Smack's own reconnection callbacks are only logged and change no state here.
            SelvasLog.d(TAG, "reconnectingIn");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            SelvasLog.d(TAG, "reconnectionFailed");
        }

        @Override
        public void reconnectionSuccessful() {
            SelvasLog.d(TAG, "reconnectionSuccessful");
        }
    };
}
