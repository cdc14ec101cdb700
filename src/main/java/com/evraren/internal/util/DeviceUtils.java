/*
 * Collects device facts for the rest of the library: OS version, model, screen size, CPU, memory,
 * network type, operator codes, Android ID, advertising ID and a hashed device ID. A single lazily
 * created instance caches most values in fields after the first read, and failure flags stop some
 * reads from being retried. Creating the instance starts a background thread that fetches the
 * advertising ID. When the hashed ID is in a small blacklist, that thread swaps the Android ID for
 * the advertising ID and rehashes. The display size stays null until setDisplayInfo has been
 * called with an Activity.
 */
package com.evraren.internal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    private final String TAG = "DeviceUtils";
    private String mOsVersion = null;
    private volatile String mAndroidId = null;
    private String mAdid = null;
    private String mDisplayInfo = null;
    private String mMaxFreq = null;
    private String mTotalMem = null;
    private String mCpuCores = null;
    private volatile String mUdid = null;
    /**
     * These flags are set when a read fails, so getCpuCores, getMaxFreq and getTotalMem stop
     * retrying and keep returning the value they last stored.
     */
    private boolean mIsCpuCoresException = false;
    private boolean mIsMaxFreqException = false;
    private boolean mIsTotalMemException = false;
    /**
     * Null means not yet checked; the boxed type lets a first result of either true or false be
     * cached.
     */
    private Boolean mHasGooglePlayStore = null;
    /**
     * Raised by checkAbnormalUDID and consumed by changeUDID, which only rehashes while it is
     * true.
     */
    private Boolean mIsChangeAndroidID = false;
    /**
     * Hashed IDs treated as abnormal; only the presence of a key is tested, and the Integer value
     * is ignored.
     */
    private static HashMap<String, Integer> mUdidBlackList = new HashMap<>();
    public final static String WIFI = "wifi";
    public final static String MOBILE = "mobile";
    public final static String OS_NAME = "android";

    private DeviceUtils() {
        initBlackList();
        // The advertising ID lookup blocks, and the Play services client refuses to run on the
        // main thread, so it runs on its own thread. Until it finishes, getAdid returns null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAdid();
            }
        }).start();
    }

    private void initBlackList() {
        mUdidBlackList.put("cf95dc53f383f9a836fd749f3ef439cd", 1);
        mUdidBlackList.put("d41d8cd98f00b204e9800998ecf8427e", 1);
    }

    private static DeviceUtils sInstance = null;

    /**
     * Synchronized, so the first callers share one instance and one advertising ID thread.
     */
    public static synchronized DeviceUtils getInstance() {
        if(sInstance == null) {
            sInstance = new DeviceUtils();
        }

        return sInstance;
    }

    public String getDisplayInfo() {
        return mDisplayInfo;
    }

    /**
     * Reads the SIM operator string only when the SIM is ready and splits it after the third
     * character: "45005" gives mcc "450" and mnc "05". A string shorter than three characters
     * throws, and the catch turns that into null, as with no SIM or no telephony service.
     */
    public static OperatorData getMccCode(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String operatorStr = manager.getSimOperator();
                if (operatorStr != null) {
                    String mcc = operatorStr.substring(0, 3);
                    String mnc = operatorStr.substring(3);

                    return new OperatorData(mcc, mnc);
                }
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static String getDeviceCountry(Context context) {
        // The country comes from the current resource locale, e.g. "KR" for a ko_KR locale, not
        // from the SIM or the network.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    @SuppressLint("NewApi")
    public void setDisplayInfo(Activity activity) {
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            // API 17 and later use real metrics, which include system decorations such as the
            // navigation bar; older levels report the usable size, so the same screen can yield a
            // smaller height there. The result looks like "1080x1920", and any failure leaves the
            // previous value.
            if(Build.VERSION.SDK_INT >= 17) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                mDisplayInfo = realMetrics.widthPixels + "x" + realMetrics.heightPixels;
            } else if(Build.VERSION.SDK_INT < 13) {
                mDisplayInfo = String.valueOf(display.getWidth()) + "x" + String.valueOf(display.getHeight());
            } else {
                Point sizePoint = new Point();
                display.getSize(sizePoint);
                mDisplayInfo = String.valueOf(sizePoint.x) + "x" + String.valueOf(sizePoint.y);
            }
        } catch (Exception | Error e) {
        }
    }

    public String checkNetworkStatus() {
        String result = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) InternalContext.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Any active network other than mobile, such as Ethernet, is reported as wifi; null
            // comes back when there is no active network or the lookup throws.
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = MOBILE;
                    SelvasLog.d(TAG, "[checkNetworkStatus] " + result);
                    return result;
                } else {
                    result = WIFI;
                    SelvasLog.d(TAG, "[checkNetworkStatus] " + result);
                    return result;
                }
            } else {
                return result;
            }
        } catch (Exception e) {
            return result;
        }
    }

    public String getCpuCores() {
        // Computed once: availableProcessors on API 17 and later, a sysfs directory count before
        // that.
        if(mCpuCores == null && mIsCpuCoresException == false) {
            if(Build.VERSION.SDK_INT >= 17) {
                mCpuCores = String.valueOf(Runtime.getRuntime().availableProcessors());
            } else {
                mCpuCores = getCpuCoresOldWay();
            }
        }

        return mCpuCores;
    }

    private String getCpuCoresOldWay() {
        String result = "0";
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // Matches cpu0 through cpu9 only; a null listing throws on files.length, which sets
            // the failure flag and leaves "0".
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a single digit number
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });

            result = String.valueOf(files.length);
            int count = Integer.parseInt(result);
        } catch (Exception e) {
            mIsCpuCoresException = true;
            e.printStackTrace();
        }

        return result;
    }

    public String getMaxFreq() {
        if(mMaxFreq == null && mIsMaxFreqException == false) {
            RandomAccessFile reader = null;

            try {
                reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
                String load = reader.readLine();
                // The parse checks that the file holds a number. A non-number stores "0" and stops
                // retries, while a missing file or read error stores nothing, so the next call
                // reads again.
                int count = Integer.parseInt(load);
                mMaxFreq = load;
            } catch (NumberFormatException e) {
                mIsMaxFreqException = true;
                mMaxFreq = "0";
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Util.close(reader);
            }
        }

        return mMaxFreq;
    }

    public String getTotalMem() {
        if(mTotalMem == null && mIsTotalMemException == false) {
            // Before API 16 MemoryInfo has no totalMem, so /proc/meminfo is read; the same
            // fallback is used when no application context is set yet.
            if (Build.VERSION.SDK_INT < 16) {
                mTotalMem = getMaxMemOldWay();
            } else {
                Context context = InternalContext.getInstance().getApplicationContext();
                if (context == null) {
                    mTotalMem = getMaxMemOldWay();
                } else {
                    mTotalMem = getMaxMemNewWay(context);
                }
            }
        }

        return mTotalMem;
    }

    @SuppressLint("NewApi")
    private String getMaxMemNewWay(Context context) {
        String result = null;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is in bytes and is divided by 1000, so 4000000000 bytes gives "4000000".
        result = String.valueOf(info.totalMem / 1000);
        return result;
    }

    private String getMaxMemOldWay() {
        String result = "0";
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";

            // Only the first line is read and the last run of digits wins, so "MemTotal:  3903016
            // kB" yields "3903016", a kB value.
            while (m.find()) {
                value = m.group(1);
            }

            result = value;
            int integerResult = Integer.parseInt(result);
        } catch (IOException e) {
            mIsTotalMemException = true;
            e.printStackTrace();
        } finally {
            Util.close(reader);
        }

        return result;
    }

    public boolean isInstalledGooglePlayStore() {
        if(mHasGooglePlayStore == null) {
            mHasGooglePlayStore = Util.checkIsInstalledApp(InternalContext.getInstance().getApplicationContext(), "com.android.vending");
        }

        return mHasGooglePlayStore;
    }

    /**
     * @return true if current device can only use wifi (has only wifi interface)
     * false if current device has other telecommunication interfaces as well (usually sim card)
     */
    public boolean isWifiOnlyDevice() {
        boolean result = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) InternalContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = telephonyManager.getPhoneType();
            // True only for PHONE_TYPE_NONE; an exception, for example from a missing context,
            // yields false.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getOsVersion() {
        if (mOsVersion == null) {
            mOsVersion = this.getAndroidVersion();
        }
        return mOsVersion;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDevice_model() {
        return Build.MODEL;
    }

    public DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public JSONObject getProcessorInfo() {
        JSONObject infoObj = null;
        String family = "unknown";
        String minFrequency = "0";
        String maxFrequency = "0";

        try {
            // The family is the text after the first colon of the first line starting with
            // "Processor" and a tab, e.g. "Processor\t: ARMv7 Processor rev 3 (v7l)" gives "ARMv7
            // Processor rev 3 (v7l)"; otherwise it stays "unknown".
            for (String line : cat("/proc/cpuinfo")) {
                if (line.startsWith("Processor\t")) {
                    family = line.split(":")[1].trim();
                    break;
                }
            }
        } catch(Exception e) {
        }

        // The max frequency is only read when the min frequency could be read
        try {
            // cat returns an empty list on failure, so get(0) throws and the catch keeps the
            // defaults.
            minFrequency = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").get(0);

            try {
                maxFrequency = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").get(0);
            } catch (Exception e) {

            }
        } catch (Exception e) {
            minFrequency = "0";
        }

        // Values are strings, so "min" and "max" hold the raw kHz text from sysfs or "0".
        infoObj = new JSONObject();
        try {
            infoObj.put("family", family);
            infoObj.put("min", minFrequency);
            infoObj.put("max", maxFrequency);
        } catch (JSONException e) {

        }

        return infoObj;
    }

    private List<String> cat(String filename) {
        FileInputStream fis = null;
        BufferedReader br;
        List<String> result = new ArrayList<String>();
        String line = null;
        try {
            fis = new FileInputStream(filename);
            br = new BufferedReader(new InputStreamReader(fis), 8192);
            // Lines read before any failure are kept, so a missing file gives an empty list rather
            // than null.
            while ((line = br.readLine()) != null) {
                result.add(line);
            }
            br.close();
        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            Util.close(fis);
        }

        return result;
    }

    public String getUdid() {
        // Hashes the Android ID once; after setAdid swaps the ID, changeUDID replaces this cached
        // value.
        if(mUdid == null) {
            mUdid = Util.getMD5HashValue(getAndroidId());
        }

        return mUdid;
    }

    public String getAndroidId() {
        // A failed lookup leaves null, so the next call tries again.
        if(mAndroidId == null) {
            try {
                mAndroidId = Settings.Secure.getString(InternalContext.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        return mAndroidId;
    }

    private boolean checkAbnormalUDID() {
        SelvasAppInfoClass infoClass = SelvasAppInfoClass.getInstance();
        // All three conditions must hold: the current hash is blacklisted, the app info reports
        // not compatible, and the advertising ID is known. The advertising ID then replaces the
        // Android ID.
        if(mUdidBlackList.containsKey(getUdid()) && !infoClass.isCompatible() && mAdid != null) {
            mIsChangeAndroidID = true;
            mAndroidId = mAdid;
            return true;
        }

        return false;
    }

    private void changeUDID() {
        SelvasAppInfoClass infoClass = SelvasAppInfoClass.getInstance();
        // Rehashes the replaced ID into the UDID and notifies the session handler through
        // isSetSessionId(true); clearing the flag limits this to one run per swap.
        if(mIsChangeAndroidID && !infoClass.isCompatible()) {
            mUdid = Util.getMD5HashValue(getAndroidId());
            SelvasSessionHandler.getInstance().isSetSessionId(true);
            mIsChangeAndroidID = false;
        }
    }

    private void setAdid() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(InternalContext.getInstance().getApplicationContext());
            mAdid = adInfo.getId();
            // Must follow the mAdid assignment, because checkAbnormalUDID needs a non-null
            // advertising ID.
            if(checkAbnormalUDID() == true) {
                changeUDID();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public String getAdid() {
        return this.mAdid;
    }

    public String getMACAddress(Context context) {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Before API 23 the address comes from WifiManager; from 23 on, the loop looks for the
            // interface named wlan0 instead.
            if (sdk < Build.VERSION_CODES.M) {
                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                return wifiInfo.getMacAddress();
            } else {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder res1 = new StringBuilder();
                    // Each byte becomes two hex digits and a colon, then the trailing colon is
                    // dropped: bytes 0x0A, 0x1B give "0A:1B".
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            return null;
        }

        // Reached when no interface named wlan0 exists.
        return null;
    }

    public String getOs() {
        return OS_NAME;
    }
}
