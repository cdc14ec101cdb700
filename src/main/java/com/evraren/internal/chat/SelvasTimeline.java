/*
 * Keeps a single clan timeline session that loads a category from the server, lists and posts
 * timeline entries, and tells the app when new entries exist. startTimelineSession must run first:
 * it resets the state and fetches the category id, and only after that succeeds do listing and
 * background polling work. Two notification modes share the fields. While no refresh listener is
 * set, a one-shot timer re-arms itself and asks the server for the latest entry time, comparing it
 * with the time stored by the last list fetch. While a refresh listener is set, polling stops and
 * the session joins an XMPP multi-user chat room for the clan, whose messages from other users
 * trigger that listener; posting an entry also sends its text into the room.
 */
package com.evraren.internal.chat;

import android.util.Log;

import com.evraren.api.Constants;
import com.evraren.api.Selvas.SelvasResponseListener;
import com.evraren.api.SelvasError;
import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the shared instance from getInstance; all session state lives in the fields below,
 * so starting a new session replaces the previous one.
 */
public class SelvasTimeline {
	private String TAG = SelvasTimeline.class.getSimpleName();

	private static SelvasTimeline sSelvasTimeline = null;

	/**
	 * Created lazily on the first call and returned on every later call; only startTimelineSession
	 * resets the session fields.
	 */
	public static SelvasTimeline getInstance() {
		if (sSelvasTimeline == null) {
			sSelvasTimeline = new SelvasTimeline();
		}
		return sSelvasTimeline;
	}

	/**
	 * Delay in milliseconds before the next poll of the latest entry time; it is read each time
	 * the timer is armed, so changes apply from the next poll.
	 */
	private long NEW_TIMELINE_INTERVAL = 10 * 1000;
	/**
	 * Id of the newest entry from the last list fetch; while it is -1 (or any value up to 0),
	 * getTimeLineList returns the whole list instead of only newer entries.
	 */
	private int mLastTimeLineId = -1;
	/**
	 * Set by the category request; it stays -1 until that succeeds, and getTimeLineList refuses to
	 * run while it is negative.
	 */
	private int mCategoryId = -1;
	private String mClanId = null;

	/**
	 * Room address built in enterClanChatRoom; it is also the key for the cached chat object that
	 * leaveClanChatRoom and registerTimeLine look up.
	 */
	private String mRoomJid = null;

	/**
	 * Told once about the outcome of the category request, then cleared.
	 */
	private SelvasResponseListener mInitListener = null;
	/**
	 * Polling-mode listener: receives a plain true result when the server has an entry newer than
	 * the last one listed.
	 */
	private SelvasResponseListener mNewTimeLineListener = null;
	/**
	 * Live-mode listener: while set, polling is off, and room messages from others as well as the
	 * caller's own successful posts trigger it.
	 */
	private SelvasResponseListener mRefreshTimeLineListener = null;

	/**
	 * Timer for the next poll; a fresh Timer replaces it every time polling is armed.
	 */
	private Timer mTimeLineTimer = null;

	/**
	 * Stops any earlier session first, so its timer and new-timeline listener cannot fire for the
	 * new clan, then clears the ids so the next list fetch is a full one. The init listener hears
	 * the result of the category request issued at the end, and polling begins only if that
	 * request succeeds.
	 */
	public void startTimelineSession(String clanId, SelvasResponseListener boardListener, SelvasResponseListener initListener){
		Log.d(TAG, "startTimelineSession");
		stopTimelineSession();
		mLastTimeLineId = -1;
		mCategoryId = -1;
		mClanId = clanId;
		mNewTimeLineListener = boardListener;
		mInitListener = initListener;
		getTimeLineCategory(clanId);
	}

	/**
	 * Synchronized on the same lock as TimeLineTimer.run, so a poll in progress cannot re-arm the
	 * timer after this clears the listener. The room is left only in polling mode; while a refresh
	 * listener is set, the room membership is kept.
	 */
	public synchronized void stopTimelineSession(){
		SelvasLog.d(TAG, "stopTimelineSession");
		mNewTimeLineListener = null;
		stopPollingForHasNewTimeline();
	if (mRefreshTimeLineListener == null)
		leaveClanChatRoom();
	}

	/**
	 * Switches between the two modes: a non-null listener joins the clan room and stops polling,
	 * and null leaves the room and re-arms polling. Polling is re-armed even when no new-timeline
	 * listener is set; the timer task then simply does not schedule again.
	 */
	public void setRefreshTimeLineListener(SelvasResponseListener listener) {
		mRefreshTimeLineListener = listener;
		if (listener == null) {
			leaveClanChatRoom();
			startPollingForHasNewTimeline();
		} else {
			enterClanChatRoom();
			stopPollingForHasNewTimeline();
		}
	}

	/**
	 * Takes seconds, so 5 becomes 5000 ms. The pending timer keeps its old delay, and the new
	 * value applies from the next arming.
	 */
	public void setTimeLineCheckInterval(int intervalTime) {
		NEW_TIMELINE_INTERVAL = intervalTime * 1000;
	}

	/**
	 * Does nothing unless the XMPP connection is authenticated. It joins with mIdPw as the
	 * nickname, which is the value mPacketListener compares against to drop the user's own
	 * messages.
	 */
	private void enterClanChatRoom() {
		SelvasLog.d(TAG, "SelvasXmppConnectManager.getInstance().isAuthenticated() : " + SelvasXmppConnectManager.getInstance().isAuthenticated());
		if (SelvasXmppConnectManager.getInstance().isAuthenticated()) {
			// The room address is the game client id followed by the clan id, on the conference
			// subdomain of the XMPP domain, so each clan of each game gets its own room.
			mRoomJid = SelvasAppInfoClass.getInstance().getGameClientId() + mClanId + "@conference." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			SelvasLog.d(TAG, "mRoomJid : " + mRoomJid);
			// A chat object cached by an earlier entry is reused and just rejoined; a new one is
			// created and cached only after its create-or-join step succeeds.
			MultiUserChat multiUserChat = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
			try {
				if (multiUserChat == null) {
					multiUserChat = new MultiUserChat(SelvasXmppConnectManager.getInstance().mXmppConnection, mRoomJid);
					// A true result means this call created the room; under XEP-0045 a new room
					// stays locked until its owner submits a configuration form, so the form is
					// answered and sent here.
					if (multiUserChat.createOrJoin(SelvasXmppConnectManager.getInstance().mIdPw)) {

						Form submitForm = multiUserChat.getConfigurationForm().createAnswerForm();
						List<String> maxUser = new ArrayList<String>();
						maxUser.add("0");
						// only a server whose room form has the field takes the occupant limit
						if (submitForm.getField("muc#roomconfig_maxusers") != null) {
							submitForm.setAnswer("muc#roomconfig_maxusers", maxUser);
						}
						multiUserChat.sendConfigurationForm(submitForm);

					} else {
						multiUserChat.join(SelvasXmppConnectManager.getInstance().mIdPw);
					}

					// Cached under the room address, so later calls of this method,
					// leaveClanChatRoom and registerTimeLine find the same object.
					SelvasXmppConnectManager.getInstance().setMultiUserChat(mRoomJid, multiUserChat);
				}else {
					multiUserChat.join(SelvasXmppConnectManager.getInstance().mIdPw);
				}

				// The message listener is attached 2000 ms after the join on a separate one-shot
				// timer, so group messages that arrive in that window are not passed to it.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// one task: its timer thread ends with it
						t.cancel();
						// Accepts only group-chat messages from this room's address, from any
						// occupant, that carry a body; stanzas without a body are ignored.
						messageFilter = new AndFilter(FromMatchesFilter.create(mRoomJid), new MessageTypeFilter(Message.Type.groupchat));
						messageFilter = new AndFilter(messageFilter, new PacketFilter() {
							@Override
							public boolean accept(Packet packet) {
								Message message = (Message) packet;
								if (message.getBody() != null) {
									return true;
								}

								return false;
							}
						});
						SelvasXmppConnectManager.getInstance().mXmppConnection.addPacketListener(mPacketListener, messageFilter);
					}
				}, 2000);
			} catch (SmackException.NoResponseException e) {
				// Any failure while joining or configuring is only printed; the listener timer is
				// then never set up, so the session stays in live mode without receiving room
				// messages.
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (SmackException e) {
				e.printStackTrace();
			}
		}
	}

	private PacketFilter messageFilter;

	/**
	 * Runs for each accepted room message and only reports that something new arrived; the message
	 * text is not passed on.
	 */
	private PacketListener mPacketListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			Message message = (Message) packet;
			SelvasLog.d(TAG, "msg : " + message.getBody());

			// The sender address has the form room/nickname, so index 1 is the nickname that is
			// compared with mIdPw below; a message from the room itself has no nickname.
			String[] from_data = message.getFrom().split("/");
			String sender = from_data.length > 1 ? from_data[1] : "";

			// With no mIdPw there is no way to recognise our own posts, so nothing is reported.
			if (SelvasXmppConnectManager.getInstance().mIdPw == null || SelvasXmppConnectManager.getInstance().mIdPw.length() < 1) {
				return;
			}

			// registerTimeLine already reports this user's own posts locally, so the room's echo
			// of them is dropped to avoid a second notification.
			if (SelvasXmppConnectManager.getInstance().mIdPw.equals(sender)) {
				SelvasLog.d(TAG, "this time-line was written by myself, mIdPw : " + SelvasXmppConnectManager.getInstance().mIdPw);
				return;
			}

			sendIncomingNewTimeLine();
		}
	};

	/**
	 * Leaves the room only if it was joined, but removes the packet listener in every case, so a
	 * later enterClanChatRoom starts with no listener attached.
	 */
	private void leaveClanChatRoom() {
		Log.d(TAG, "leaveClanChatRoom");
		MultiUserChat multiUserChat = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
		if (multiUserChat != null && multiUserChat.isJoined()) {
			try {
				multiUserChat.leave();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}

		XMPPConnection xmppConnection = SelvasXmppConnectManager.getInstance().mXmppConnection;
		if (null != xmppConnection) {
			xmppConnection.removePacketListener(mPacketListener);
		}
	}

	/**
	 * Asks the server for the clan's timeline categories and keeps the category_id of the first
	 * one. Each path that reports an outcome calls mInitListener and then clears it, so it is told
	 * at most once.
	 */
	private void getTimeLineCategory(String clanId){
		JSONObject reqObject = new JSONObject();
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();

		try {
			headers.put("x-profile", "v1n");
			params.put("game_clan_id", clanId);
			reqObject.put("object", Constants.ApiURL.GET_TIMELINE_CATEGORY);
			reqObject.put("method", "POST");
			reqObject.put("argument", params);
			reqObject.put("header", headers);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(reqObject, new ResponseListener() {
			public void onResponse(String elapsedTime, String requestId, int http_code, String body) {
				if(http_code != HttpURLConnection.HTTP_OK){
					if(mInitListener != null) {
						JSONObject result = new JSONObject();
						try {
							result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mInitListener.onError(http_code, SelvasError.SE_HTTP_ERROR, result);
						mInitListener = null;
					}
					return;
				}

				try {
					JSONObject responseJson = new JSONObject(body);
					SelvasLog.d(TAG,"[getClanCategory] responseJson : " + responseJson);

					int error = responseJson.optInt("error");
					// The error code is removed, so the object passed to the init listener on
					// failure holds only the server's remaining fields.
					responseJson.remove("error");

					if(SelvasError.RESULT_CODE_SUCCESS == error){
						JSONArray jsonArray = responseJson.optJSONArray("result");
						// A missing or empty list counts as failure: there is no category, so
						// polling is not started.
						if (jsonArray == null || jsonArray.length() == 0) {
							sendInitFail(http_code);
							return;
						}

						JSONObject jsonObject = jsonArray.optJSONObject(0);
						// A first entry without category_id yields -1 and is treated as failure.
						mCategoryId = jsonObject.optInt("category_id", -1);
						if (mCategoryId > -1) {
							// Polling is armed before the init listener is told, so the first
							// check runs NEW_TIMELINE_INTERVAL after success.
							startPollingForHasNewTimeline();
							sendInitSuccess();
						} else {
							sendInitFail(http_code);
						}
					} else {
						if (mInitListener != null) {
							mInitListener.onError(http_code, SelvasError.SE_HTTP_ERROR, responseJson);
							mInitListener = null;
						}
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Needs a category from a successful session start; otherwise it fails at once with status 200
	 * and the not-initialised code. Both list modes return entries oldest first, as objects with
	 * id, create_time, nick_name, message (taken from the server's title) and user_id, wrapped as
	 * result.timelineList.
	 */
	public void getTimeLineList(final SelvasResponseListener listener){
		if (mCategoryId < 0) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", "Timeline did not initialize");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listener.onError(HttpURLConnection.HTTP_OK, SelvasError.SE_SELVAS_TIMELINE_NOT_INIT, result);
			return;
		}

		JSONObject reqObject = new JSONObject();
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();

		try {
			headers.put("x-profile", "v1n");
			// Asks for up to 100 entries of the session's category.
			params.put("count", 0);
			params.put("category_id", mCategoryId);
			params.put("limit_count", 100);
			reqObject.put("object", Constants.ApiURL.GET_TIMELINE_LIST);
			reqObject.put("method", "POST");
			reqObject.put("argument", params);
			reqObject.put("header", headers);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(reqObject, new ResponseListener() {
			public void onResponse(String elapsedTime, String requestId, int http_code, String body) {
				if(http_code != HttpURLConnection.HTTP_OK){
					JSONObject result = new JSONObject();
					try {
						result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listener.onError(http_code, SelvasError.SE_HTTP_ERROR, result);
					return;
				}

				try {
					JSONObject responseJson = new JSONObject(body);
					int error = responseJson.optInt("error");
					responseJson.remove("error");

					if(SelvasError.RESULT_CODE_SUCCESS == error){
						JSONArray jsonArray = responseJson.optJSONArray("result");

						int totalSize = 0;
						// A missing result array is handled like an empty one: success with an
						// empty timelineList and no change to the stored id or time.
						if(jsonArray == null){
							totalSize = 0;
						}else{
							totalSize = jsonArray.length();
						}

						JSONObject result = new JSONObject();
						JSONArray subTimeLineArray = new JSONArray();

						if(totalSize > 0) {
							SelvasLog.d(TAG, "[getTimeLineList] mLastTimeLineId : " + mLastTimeLineId);

							JSONObject _obj;
							// Incremental mode. With last id 40 and server ids 43, 42, 41, 40, 39,
							// the loop takes 43, 42 and 41, stops at 40, and the sort gives 41,
							// 42, 43. An entry without article_id reads as 0 and also ends the
							// scan.
							if (mLastTimeLineId > 0) {
								// the server returns newest first; collect only entries newer than the last one seen
								for(int i = 0; i < totalSize; i++){
									_obj = jsonArray.optJSONObject(i);
									if (mLastTimeLineId >= _obj.optInt("article_id")) {
										break;
									}

									_obj = jsonArray.optJSONObject(i);
									JSONObject sub_list_obj = new JSONObject();
									sub_list_obj.put("id", _obj.optInt("article_id"));
									sub_list_obj.put("create_time", _obj.optLong("create_time"));
									sub_list_obj.put("nick_name", _obj.optString("nick_name"));
									sub_list_obj.put("message", _obj.optString("title"));
									sub_list_obj.put("user_id", _obj.optString("user_id"));

									subTimeLineArray.put(sub_list_obj);
								}

								if (subTimeLineArray.length() > 1) {
									subTimeLineArray = Util.sortJSONArray(subTimeLineArray, new Comparator<JSONObject>() {
										@Override
										public int compare(JSONObject lhs, JSONObject rhs) {
											return lhs.optInt("id") - rhs.optInt("id");
										}
									});
								}
							} else {
								// Full mode: walks the newest-first array backwards, so the caller
								// gets the oldest entry first.
								for (int i=totalSize-1;i>=0;i--){
									_obj = jsonArray.optJSONObject(i);

									JSONObject sub_list_obj = new JSONObject();
									sub_list_obj.put("id", _obj.optInt("article_id"));
									sub_list_obj.put("create_time", _obj.optLong("create_time"));
									sub_list_obj.put("nick_name", _obj.optString("nick_name"));
									sub_list_obj.put("message", _obj.optString("title"));
									sub_list_obj.put("user_id", _obj.optString("user_id"));

									subTimeLineArray.put(sub_list_obj);
								}
							}

							// Index 0 is the newest entry. Its id limits the next incremental
							// fetch, and its create_time is stored for hasNewTimeLine to compare
							// against, which marks everything up to it as seen.
							JSONObject latestObj = jsonArray.optJSONObject(0);
							mLastTimeLineId = latestObj.getInt("article_id");
							SharedUtil.getInstance().putLastTimeLineTime(latestObj.optLong("create_time"));
						}

						SelvasLog.d(TAG,"[getTimeLineList] subTimeLineArray : " + subTimeLineArray);

						JSONObject timeLineList = new JSONObject();
						timeLineList.put("timelineList", subTimeLineArray);

						result.put("result", timeLineList);
						listener.onSuccess(http_code, error, result);
					}else{
						//error
						responseJson.remove("error");
						listener.onError(http_code, error, responseJson);
					}

				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts the text as a new entry in the current category. On success the caller is told first,
	 * then the local refresh listener, then the text is sent into the clan room so members in live
	 * mode are notified. A failed room send is only logged and does not change the reported
	 * success.
	 */
	public void registerTimeLine(final String message, final SelvasResponseListener listener){
		JSONObject reqObject = new JSONObject();
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();

		try {
			headers.put("x-profile", "v1n");
			params.put("category_id", mCategoryId);
			params.put("title", message);
			reqObject.put("object", Constants.ApiURL.REGIST_TIMELINE);
			reqObject.put("method", "POST");
			reqObject.put("argument", params);
			reqObject.put("header", headers);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(reqObject, new ResponseListener() {
			public void onResponse(String elapsedTime, String requestId, int http_code, String body) {
				if(http_code != HttpURLConnection.HTTP_OK){
					JSONObject result = new JSONObject();
					try {
						result.put("result", SelvasString.getString(SelvasString.se_str_HTTP_REQUEST_FAIL));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					listener.onError(http_code, SelvasError.SE_HTTP_ERROR, result);
					return;
				}

				try {
					JSONObject responseJson = new JSONObject(body);
					int error = responseJson.optInt("error");
					responseJson.remove("error");

					if(SelvasError.RESULT_CODE_SUCCESS == error){
						JSONObject result = new JSONObject();
						result.put("result", SelvasString.getString(SelvasString.se_str_REQUEST_SUCCESS));
						listener.onSuccess(http_code, error, result);
						sendIncomingNewTimeLine();

						// Without a cached chat object, meaning the room was never entered, the
						// room send is skipped.
						MultiUserChat multiUserChat = SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);

						if (multiUserChat != null) {
							try {
								multiUserChat.sendMessage(message);
							} catch (SmackException.NotConnectedException e) {
								SelvasLog.d(TAG,e.getMessage());
							} catch (XMPPException e) {
								SelvasLog.d(TAG,e.getMessage());
							}
						}

					}else{
						//error
						listener.onError(http_code, error, responseJson);
					}

				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the server for the clan's latest entry time and compares it with the create_time stored
	 * by the last getTimeLineList. With a stored 1000 and a server value of 1500 it notifies;
	 * equal values give no notification. Because only a list fetch updates the stored time, each
	 * poll keeps notifying until the app fetches the list. Non-200 replies and parse failures
	 * produce no callback.
	 */
	void hasNewTimeLine(){
		JSONObject reqObject = new JSONObject();
		JSONObject headers = new JSONObject();
		JSONObject params = new JSONObject();

		try {
			headers.put("x-profile", "v1n");
			params.put("game_clan_id", mClanId);
			reqObject.put("object", Constants.ApiURL.GET_LAST_TIMELINE_TIME);
			reqObject.put("method", "POST");
			reqObject.put("argument", params);
			reqObject.put("header", headers);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestHandler.getInstance().request(reqObject, new ResponseListener() {
			public void onResponse(String elapsedTime, String requestId, int http_code, String body) {
				if(http_code != HttpURLConnection.HTTP_OK){
					return;
				}

				try {
					JSONObject responseJson = new JSONObject(body);
					int error = responseJson.optInt("error");

					if(SelvasError.RESULT_CODE_SUCCESS == error){
						Long lastClanArticleTime = responseJson.optLong("result");
						Long lastShownArticleTime = SharedUtil.getInstance().getLastTimeLineTime();

						SelvasLog.d(TAG,"lastClanArticleTime : " + lastClanArticleTime);
						SelvasLog.d(TAG,"lastShowClanArticleTime : " + lastShownArticleTime);
						SelvasLog.d(TAG,"lastShowClanArticleTime < lastClanArticleTime : " + (lastShownArticleTime < lastClanArticleTime));

						if (lastShownArticleTime < lastClanArticleTime) {
							sendHasNewTimeLine();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Cancels any pending timer and arms a new one-shot delay, so at most one poll is pending.
	 * When this is called from TimeLineTimer.run, cancelling the timer that runs the task lets
	 * that task finish and ends its thread, while the new Timer carries the next poll.
	 */
	private void startPollingForHasNewTimeline(){
		if(mTimeLineTimer != null){
			mTimeLineTimer.cancel();
			mTimeLineTimer = null;
		}
		if(mTimeLineTimer == null) {
			mTimeLineTimer = new Timer();
		}
		SelvasLog.d(TAG,"startPollingForHasNewTimeline");
		// A single delay, not a repeat; polls repeat only because TimeLineTimer re-arms.
		mTimeLineTimer.schedule(new TimeLineTimer(), NEW_TIMELINE_INTERVAL);
	}

	/**
	 * Does nothing when no timer is pending.
	 */
	private void stopPollingForHasNewTimeline(){
		if(mTimeLineTimer != null){
			mTimeLineTimer.cancel();
			mTimeLineTimer = null;
		}
	}

	/**
	 * One instance per arming. hasNewTimeLine sends its request asynchronously, so the next poll
	 * is timed from when this one was sent, not from its reply.
	 */
	class TimeLineTimer extends TimerTask{

		@Override
		public void run() {
			// Polling continues only while there is a new-timeline listener and no refresh
			// listener. Once either condition changes, the timer is not re-armed and the loop
			// stops.
			// under the timeline's lock, so a session stopped meanwhile is not re-armed
			synchronized (SelvasTimeline.this) {
				if (mRefreshTimeLineListener == null) {
					if(mNewTimeLineListener != null){
						hasNewTimeLine();
						startPollingForHasNewTimeline();
					}
				}
			}
		}
	}

	/**
	 * Reports only in polling mode; the mode is checked again here because it can change while a
	 * request is in flight.
	 */
	private void sendHasNewTimeLine() {
		JSONObject result = new JSONObject();
		try {
			result.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mRefreshTimeLineListener == null) {
			if(mNewTimeLineListener != null) {
				mNewTimeLineListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
			}
		}
	}

	/**
	 * Reports only in live mode; with no refresh listener set, a post or room message produces no
	 * callback.
	 */
	private void sendIncomingNewTimeLine() {
		JSONObject result = new JSONObject();
		try {
			result.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mRefreshTimeLineListener != null) {
			mRefreshTimeLineListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
		}
	}

	/**
	 * Clears the init listener after the call, so only the first outcome of a session start is
	 * reported.
	 */
	private void sendInitSuccess() {
		if (mInitListener != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", "TimeLine is connected");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mInitListener.onSuccess(HttpURLConnection.HTTP_OK, SelvasError.RESULT_CODE_SUCCESS, result);
			mInitListener = null;
		}
	}

	/**
	 * Used for an empty category list or a missing category id; it reports the unknown-error code
	 * with the response's HTTP status.
	 */
	private void sendInitFail(int responseCode) {
		if (mInitListener != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", SelvasString.getString(SelvasString.se_str_UNKNOWN_ERROR));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mInitListener.onError(responseCode, SelvasError.UNKNOWN, result);
			mInitListener = null;
		}
	}

}
