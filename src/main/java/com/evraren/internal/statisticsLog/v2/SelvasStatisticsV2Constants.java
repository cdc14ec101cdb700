/*
 * Defines the JSON key names used in statistics log entries, and enums that list the kinds of log
 * events. Every enum implements ISelvasStatisticsV2Type. getString gives the event name, getType
 * the category string, getLog a new object with any extra fields, and isInstant and isFullLog are
 * two fixed flags. Only StatisticsV2Purchase (START and END) and StatisticsV2First add fields in
 * getLog; all other kinds return an empty object. The StatisticsV2Custom constants carry no
 * category and act as keys for SelvasStatisticsV2Custom.update.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Constants {

    /**
     * These keys are public and usable outside the package; the keys below without a modifier are
     * visible only inside statisticsLog.v2.
     */
    public static final String STAGE_START = "stage.start";
    public static final String STAGE_END = "stage.end";
    public static final String USER_REFERRER = "user_referrer";
    public static final String SESSION_ID = "session_id";
    public static final String DEVICE_SCREEN = "device_screen";
    public static final String DEVICE_NETWORK = "device_network";
    public static final String DEVICE_CPU = "device_cpu";
    public static final String DEVICE_CORES = "device_core";
    public static final String DEVICE_MEMORY = "device_memory";
    public static final String CLIENT_TIME = "client_time";
    public static final String PREV_CLIENT_TIME = "prev_client_time";
    public static final String SH_USER_LOG = "sh_userlog";
    public static final String SH_FIRST = "sh_first";

    /**
     * Key names with the event_ prefix, meant for an event's type, action, method, target, value
     * and payload fields.
     */
    static final String TYPE = "event_type";
    static final String LOG_ACTION = "event_action";
    static final String LOG_METHOD = "event_method";
    static final String LOG_TARGET = "event_target";
    static final String LOG_VALUE = "event_value";
    static final String LOG_PAYLOAD = "event_payload";

    /*
     * common constants
     */

    static final String LOGS = "logs";
    /**
     * LOGS and CLIENT_TIMESTAMP are the two top-level keys of the upload body that
     * SelvasStatisticsV2.sendLog(JSONArray) builds.
     */
    static final String CLIENT_TIMESTAMP = "client_timestamp";

    static final String APPLICATION_ID = "application_id";
    static final String APPLICATION_VER = "application_ver";

    static final String USER_COUNTRY = "user_country";
    static final String USER_LANGUAGE = "user_language";

    static final String DEVICE_OS = "device_os";
    static final String DEVICE_UDID = "device_udid";
    static final String DEVICE_MODEL = "device_model";
    static final String DEVICE_OS_VER = "device_os_ver";
    static final String MARKET_NAME = "market_name";
    static final String CHANNEL = "channel";

    static final String USER_ID = "user_id";
    static final String USER_NICKNAME = "user_nick_name";

    static final String APPLICATION_HUB = "application_hub";

    /*
     * f_col
     */

    static final String TIMESTAMP = "timestamp";
    static final String TRANSACTION_ID = "transaction_id";
    /**
     * StatisticsV2Purchase.getLog fills TRANSACTION_START for START and TRANSACTION_END for END.
     */
    static final String TRANSACTION_START = "transaction_ts_start";
    static final String TRANSACTION_END = "transaction_ts_end";
    /**
     * CUSTOM and the custom_f_col names of StatisticsV2Custom relate to custom columns; the values
     * set through SelvasStatisticsV2Custom.update are keyed by those names.
     */
    static final String CUSTOM = "custom";
    static final String RTT = "rtt";

    static final String TRACKING_ID = "tracking_id";

    /*
     * userlog
     */

    public enum StatisticsV2User implements ISelvasStatisticsV2Type {
        /**
         * Every user constant shares the category cuser, reports isFullLog true and isInstant
         * false, and adds no fields.
         */
        REGISTER("sh_user.register"),
        FUNNEL("sh_user.funnel"),
        LOGIN("sh_user.login"),
        VERIFY("sh_user.verify"),
        UNREGIST("sh_user.unregister"),
        CHANNEL("sh_user.channel"),
        LOGOUT("sh_user.logout"),
        COUPLED("sh_user.coupled"),
        COUPLED_USER("sh_user.coupleduser"),
        LINKED_USER("sh_user.linkeduser");

        /**
         * One category string shared by all constants of the enum, as in each enum below except
         * StatisticsV2Custom.
         */
        private static final String sType = "cuser";


        /**
         * Event name returned by getString, for example "sh_user.login" for LOGIN.
         */
        private final String mLog;

        private StatisticsV2User(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            // A new object on each call, so a caller that adds fields does not change what other
            // callers get.
            return new JSONObject();
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isFullLog() {
            return true;
        }

        @Override
        public boolean isInstant() {
            return false;
        }
    }

    /*
     * sessionlog
     */
    public enum StatisticsV2Session implements ISelvasStatisticsV2Type {
        /**
         * All four session constants report isInstant true. Only START and STOP report isFullLog
         * true; SESSION and SCREEN report false.
         */
        SESSION("sh_session.session", false),
        START("sh_session.start", true),
        STOP("sh_session.stop", true),
        SCREEN("sh_session.screen", false);

        private static final String sType = "csession";


        private final String mLog;
        private final boolean mIsFullLog;

        private StatisticsV2Session(String log, boolean isFullLog) {
            mLog = log;
            // The only enum besides the user kinds whose isFullLog varies per constant, so it is
            // stored in a field instead of being returned as a literal.
            mIsFullLog = isFullLog;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public boolean isFullLog() {
            return mIsFullLog;
        }

        @Override
        public String getType() {
            return sType;
        }
    }

    /*
     * purchaselog
     */

    public enum StatisticsV2Purchase implements ISelvasStatisticsV2Type {
        /**
         * Purchase constants share the category cpurchase and report isInstant true and isFullLog
         * false.
         */
        START("sh_purchase.start"),
        PURCHASE("sh_purchase.purchase"),
        RECOVERY("sh_purchase.recovery"),
        END("sh_purchase.end");

        private static final String sType = "cpurchase";


        private final String mLog;

        private StatisticsV2Purchase(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            // START adds transaction_ts_start and END adds transaction_ts_end, both set to the
            // current time passed through getFixedServerTime. PURCHASE and RECOVERY return an
            // empty object, and the empty catch means a failed put yields an object without the
            // field.
            JSONObject jSon = new JSONObject();
            try {
                if (this == START) {
                    jSon.put(TRANSACTION_START, SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));
                } else if (this == END) {
                    jSon.put(TRANSACTION_END, SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));
                }
            } catch (JSONException e) {
            }
            return jSon;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /*
     * eventlog
     */

    public enum StatisticsV2Event implements ISelvasStatisticsV2Type {
        /**
         * A single generic event named "event" in category cevent, with both flags false.
         */
        EVENT("event");

        private static final String sType = "cevent";


        private final String mLog;

        private StatisticsV2Event(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /*
     * misclog
     */

    public enum StatisticsV2Misc implements ISelvasStatisticsV2Type {
        /**
         * Misc constants share category cmisc, with both flags false and no extra fields.
         */
        SELVAS("sh_misc.selvas"),
        RTT("sh_misc.rtt"),
        PLAYSELVAS("sh_misc.playselvas");

        private static final String sType = "cmisc";


        private final String mLog;

        private StatisticsV2Misc(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /*
     * customlog
     */

    public enum StatisticsV2Custom implements ISelvasStatisticsV2Type {
        /**
         * These names become keys in SelvasStatisticsV2Custom: update(FCOL3, v) stores v under
         * "custom_f_col3", and a second update of the same constant replaces the value.
         */
        FCOL1("custom_f_col1"),
        FCOL2("custom_f_col2"),
        FCOL3("custom_f_col3"),
        FCOL4("custom_f_col4"),
        FCOL5("custom_f_col5"),
        FCOL6("custom_f_col6"),
        FCOL7("custom_f_col7");

        private final String mLog;

        private StatisticsV2Custom(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public String getType() {
            // No category string, unlike every other enum in this file.
            return null;
        }

        @Override
        public boolean isInstant() {
            return false;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /*
     * pushlog
     */

    public enum StatisticsV2Push implements ISelvasStatisticsV2Type {
        /**
         * Push constants share category cpush and report both isInstant and isFullLog true.
         */
        OPEN("sh_push.open"),
        RECV("sh_push.push_recv"),
        OFF("sh_push.push_off"),
        SKIP("sh_push.push_skip");

        private static final String sType = "cpush";


        private final String mLog;

        private StatisticsV2Push(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public boolean isFullLog() {
            return true;
        }
    }

    /*
     * firstlog
     */

    public enum StatisticsV2First implements ISelvasStatisticsV2Type {
        /**
         * The only first-run constant; its name equals SH_FIRST, "sh_first".
         */
        FEVENT("sh_first");

        private static final String sType = "cfirst";


        private final String mLog;

        private StatisticsV2First(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }

        @Override
        public JSONObject getLog() {
            JSONObject jSon = new JSONObject();
            try {
                // Adds device_network with the value from DeviceUtils.checkNetworkStatus, read
                // each time getLog is called rather than when the constant is created.
                jSon.put(DEVICE_NETWORK, DeviceUtils.getInstance().checkNetworkStatus());
            } catch (JSONException e) {
            }
            return jSon;
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public boolean isFullLog() {
            return false;
        }
    }

    /*
     * crashlog
     */

    public enum StatisticsV2Crash implements ISelvasStatisticsV2Type {
        /**
         * The event name and the category are both "ccrash".
         */
        CRASH("ccrash");

        private static final String sType = "ccrash";


        private final String mLog;

        private StatisticsV2Crash(String log) {
            mLog = log;
        }

        @Override
        public String getString() {
            return mLog;
        }


        @Override
        public JSONObject getLog() {
            return new JSONObject();
        }

        @Override
        public String getType() {
            return sType;
        }

        @Override
        public boolean isInstant() {
            return true;
        }

        @Override
        public boolean isFullLog() {
            // Crash constants report both flags true, like the push kinds.
            return true;
        }
    }
}
