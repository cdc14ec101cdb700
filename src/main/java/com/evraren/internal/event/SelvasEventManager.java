/*
 * Builds the list of event banners to show from a JSON array, shows each one as a popup or list
 * page dialog, and acts as their shared listener. show must be called after construction; it
 * creates the pages on the UI thread. Each page reports onLoad once it has loaded and onFinish
 * when it closes. onLoad counts reports, and when the count reaches the number of banners shown it
 * reveals the popups, or the list page if there are none. onFinish stores the per-banner "do not
 * show today" day and either ends the run through done or, once every popup has closed, reveals
 * the list page; after done, both callbacks return at once.
 */
package com.evraren.internal.event;

import android.app.Activity;

import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이벤트 배너 팝업 관리를 위한 클래스.
 */
public class SelvasEventManager implements SelvasEventPopupListener {

    /**
     * Cleared by done when a run ends.
     */
    public static boolean IS_PROGRESS;

    public static String TAG = "SelvasEventManager";
    /**
     * Key added to each banner's JSON to carry its initial checkbox state into its page.
     */
    static String IS_CHECK_SHOW_OPTION = "isCheckShowOption";

    private Activity mActivity = null;
    /**
     * Whether pages offer the "do not show today" option; when false, every banner is kept
     * regardless of stored days.
     */
    private boolean mIsShowOption = true;
    private JSONArray mEventPopupListArray = null;
    private SelvasEventListPage mEventListPage = null;
    /**
     * Popup pages keyed by banner id in creation order, which onLoad uses to assign display
     * indexes.
     */
    private LinkedHashMap<Integer, SelvasEventPopupPage> mEventPopupPageList = null;

    /**
     * Counts onLoad reports, including those made for popups closed before they loaded.
     */
    private int mEventDidFinishCount = 0;
    /**
     * Counts popups closed one at a time, that is, with withFinishAll false.
     */
    private int mDidClosePopupCount = 0;
    /**
     * Number of entries added to the show list; onLoad reveals pages when its count reaches this.
     */
    private int mShownEventNumber = 0;
    private boolean mIsDone = false;
    SharedUtil mSharedUtil;
    /**
     * Ids of banners that reported a real load; created fresh in show.
     */
    private List<Integer> mLoadedBannerIdList = null;
    /**
     * Ids of popups closed before loading, which are skipped when popups are revealed.
     */
    private List<Integer> mFinishedBannerIdList = null;

    public SelvasEventManager(Activity activity, JSONArray eventList, boolean isShowOption, boolean isForceShow) {
        mActivity = activity;
        mIsShowOption = isShowOption;
        mIsDone = false;

        mEventPopupListArray = new JSONArray();
        mSharedUtil = SharedUtil.getInstance();
        mEventPopupPageList = new LinkedHashMap<>();

        JSONObject jsonItem;
        for (int i = 0, size = eventList.length(); i < size; i++) {
            jsonItem = eventList.optJSONObject(i);
            if (jsonItem == null)
                continue;

            // With the option on, a banner stopped for today is dropped unless isForceShow keeps
            // it; for example, a stopped banner under isForceShow is added with its checkbox
            // pre-checked. With the option off, every entry is kept unchecked.
            if (isShowOption) {
                int bannerId = jsonItem.optInt("banner_id", -1);
                boolean isUncheck = isUncheckShowOption(bannerId);

                if (isForceShow) {
                    putShowEventPopupList(jsonItem, isUncheck);
                } else {
                    if (isUncheck) {
                        putShowEventPopupList(jsonItem, isUncheck);
                    }
                }
            } else {
                putShowEventPopupList(jsonItem, true);
            }
        }

        // Sorted by ascending priority, with a missing priority counting as 0; for example,
        // priorities 3, 1, 2 become 1, 2, 3, which is the order show creates the pages in.
        if (mEventPopupListArray.length() > 1)
            mEventPopupListArray = Util.sortJSONArray(mEventPopupListArray, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    JSONObject jObjLhs = (JSONObject) lhs;
                    JSONObject jObjRhs = (JSONObject) rhs;
                    return jObjLhs.optInt("priority") - jObjRhs.optInt("priority");
                }
            });
    }

    @Override
    public synchronized void onFinish(int bannerId, boolean isCheckBox, boolean withFinishAll) {
        SelvasLog.d(TAG, "[onFinish] mIsDone : " + mIsDone + ", bannerId : " + bannerId);
        if (mIsDone)
            return;

        // A checked box stores today's yyyyMMdd day for the banner, which isUncheckShowOption
        // compares against on the next run; an unchecked box stores null.
        if (isCheckBox) {
            String todayDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            mSharedUtil.putStopShowEventId(String.valueOf(bannerId), todayDay);
        } else {
            mSharedUtil.putStopShowEventId(String.valueOf(bannerId), null);
        }

        // The list page always reports with withFinishAll true, which ends the whole run.
        if (withFinishAll) {
            done();
        } else {
            mDidClosePopupCount++;

            if (mDidClosePopupCount == mEventPopupPageList.size()) {    //다 끝나면
                if (mEventListPage != null) {    // 리스트형 배너가 시작한 상태라면
                    mEventListPage.setVisibility(true, 0);
                } else {    // 리스트형 배너가 시작전이면
                    done();
                }
            } else {
                // A popup closed before it loaded still counts toward the load total (and may be
                // the last report the reveal waits for) and is excluded when popups are revealed.
                if (!mLoadedBannerIdList.contains(bannerId)) {
                    mFinishedBannerIdList.add(bannerId);
                    onLoad(null, bannerId, false);
                }
            }
        }
    }

    @Override
    public synchronized void onLoad(ISelvasEventPage page, int bannerId, boolean loaded) {
        SelvasLog.d(TAG, "[onLoad] mIsDone : " + mIsDone + ", bannerId : " + bannerId);
        if (mIsDone)
            return;

        mEventDidFinishCount++;

        if (loaded)
            mLoadedBannerIdList.add(bannerId);

        // Reveal happens once the count equals the number of banners shown; for example, with
        // three banners, the third report, real or counted on early close, triggers it.
        if (mEventDidFinishCount == mShownEventNumber) {    //다 띄웠으면
            if (mEventPopupPageList.size() > 0) {
                Iterator<Integer> iterator = mEventPopupPageList.keySet().iterator();
                // Ids are walked in creation order while the index counts down from size-1,
                // skipping popups closed early; for example, popups A, B and C with B closed early
                // give A index 2 and C index 1.
                int index = mEventPopupPageList.size() - 1;
                while (iterator.hasNext()) {
                    int key = iterator.next();
                    if (!mFinishedBannerIdList.contains(key)) {
                        mEventPopupPageList.get(key).setVisibility(true, index);
                        index--;
                    }
                }
            } else {
                // With no popups, the list page is revealed at once.
                if (mEventListPage != null) {    // 리스트형 배너가 있는 상태면
                    mEventListPage.setVisibility(true, 0);
                }
            }
        }
    }

    /**
     * Stores the inverse of isUnchecked as the initial checkbox state and counts each added entry,
     * popup or list, toward mShownEventNumber.
     */
    private void putShowEventPopupList(JSONObject json, boolean isUnchecked) {
        try {
            json.put(IS_CHECK_SHOW_OPTION, !isUnchecked);
            mEventPopupListArray.put(json);
            if ("list".equals(json.optString("banner_type_namne"))) {   // 리스트형 배너가 있다면
                mShownEventNumber++;
            } else {
                mShownEventNumber++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the banner should be shown. Negative ids and banners with no stored day
     * always qualify; otherwise the banner shows only when the stored day differs from today's
     * yyyyMMdd string, so a stop lasts until the local date changes.
     */
    private boolean isUncheckShowOption(int bannerId) {
        if (bannerId < 0)
            return true;

        String prevDay = mSharedUtil.getStopShowEventId(String.valueOf(bannerId));
        if (prevDay == null)
            return true;

        String todayDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        return !todayDay.equals(prevDay);
    }

    public void show() {
        // Ending through done when there is nothing to show still clears IS_PROGRESS.
        if (mActivity == null || mEventPopupListArray == null) {
            done();
            return;
        }

        final int size = mEventPopupListArray.length();
        if (size < 1) {
            done();
            return;
        }

        // Fresh lists for this run, read and filled by onLoad and onFinish.
        mLoadedBannerIdList = new ArrayList<>();
        mFinishedBannerIdList = new ArrayList<>();

        // Dialogs are created and shown on the UI thread, so show can be called from another
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject json;
                    for (int i = 0; i < size; i++) {
                        json = mEventPopupListArray.optJSONObject(i);
                        String url = json.optString("banner_url");
                        int bannerId = json.optInt("banner_id");
                        String bannerType = json.optString("banner_type_name");
                        boolean isCheckShowOption = json.optBoolean(IS_CHECK_SHOW_OPTION, false);

                        if ("list".equals(bannerType)) {
                            // The list page uses its progress bar only when it is the sole entry.
                            boolean isOnly = (size == 1);

                            // The final true makes the list page show the localized event-list
                            // title.
                            mEventListPage = new SelvasEventListPage(mActivity,url, bannerId, isCheckShowOption, mIsShowOption, isOnly, true, SelvasEventManager.this);
                            mEventListPage.show();

                        } else {
                            SelvasEventPopupPage popupPage = new SelvasEventPopupPage(mActivity, url, bannerId, isCheckShowOption, mIsShowOption, SelvasEventManager.this);
                            // Keyed by banner id; onLoad later reveals popups in this insertion
                            // order.
                            mEventPopupPageList.put(bannerId, popupPage);
                            popupPage.show();
                        }
                    }

                } catch (Exception e) {
                    // Any exception stops the remaining pages from being created and is only
                    // printed.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Ends the run: mIsDone makes later callbacks return early, and the references to the activity
     * and the pages are dropped.
     */
    private void done() {
        mIsDone = true;
        mEventPopupPageList = null;
        mEventListPage = null;
        mActivity = null;
        mIsShowOption = true;
        mEventPopupListArray = null;
        mEventDidFinishCount = 0;
        mDidClosePopupCount = 0;
        mShownEventNumber = 0;
        mLoadedBannerIdList = null;
        IS_PROGRESS = false;
    }

}
