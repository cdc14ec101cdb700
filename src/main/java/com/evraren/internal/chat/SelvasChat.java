/*
 * Manages one XMPP multi-user chat room through Smack: it finds or builds the room JID, joins it,
 * sends text as JSON with a Base64 body, and passes received messages to listeners. A non-null
 * roomId names a fixed room whose JID is built from the client id prefix and the XMPP domain. A
 * null roomId means the default channel, where searchRoomJid picks the least-occupied open room
 * for the user's country, or else one from a second group of rooms. Joining runs on background
 * threads through registerRoomMessageListener, which creates or reuses the MultiUserChat, adds
 * mPacketListener and reports once to the enter/leave listener. Incoming packets are parsed by
 * makeMsg and either delivered to the chat listener, immediately or batched by a timer, or
 * buffered for the new-chat listener; mRecvMessageList is also the lock that guards that buffer
 * and the pending-timer state.
 */
package com.evraren.internal.chat;

import android.content.Context;
import android.os.Handler;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasError;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.Base64DecoderException;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasChat {
	public static final String TAG = "SelvasChat";
	/**
	 * Delay before the packet listener is added when the room is joined only to watch for new
	 * messages; entering uses 0 so the listener exists before the join.
	 */
	private final long DELAY_ADD_NEW_CHAT_LISTENER = 1000;

	private String mRoomJid = null; // mRoomJid 값이 null일때에는 서버에서 방 검색을 해야 한다.
									// (방 검색 실패시 에러.)
	private String mSearchRoomJid = null;
	/**
	 * Room entered instead when the requested room is not open, or when a country room exists but
	 * the search has not finished.
	 */
	private String mDefaultCountryRoomJid = null;
	/**
	 * Set by searchRoomJid when any hosted room name contains the country prefix; nothing here
	 * resets it.
	 */
	private boolean mHasCountryRoom = false;
	/**
	 * True only while searchRoomJid runs (its finally clears it), so other threads skip starting a
	 * second search.
	 */
	private boolean mIsSearchingRoom = false;
	/**
	 * Stays null for a named room, because resolveRoomJid always fills mRoomJid for one and the
	 * search never runs; registerRoomMessageListener uses createOrJoin when null and a plain join
	 * otherwise.
	 */
	private String mConferenceName = null;
	private PacketFilter messageFilter;
	/**
	 * Zero by default, so received messages go to the chat listener at once.
	 */
	private int mNotifyInterval = 0;

	private Selvas.SelvasChatListener mChatListener = null;
	private Selvas.SelvasNewChatListener mNewChatMessageListener = null;
	/**
	 * One-shot: both dispatch methods null it after calling it, so only the first outcome after it
	 * is set reaches it.
	 */
	private Selvas.SelvasResponseListener mEnterLeaveListener = null;

	/**
	 * Holds parsed messages while only the new-chat listener is set; enterChatRoom flushes it. Its
	 * monitor also guards mPendingChatTimer and mSelvasChatTimer.
	 */
	private ArrayList<JSONObject> mRecvMessageList = new ArrayList<JSONObject>();

	/**
	 * Shared by every sent message: the constructor fills the app and device fields, and
	 * sendChatMsg overwrites the user fields and local time on each send.
	 */
	private JSONObject mMetaData = null;
	private Timer mSelvasChatTimer = null;
	/**
	 * Keeps onHasNewChatListener to one call until leaveChat or unregisterNewChatMessageListener
	 * clears it; flushing in enterChatRoom does not clear it.
	 */
	private boolean mIsSendNewChatMessageCallback = false;

	/**
	 * Grows by 1000 ms on each enterChatRoom made while not authenticated, is capped at 20000 ms,
	 * and drops back to 0 once an authenticated call is made.
	 */
	private long mDelayTimeXmppNotLoginCallback = 0;

	/* @param roomId : null (default chating room) */

	private final String mRoomId;
	/**
	 * Domain last used to build mRoomJid, so a later non-null domain that differs from it triggers
	 * a rebuild.
	 */
	private String mRoomJidDomain;

	/**
	 * A named room's JID needs the chat domain, which may be fetched after this object is made:
	 * the JID is made again once the domain is known (or changes).
	 */
	private void resolveRoomJid() {
		String domain = SelvasXmppConnectManager.getInstance().mXmppDomain;
		// Builds the JID when there is none yet, or when the domain is now known and differs. If
		// the domain is still null, the first build embeds "null", and the next call with a real
		// domain replaces it.
		if (mRoomId != null && (mRoomJid == null || (domain != null && !domain.equals(mRoomJidDomain)))) {
			mRoomJidDomain = domain;
			String cid4 = SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4);
			// For example, a client id starting "abcd" and roomId "lobby" give "abcdlobby@abcd."
			// followed by the domain.
			mRoomJid = cid4 + mRoomId + "@" + cid4 + "." + domain;
			// Kept equal to mRoomJid so leaveChat never sees a different searched room for a named
			// room.
			mSearchRoomJid = mRoomJid;
		}
	}

	/**
	 * The default-channel names are fixed from the domain known now; searchRoomJid recomputes them
	 * later from the current domain.
	 */
	public SelvasChat(String roomId) {
		mRoomId = roomId;

		if (roomId == null) {
			mConferenceName = SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "-channel."
					+ SelvasXmppConnectManager.getInstance().mXmppDomain;
			mDefaultCountryRoomJid = SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_0000001@" + mConferenceName; // usa_0000001@0000-channel.localhost
		} else {
			resolveRoomJid();
		}

		mMetaData = new JSONObject();
		try {
			Context context = InternalContext.getInstance().getApplicationContext();
			SelvasAppInfoClass app_info = SelvasAppInfoClass.getInstance();
			DeviceUtils device_info = DeviceUtils.getInstance();

			mMetaData.put("client_id", app_info.getGameClientId());
			mMetaData.put("version", app_info.getAppVersion());
			mMetaData.put("os", device_info.getOs());
			mMetaData.put("sdk_version", Selvas.SDK_VERSION);
			mMetaData.put("package_name", context.getPackageName());
			mMetaData.put("device", device_info.getDevice_model());
			mMetaData.put("visible", true);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the MultiUserChat the connection manager stores under mRoomJid;
	 * registerRoomMessageListener stores one through setMultiUserChat after its first join.
	 */
	private MultiUserChat getMultiUserChat() {
		return SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
	}

	private boolean isJoinedRoom() {
		MultiUserChat multiUserChat = getMultiUserChat();

		return (multiUserChat != null && multiUserChat.isJoined());

	}

	/**
	 * If the room is already joined, only the listener is stored, since mPacketListener already
	 * buffers for it; otherwise the room is joined on a new thread with the delayed packet
	 * listener.
	 */
	public void registerNewChatMessageListener(Selvas.SelvasNewChatListener listener) {

		mNewChatMessageListener = listener;

		if (isJoinedRoom()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				resolveRoomJid();
				if (mRoomJid == null) {
					// Another thread's search is running and that thread joins afterwards, so this
					// one stops.
					if (mIsSearchingRoom)
						return;
					try {
						searchRoomJid();
						// searchRoomJid fills mSearchRoomJid, not mRoomJid, so mRoomJid is
						// normally still null here and registerRoomMessageListener takes the
						// searched JID.
						if (mRoomJid == null) {
							registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
						} else {
							SelvasLog.d(TAG, "already has room jid : " + mRoomJid);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// an enterChatRoom that waited for this search gets the failure
						dispatchEnterLeaveFailCallback(SelvasError.SE_XMPP_EXCEPTION);
					}
				} else {
					registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
				}

			}
		}).start();

	}

	/**
	 * The value is read at each delivery in callbackRecvMsg, so a change applies from the next
	 * batch on.
	 */
	public void setInterval(int milliSeconds) {
		// 1 미만 : 받은 메시지를 바로 callback
		// 1 이상 : milliSeconds 후에 callback

		mNotifyInterval = milliSeconds;
	}

	public void enterChatRoom(Selvas.SelvasChatListener listener, Selvas.SelvasResponseListener response_listener) {

		// Both listeners are stored first so that every failure or success path below reaches
		// them.
		mEnterLeaveListener = response_listener;
		mChatListener = listener;

		if (SelvasXmppConnectManager.getInstance().isAuthenticated()) {
			mDelayTimeXmppNotLoginCallback = 0;
		} else {
			long DELAY_ONE_SEC = 1000;
			long DELAY_MAX_SEC = 20000;
			mDelayTimeXmppNotLoginCallback += DELAY_ONE_SEC;
			// The third unauthenticated call in a row waits 3000 ms before failing; from the
			// twentieth call on, the wait stays at 20000 ms.
			long delay_time = (mDelayTimeXmppNotLoginCallback < DELAY_MAX_SEC) ? mDelayTimeXmppNotLoginCallback
					: DELAY_MAX_SEC;

			// A no-argument Handler binds to the calling thread's Looper, so this path needs a
			// caller thread that has one, such as the main thread.
			Handler delay_handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					dispatchEnterLeaveFailCallback(SelvasError.SE_XMPP_NOT_LOGIN);
				}
			};
			delay_handler.postDelayed(runnable, delay_time);

			// 호출할 때마다 에러 callback 지연이 1초씩 늘어난다. (최대 20초)
			SelvasXmppConnectManager.getInstance().xmppConnectLoginManage(false);
			return;
		}

		// Already joined: report success and hand over whatever was buffered while only the
		// new-chat listener was set.
		if (isJoinedRoom()) {
			dispatchEnterLeaveSuccessCallback();

			if (mNewChatMessageListener != null && mChatListener != null) {

				synchronized (mRecvMessageList) {
					if (mRecvMessageList != null && mRecvMessageList.size() > 0) {
						// 아직 노티가 나가지 않았다.
						if (mSelvasChatTimer != null) {
							// the messages the cancelled notification held go out with the rest
							mRecvMessageList.addAll(0, mPendingChatTimer.mMsgObject);
							// The batch the cancelled timer held was put in front of the buffer,
							// so older messages are still delivered first.
							mSelvasChatTimer.cancel();
							mSelvasChatTimer = null;
							mPendingChatTimer = null;
						}
						// Passes a copy because the buffer is cleared on the next line; with an
						// interval of at least 1 this schedules a fresh timer, since the pending
						// one was just dropped.
						callbackRecvMsg(new ArrayList<JSONObject>(mRecvMessageList));
						mRecvMessageList.clear();
					}
				}

			}
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				resolveRoomJid();
				if (mRoomJid == null) {
					if (mIsSearchingRoom) {
						// 이미 서치하고 있기 때문에 다시 검색하지 않는다.

						if (mHasCountryRoom) {
							// 국가별 룸이 있다.
							if (mSearchRoomJid == null)
								mRoomJid = mDefaultCountryRoomJid;
							// With mSearchRoomJid set, registerRoomMessageListener copies it into
							// the null mRoomJid; without it, the default country room is joined.
							registerRoomMessageListener(0);
						}
						return;
					}
					try {
						searchRoomJid();
						// If the search found no room, registerRoomMessageListener reports
						// SE_NOT_EXIST_ROOM.
						registerRoomMessageListener(0);
					} catch (Exception e) {
						e.printStackTrace();
						dispatchEnterLeaveFailCallback(SelvasError.SE_XMPP_EXCEPTION);
					}

				} else {

					// A named room is joined directly, creating it if needed.
					if (mConferenceName == null) {
						registerRoomMessageListener(0);
						return;
					}

					// 이방이 열려있는 방이면 enter하고 그렇지 않으면 디폴트룸(국가별룸)으로 입장하고 비동기적으로 상호입장 방을 알아낸다.
					if (isAvailableEnterRoom(mRoomJid)) {
						// enter room
						registerRoomMessageListener(0);
					} else {
						// Enter default room and find public room.
						mRoomJid = mDefaultCountryRoomJid;
						// Success is dispatched by this join, so the search that follows only sets
						// mSearchRoomJid; leaveChat later moves a still-watching client to it, and
						// a search failure is only logged.
						registerRoomMessageListener(0);
						try {
							searchRoomJid();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Returns true only when room info comes back with an empty subject or a subject equal to
	 * "open" in any case; any Smack error yields false.
	 */
	private boolean isAvailableEnterRoom(String room_jid) {
		boolean result = false;

		XMPPConnection connection = SelvasXmppConnectManager.getInstance().mXmppConnection;
		try {
			RoomInfo info = MultiUserChat.getRoomInfo(connection, room_jid);
			if (info != null) {
				// null일때에는 없는 방이다.
				String tempString = info.getSubject();
				result = tempString.isEmpty() || tempString.equalsIgnoreCase("open");
			}
		} catch (NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPErrorException e) {
			e.printStackTrace();
		} catch (NotConnectedException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The room is left only when no chat listener remains either, because entering the room also
	 * relies on the same joined MultiUserChat.
	 */
	public void unregisterNewChatMessageListener() {
		mNewChatMessageListener = null;
		mIsSendNewChatMessageCallback = false;
		SelvasLog.d(TAG, "[unregisterNewChatMessageListener] mChatListener : " + mChatListener);
		if (mChatListener == null) {
			if (isJoinedRoom()) {
				leaveRoom();
			}
		}
	}

	/**
	 * Clears the chat listener. If the new-chat listener is still set, the room stays joined so
	 * messages keep being buffered.
	 */
	public void leaveChat(Selvas.SelvasResponseListener response_listener) {

		mEnterLeaveListener = response_listener;
		mChatListener = null;
		mIsSendNewChatMessageCallback = false;
		SelvasLog.d(TAG, "[leaveChat] mNewChatMessageListener : " + mNewChatMessageListener);

		if (isJoinedRoom()) {
			if (mNewChatMessageListener == null) {
				leaveRoom();
			} else {
				SelvasLog.d(TAG, "[leaveChat] mRoomJid : " + mRoomJid + ", mSearchRoomJid : " + mSearchRoomJid);
				// The client entered the default room while a different room was found by the
				// search, so it moves to the searched room for new-message watching.
				if (mRoomJid != null && mSearchRoomJid != null && !mRoomJid.equals(mSearchRoomJid)) {
					// 검색된 방으로 다시 join한다.
					leaveRoom();
					// Set to null so registerRoomMessageListener copies mSearchRoomJid; that call
					// dispatches the result first, so the success on the last line then finds no
					// listener.
					mRoomJid = null;
					registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);

				}
			}
		}

		// Reports success even when no room was joined.
		dispatchEnterLeaveSuccessCallback();
	}

	/**
	 * The MultiUserChat stays stored in the connection manager and the packet listener stays on
	 * the connection, so a later registerRoomMessageListener for this JID takes its plain join
	 * branch.
	 */
	public void leaveRoom() {

		MultiUserChat multiUserChat = getMultiUserChat();
		if (multiUserChat != null) {
			try {
				multiUserChat.leave();
			} catch (NotConnectedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Acts only for an entered chat: a client that only watches for new messages is neither
	 * notified nor removed from the room.
	 */
	public void onDisconnectedXmpp() {
		if (mChatListener != null) {
			mChatListener.onDisconnected();
			leaveRoom();
		}
	}

	public void onReconnected() {
		if (mChatListener != null) {
			mChatListener.onReconnected();
			SelvasLog.d(TAG, "[onReconnected] call registerRoomMessageListener");

			// Expects a MultiUserChat stored for mRoomJid, which a completed
			// registerRoomMessageListener provides; the user id is the nickname, as in every join
			// here.
			MultiUserChat multiUserChat = getMultiUserChat();
			try {
				multiUserChat.join(SelvasUserInfoClass.getInstance().getUserId());
			} catch (NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPErrorException e) {
				e.printStackTrace();
			} catch (NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends nothing unless entering completed, meaning a chat listener is set and the room is
	 * joined.
	 */
	public void sendChatMsg(String msg) {

		JSONObject jobj = null;

		if (mChatListener == null) {
			return;
		}

		if (isJoinedRoom() == false)
			return;

		try {
			// Android's default charset is UTF-8, which matches the UTF-8 decoding in makeMsg; for
			// example "hi" is sent as "aGk=" under userdata.message.
			String enc_msg = Base64.encode(msg.getBytes());

			jobj = new JSONObject();
			JSONObject userData = new JSONObject();

			SelvasUserInfoClass user_info = SelvasUserInfoClass.getInstance();

			mMetaData.put("localtime", System.currentTimeMillis());
			mMetaData.put("user_id", user_info.getUserId());
			mMetaData.put("country", user_info.getCountry());
			mMetaData.put("language", user_info.getInternalLanguage());
			mMetaData.put("nickname", user_info.getUserNick());

			userData.put("message", enc_msg);

			jobj.put("metadata", mMetaData);
			jobj.put("userdata", userData);

			MultiUserChat multiUserChat = getMultiUserChat();
			multiUserChat.sendMessage(jobj.toString());
		} catch (NotConnectedException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Joins mRoomJid, or the searched JID when mRoomJid is null, and reports exactly one result to
	 * the enter/leave listener. A missing room gives SE_NOT_EXIST_ROOM, and a Smack failure gives
	 * SE_XMPP_EXCEPTION.
	 */
	void registerRoomMessageListener(final long delay_time) {
		SelvasLog.d(TAG, "[addRoomListener] roomJid : " + mRoomJid);
		SelvasLog.d(TAG, "[addRoomListener] searchRoomJid : " + mSearchRoomJid);

		if (isJoinedRoom()) {
			SelvasLog.d(TAG, "already join the rooom");
			dispatchEnterLeaveSuccessCallback();
			return;
		}

		if (mRoomJid == null) {
			if (mSearchRoomJid == null) {
				dispatchEnterLeaveFailCallback(SelvasError.SE_NOT_EXIST_ROOM);
				return;
			}
			mRoomJid = mSearchRoomJid;
		}

		try {

			MultiUserChat multiUserChat = getMultiUserChat();
			if (multiUserChat == null) {
				// A new MultiUserChat is made only on the first join of this JID; it is stored
				// after joining, and a later call takes the else branch, which only rejoins.
				multiUserChat = new MultiUserChat(SelvasXmppConnectManager.getInstance().mXmppConnection, mRoomJid);
				TimerTask addMessageListener = new TimerTask() {
					@Override
					public void run() {
						SelvasLog.d(TAG, "addMessgeListener");
						// 여기서 채팅 메시지 처리를 위한 리스너를 등록한다.
						messageFilter = new AndFilter(FromMatchesFilter.create(mRoomJid), new MessageTypeFilter(
								Message.Type.groupchat));
						// 본문이 있는 메시지만 받는다.
						messageFilter = new AndFilter(messageFilter, new PacketFilter() {

							@Override
							public boolean accept(Packet packet) {
								// Only Message packets get here because the groupchat type filter
								// runs before this one.
								Message msg = (Message) packet;
								return (msg.getBody() != null);
							}
						});
						// With a delay, this runs on a Timer thread after joining, so packets that
						// arrive in that first interval, such as the history sent on join, never
						// reach mPacketListener.
						SelvasXmppConnectManager.getInstance().mXmppConnection.addPacketListener(mPacketListener,
								messageFilter);

					}
				};
				if (delay_time <= 0) {
					// entering the room: the listener is there before the join, so the room's
					// history (sent on joining) arrives too
					addMessageListener.run();
				}

				// createOrJoin returns true only when this call created the room; under the
				// multi-user chat standard a new room stays locked until its owner submits a
				// configuration form.
				if (mConferenceName == null) {
					// 지정된 방에 들어가는 경우이다.

					if (multiUserChat
							.createOrJoin(SelvasUserInfoClass.getInstance().getUserId()) /* true : create room */) {

						// Create the configuration Form for getting new
						// configuration form.
						Form form = multiUserChat.getConfigurationForm().createAnswerForm();
						List<String> maxUserList = new ArrayList<String>();
						maxUserList.add("0");
						// 채팅방 최대입장 가능인원 설정: only a server whose room form has the field
						if (form.getField("muc#roomconfig_maxusers") != null) {
							form.setAnswer("muc#roomconfig_maxusers", maxUserList);
						}
						multiUserChat.sendConfigurationForm(form);

					} // else: an existing room, which createOrJoin has entered already
				} else
					multiUserChat.join(SelvasUserInfoClass.getInstance().getUserId());

				// Delayed registration starts only after the join above has succeeded.
				if (delay_time > 0) {
					new Timer().schedule(addMessageListener, delay_time);
				}
				SelvasXmppConnectManager.getInstance().setMultiUserChat(mRoomJid, multiUserChat);
			} else {
				multiUserChat.join(SelvasUserInfoClass.getInstance().getUserId());
			}
			dispatchEnterLeaveSuccessCallback();
			return;
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (XMPPErrorException e) {
			e.printStackTrace();
		}

		// Reached only after a Smack exception; the fail dispatch also clears mChatListener.
		dispatchEnterLeaveFailCallback(SelvasError.SE_XMPP_EXCEPTION);
	}

	/**
	 * Lists the hosted rooms of the conference service and sorts them by name into two groups. It
	 * then sets mSearchRoomJid to the least-occupied eligible room, possibly null; the caller
	 * joins afterwards.
	 */
	private void searchRoomJid() throws Exception {
		mIsSearchingRoom = true;

		try {

			mConferenceName = SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "-channel."
					+ SelvasXmppConnectManager.getInstance().mXmppDomain;
			mDefaultCountryRoomJid = SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_0000001@" + mConferenceName; // usa_0000001@0000-channel.localhost
																																	// 디폴트
																																	// 국가별
																																	// 채팅방

			XMPPConnection connection = SelvasXmppConnectManager.getInstance().mXmppConnection;
			Collection<HostedRoom> roomsHosted = MultiUserChat.getHostedRooms(connection, mConferenceName);
			Iterator<HostedRoom> it = roomsHosted.iterator();

			// 방 이름으로 국가별 채널과 다이게스트 채널을 나눈다.
			HostedRoom entry = null;
			String userCountry = SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_";
			ArrayList<String> countriesRooms = new ArrayList<String>();
			ArrayList<String> digestChannelRooms = new ArrayList<String>();

			SelvasLog.d(TAG, "userCountry : " + userCountry);

			while (it.hasNext()) {
				entry = it.next();
				if (entry != null) {
					String tmp = entry.getName().toLowerCase();

					// A name containing the user's country code followed by "_" counts as a
					// country room; other names are checked against the second pattern.
					if (tmp.contains(userCountry)) {
						mHasCountryRoom = true;
						countriesRooms.add(entry.getJid());
					} else if (tmp.contains("00_")) {
						digestChannelRooms.add(entry.getJid());
					}
				}
			}

			// 가장 적은 room을 찾는다.
			int min_count = 999999;
			RoomInfo info;
			String tempString;
			if (countriesRooms.size() > 0) {
				// Only rooms whose subject is empty or "open" qualify. For example, occupants 5
				// "open", 2 "closed" and 3 "" end with the 3-occupant room.
				for (String roomJid : countriesRooms) {
					info = MultiUserChat.getRoomInfo(connection, roomJid);
					tempString = info.getSubject();

					if (!tempString.isEmpty() && !tempString.equalsIgnoreCase("open"))
						continue;
					if (min_count > info.getOccupantsCount()) {
						min_count = info.getOccupantsCount();
						mSearchRoomJid = roomJid;

						SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
					}
				}
			}

			// mSearchRoomJid is not cleared at the start, so a value from an earlier search is
			// kept when no country room qualifies, and then this fallback is skipped.
			if (mSearchRoomJid == null) {
				// 국가별 룸이 없으면 다이게스트 룸 중 인원이 최소인 방으로 다시 지정한다.
				String digestRoomJid = null;
				for (String roomJid : digestChannelRooms) {
					info = MultiUserChat.getRoomInfo(connection, roomJid);
					tempString = info.getSubject();

					// Here only an empty subject qualifies, and min_count is still at its start
					// value, because no country room matched.
					if (tempString.isEmpty()) {
						if (min_count > info.getOccupantsCount()) {
							min_count = info.getOccupantsCount();
							digestRoomJid = roomJid;
						}
					}
				}

				SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
				// May set null, which makes registerRoomMessageListener report SE_NOT_EXIST_ROOM.
				mSearchRoomJid = digestRoomJid;
			}

		} catch (NoResponseException e) {
			e.printStackTrace();
			// Rethrown so the caller's catch reports SE_XMPP_EXCEPTION; the finally clears the
			// search flag on every outcome.
			throw e;
		} catch (XMPPErrorException e) {
			e.printStackTrace();
			throw e;
		} catch (NotConnectedException e) {
			e.printStackTrace();
			throw e;
		} finally {
			mIsSearchingRoom = false;
		}

	}

	/**
	 * Returns null when the body is not JSON, visible is false, userdata or its message is
	 * missing, or Base64 decoding fails; mPacketListener drops such packets.
	 */
	private JSONObject makeMsg(Packet packet) {

		JSONObject json_parsed_msg = null;

		try {
			Message message = (Message) packet;
			JSONObject jobj = new JSONObject(message.getBody());
			String user_id = null;
			String nickname = null;
			boolean visible = true;

			JSONObject meta_data = jobj.optJSONObject("metadata");
			if (meta_data != null) {
				// These defaults apply only when metadata exists; without metadata both stay null,
				// and org.json's put with a null value then leaves those keys out.
				user_id = meta_data.optString("user_id", "000000000");
				nickname = meta_data.optString("nickname", "system");
				visible = meta_data.optBoolean("visible", true);
			}

			JSONObject data = jobj.optJSONObject("userdata");
			if (visible == true && data != null) {
				String enc_msg = data.optString("message", null);

				if (enc_msg != null) {
					String decoded_msg = new String(Base64.decode(enc_msg.getBytes()), "UTF-8");

					json_parsed_msg = new JSONObject();

					json_parsed_msg.put("msg", decoded_msg);
					json_parsed_msg.put("user_id", user_id);
					json_parsed_msg.put("nickname", nickname);

					long msgTime = -1;

					// Messages replayed from history carry a delay stamp, either the current
					// urn:xmpp:delay form or the older jabber:x:delay one.
					DelayInformation delayInfo = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
					if (delayInfo == null)
						delayInfo = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
					if (delayInfo != null)
						msgTime = delayInfo.getStamp().getTime();

					SelvasLog.d(TAG, "msgTime : " + msgTime);

					// msg_time is in epoch milliseconds: the stamp for history, and the receipt
					// time for live messages.
					json_parsed_msg.put("msg_time", msgTime < 0 ? System.currentTimeMillis() : msgTime);
				}
			}

		} catch (JSONException e) {
			SelvasLog.d(TAG, "msg : " + ((Message) packet).toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		return json_parsed_msg;
	}

	/**
	 * Every caller holds the mRecvMessageList lock. With an interval of at least 1, a message at 0
	 * ms schedules delivery at 500 ms for a 500 ms interval, and one arriving at 200 ms joins that
	 * same batch.
	 */
	private void callbackRecvMsg(ArrayList<JSONObject> msgList) {
		SelvasLog.d(TAG, "[callbackRecvMsg] mNotifyInterval : " + mNotifyInterval);
		SelvasLog.d(TAG, "[callbackRecvMsg] msg.size : " + msgList.size());
		if (mNotifyInterval < 1) {
			if (mChatListener != null && msgList.size() > 0)
				mChatListener.onChatMessage(msgList);
		} else if (mPendingChatTimer != null) {
			// messages that come while a notification waits go out with it
			mPendingChatTimer.mMsgObject.addAll(msgList);
		} else {
			mPendingChatTimer = new SelvasChatTimer(new ArrayList<JSONObject>(msgList));
			mSelvasChatTimer = new Timer();
			mSelvasChatTimer.schedule(mPendingChatTimer, mNotifyInterval);
		}
	}

	/**
	 * The task holding the batch that is waiting to be delivered; it is null when none waits, and
	 * it is set and cleared together with mSelvasChatTimer.
	 */
	private SelvasChatTimer mPendingChatTimer = null;

	private void dispatchEnterLeaveSuccessCallback() {
		JSONObject jobj = new JSONObject();

		try {
			jobj.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mEnterLeaveListener != null) {
			mEnterLeaveListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, jobj);
			mEnterLeaveListener = null;
		}
	}

	/**
	 * Clearing mChatListener sends later messages to the buffer path and makes sendChatMsg do
	 * nothing until a new entry. The status is HTTP_OK even on errors; errorCode carries the
	 * failure.
	 */
	private void dispatchEnterLeaveFailCallback(int errorCode) {
		mChatListener = null;
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("result", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mEnterLeaveListener != null) {
			mEnterLeaveListener.onError(HttpURLConnection.HTTP_OK, errorCode, jobj);
			mEnterLeaveListener = null;
		}

	}

	/**
	 * Runs on Smack's listener thread; the lock keeps parsing and delivery ordered with
	 * enterChatRoom's flush and the timer.
	 */
	private PacketListener mPacketListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) throws NotConnectedException {
			SelvasLog.d(TAG, "getMessage");

			synchronized (mRecvMessageList) {
				JSONObject msgObj = makeMsg(packet);
				if (msgObj != null) {
					SelvasLog.d(TAG, "msgObj : " + msgObj);

					if (mChatListener != null) {
						ArrayList<JSONObject> tmlList = new ArrayList<JSONObject>();
						tmlList.add(msgObj);
						callbackRecvMsg(tmlList);
					} else if (mNewChatMessageListener != null) {
						if (mRecvMessageList == null) {
							mRecvMessageList = new ArrayList<JSONObject>();
						}

						mRecvMessageList.add(msgObj);
						// Keeps the 20 most recent messages: the 21st drops the oldest.
						if (mRecvMessageList.size() > 20) {
							// 최근 20개만 유지한다.
							mRecvMessageList.remove(0);
						}

						// The new-chat listener hears only about the first buffered message until
						// the flag is reset.
						if (!mIsSendNewChatMessageCallback) {
							mIsSendNewChatMessageCallback = true;
							if (mNewChatMessageListener != null)
								mNewChatMessageListener.onHasNewChatListener();
						}
					}
				}
			}
		}
	};

	/**
	 * Carries one batch and delivers it on the Timer's thread; the pending fields are cleared
	 * under the lock, so the next message starts a new batch.
	 */
	class SelvasChatTimer extends TimerTask {

		/**
		 * Grown by callbackRecvMsg while pending, and moved back into the buffer by enterChatRoom
		 * when it cancels the timer.
		 */
		ArrayList<JSONObject> mMsgObject = null;

		public SelvasChatTimer(ArrayList<JSONObject> jobj) {
			mMsgObject = jobj;
		}

		@Override
		public void run() {
			synchronized (mRecvMessageList) {
				mPendingChatTimer = null;
				mSelvasChatTimer = null;
				if (mChatListener != null && mMsgObject.size() > 0)
					mChatListener.onChatMessage(mMsgObject);
			}
		}

	}
}
