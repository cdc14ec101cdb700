package com.evraren.internal.statisticsLog.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds custom fields and the channel shared by all statistics logs; the state is static, so it
 * survives any number of getInstance calls.
 */
public class SelvasStatisticsV2Custom {

    private static SelvasStatisticsV2Custom sInstance;
    private static JSONObject mCustom;
    private static String mChannel;

    public static SelvasStatisticsV2Custom getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2Custom();
        }
        return sInstance;
    }

    /**
     * 통계에서 공통으로 기록할 커스텀 정보들을 업데이트 한다.
     *
     * @param type               params 의 key
     * @param customDescriptions value 값
     */
    public void update(SelvasStatisticsV2Constants.StatisticsV2Custom type, String customDescriptions) {
        try {
            if (mCustom == null) {
                mCustom = new JSONObject();
            }
            // Writing the same key again replaces its earlier value.
            mCustom.put(type.getString(), customDescriptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until update has been called once.
     */
    JSONObject getCustom() {
        return mCustom;
    }

    public String getChannel() {
        return mChannel;
    }

    /**
     * 유입을 보낼 채널명 설정
     *
     * @param channelName - 채널명
     */
    public void setChannel(String channelName) {
        mChannel = channelName;
    }
}
