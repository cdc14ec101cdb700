/*
 * Keeps app-level SDK settings in one lazily created, process-wide instance. Four flags are read
 * once from manifest meta-data when the instance is built. Client id, secret key, app version,
 * first-install flag and store type are written through to SharedUtil and cached in fields.
 * Getters return the cached field and reload it from SharedUtil when it is null (or, for version
 * and store type, empty). A static IDS store type, set through setIDSStoreType, overrides the
 * cached store type in getStoreType and blocks the enum-based setStoreType while it is set.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

public class SelvasAppInfoClass {
	/**
	 * Created on the first getInstance call and never reset, so every caller shares the same
	 * cached values.
	 */
	private static SelvasAppInfoClass sInstance = null;
	/**
	 * Static so it can be set before the instance exists. Once non-null it wins over mStoreType in
	 * getStoreType and turns setStoreType(STORE_TYPE) into a no-op.
	 */
	private static String sIDSStoreType = null;

	/**
	 * These four flags are fixed at construction from manifest meta-data, with false passed as the
	 * fallback argument. They cannot change later in the process.
	 */
	private final boolean mIsFunPlus;
	private final boolean mIsCompatible;
	private final boolean mIsPT;
	private final boolean mIsFR;
	/**
	 * In these string caches, null means "not loaded yet". The matching getter fills the field
	 * from SharedUtil on first use.
	 */
	private String mStoreType = null;
	private String mGameClientId = null;
	private String mGameSecretKey = null;
	private String mAppVersion = null;
	/**
	 * A Boolean wrapper rather than boolean, so that null can mark the flag as not yet loaded from
	 * SharedUtil.
	 */
	private Boolean mIsFirstInstalled = null;
	/**
	 * Held in memory only and never persisted. It starts as false in each new process until
	 * setEnabledChat is called.
	 */
	private boolean mIsEnabledChat = false;
	/**
	 * Only setAppVersion sets this to true, and nothing clears it. It stays true for the rest of
	 * the process once an upgrade is seen.
	 */
	private boolean mIsVersionUp = false;

	/**
	 * Private so instances come only from getInstance. InternalContext must already hold the
	 * application context, because the meta-data reads need it.
	 */
	private SelvasAppInfoClass() {
		Context context = InternalContext.getInstance().getApplicationContext();
		mIsFunPlus = Util.getMetaBoolData(context, "com.evraren.funplus", false);
		mIsCompatible = Util.getMetaBoolData(context, "com.evraren.compatible", false);
		mIsPT = Util.getMetaBoolData(context, "com.evraren.pt", false);
		mIsFR = Util.getMetaBoolData(context, "com.evraren.fr", false);
	}

	/**
	 * Lazy creation on the first call. This is also when the manifest flags are read.
	 */
	public static SelvasAppInfoClass getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasAppInfoClass();
		}
		return sInstance;
	}

	public boolean isFunPlus() {
		return mIsFunPlus;
	}

	public boolean isCompatible() {
		return mIsCompatible;
	}

	public boolean isPT() {
		return mIsPT;
	}

	public boolean isFR() {
		return mIsFR;
	}

	/**
	 * Persists first and then updates the cache, so the next getGameSecretKey returns this value
	 * without reading SharedUtil.
	 */
	public void setGameSecretKey(String gameSecretKey) {
		SharedUtil.getInstance().putGameSecretKey(gameSecretKey);
		mGameSecretKey = gameSecretKey;
	}

	/**
	 * If SharedUtil also returns null, the field stays null and the lookup is repeated on every
	 * call.
	 */
	public String getGameClientId() {
		if (mGameClientId == null) {
			mGameClientId = SharedUtil.getInstance().getGameClientId();
		}
		return mGameClientId;
	}

	public void setGameClientId(String gameClientId) {
		SharedUtil.getInstance().putGameClientId(gameClientId);
		mGameClientId = gameClientId;
	}

	/**
	 * Same lazy load as getGameClientId. A null from SharedUtil is not cached, so it is read again
	 * on the next call.
	 */
	public String getGameSecretKey() {
		if (mGameSecretKey == null) {
			mGameSecretKey = SharedUtil.getInstance().getGameSecretKey();
		}
		return mGameSecretKey;
	}

	public boolean isEnabledChat() {
		return mIsEnabledChat;
	}

	public void setEnabledChat(boolean enabled) {
		mIsEnabledChat = enabled;
	}

	/**
	 * Loads once from SharedUtil. After that the cached wrapper is unboxed for every call.
	 */
	public boolean getIsFirstInstalled() {
		if (mIsFirstInstalled == null) {
			mIsFirstInstalled = SharedUtil.getInstance().getIsFirstInstalled();
		}
		return mIsFirstInstalled;
	}

	public void setIsFirstInstalled(boolean isFirst) {
		// The assignment inside the argument updates the cache and persists the same value in one
		// step.
		SharedUtil.getInstance().putIsFirstInstalled(mIsFirstInstalled = isFirst);
	}

	public String getAppVersion() {
		// Unlike the client id and secret key, an empty cached version also triggers a reload from
		// SharedUtil.
		if (mAppVersion == null || mAppVersion.isEmpty()) {
			mAppVersion = SharedUtil.getInstance().getAppVersion();
		}
		return mAppVersion;
	}

	/**
	 * Resolves the version, compares it with the persisted one to set the version-up flag, then
	 * persists and caches it. The comparison must read SharedUtil before putAppVersion overwrites
	 * it.
	 */
	public void setAppVersion(String appVersion) {
		Context context = InternalContext.getInstance().getApplicationContext();
		SharedUtil sharedUtil = SharedUtil.getInstance();
		String version = appVersion;
		// A null or empty argument falls back to the installed package's versionName from
		// PackageManager.
		if (version == null || version.length() < 1) {
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the package lookup fails, version keeps the null or empty argument, and that
				// value is still persisted below.
				e.printStackTrace();
			}
		}
		// Example: stored "1.0" and new "1.1" set mIsVersionUp to true, while stored "1.1" and new
		// "1.1" leave it unchanged. If nothing is stored and SharedUtil returns null, any non-null
		// version counts as an upgrade, because equals(null) is false.
		String oldVersion = sharedUtil.getAppVersion();
		// A null version never raises the flag, even if it differs from the stored value.
		if (version != null && !version.equals(oldVersion)) {
			mIsVersionUp = true;
		}
		// Persisted whether or not the version changed, and even when it is null.
		sharedUtil.putAppVersion(version);
		mAppVersion = version;
	}

	public boolean isVersionUp() {
		return mIsVersionUp;
	}

	/**
	 * Lookup order: the static IDS override first, then the cached field, then SharedUtil when the
	 * cache is null or empty.
	 */
	public String getStoreType() {
		if (sIDSStoreType != null) {
			return sIDSStoreType;
		}
		if (mStoreType == null || mStoreType.isEmpty()) {
			mStoreType = SharedUtil.getInstance().getStoreType();
		}
		return mStoreType;
	}

	/**
	 * Maps the enum to the string that is stored and returned by getStoreType. While an IDS
	 * override is set, this setter changes nothing, not even the persisted value.
	 */
	public void setStoreType(Selvas.STORE_TYPE type) {
		if (sIDSStoreType != null) {
			return;
		}
		// The null check must come before the switch, because switching on a null enum throws a
		// NullPointerException. Null is treated like the default case.
		if (type == null) {
			mStoreType = "googleplaystore";
		} else {
			switch (type) {
				case ND:
					mStoreType = "nd";
					break;
				case GOOGLE:
					// Example: GOOGLE on a device where isInstalledGooglePlayStore returns false
					// is stored as "selvasmarket", not "googleplaystore".
					if (DeviceUtils.getInstance().isInstalledGooglePlayStore()) {
						mStoreType = "googleplaystore";
					} else {
						mStoreType = "selvasmarket";
					}
					break;
				case TSTORE:
					mStoreType = "tStore";
					break;
				case NSTORE:
					mStoreType = "nStore";
					break;
				case OLLEH:
					mStoreType = "ollehmarket";
					break;
				case SAMSUNG:
					mStoreType = "samsung";
					break;
				case QIHOO:
					mStoreType = "360";
					break;
				case GFAN:
					mStoreType = "gfan";
					break;
				case UPLUS:
					mStoreType = "uPlus";
					break;
				case LENOVO:
					mStoreType = "lenovo";
					break;
				case BAIDU:
					mStoreType = "baidu";
					break;
				case XIAOMI:
					mStoreType = "xiaomi";
					break;
				case IAPPPAY:
					mStoreType = "iapppay";
					break;
				case ONESTORE:
					mStoreType = "onestore";
					break;
				case UC:
					mStoreType = "uc";
					break;
				case IDS_ANDROID_PUBLIC:
					mStoreType = "ids_android_public";
					break;
				case IDS_360:
					mStoreType = "ids_android_360";
					break;
				case IDS_BAIDU:
					mStoreType = "ids_android_baidu";
					break;
				case IDS_XIAOMI:
					mStoreType = "ids_android_xiaomi";
					break;
				case IDS_UC:
					mStoreType = "ids_android_uc";
					break;
				case IDS_YINGYONGBAO:
					mStoreType = "ids_android_yingyongbao";
					break;
				case IDS_OPPO:
					mStoreType = "ids_android_oppo";
					break;
				case IDS_HUAWEI:
					mStoreType = "ids_android_huawei";
					break;
				case IDS_VIVO:
					mStoreType = "ids_android_vivo";
					break;
				case IDS_4399:
					mStoreType = "ids_android_4399";
					break;
				case IDS_ANDROID_PACKAGE:
					mStoreType = "ids_android_package";
					break;
				case IDS_ANDROID_KUAIFA_PACKAGE:
					mStoreType = "ids_android_kuaifa_package";
					break;
				case IDS_ANDROID_QUICK_PACKAGE:
					mStoreType = "ids_android_quick_package";
					break;
				case PUB_LINE:
					mStoreType = "line";
					break;
				case PUB_NETMARBLE:
					mStoreType = "netmarble";
					break;
				case PUB_433:
					mStoreType = "433";
					break;
				case PUB_NEXON:
					mStoreType = "nexon";
					break;
				case PUB_NCSOFT:
					mStoreType = "ncsoft";
					break;
				case PUB_WEBZEN:
					mStoreType = "webzen";
					break;
				case PUB_KAKAO:
					mStoreType = "kakao";
					break;
				case PUB_FGT:
					mStoreType = "fgt";
					break;
				case PUB_ENTERMATE:
					mStoreType = "entermate";
					break;
				case PUB_NEXTFLOOR:
					mStoreType = "nextfloor";
					break;
				case PUB_BARUNSONENA:
					mStoreType = "barunsonena";
					break;
				case PUB_DEVSISTERS:
					mStoreType = "Devsisters";
					break;
				case PUB_LONGTU:
					mStoreType = "longtu";
					break;
				case PUB_GAMEVIL:
					mStoreType = "gamevil";
					break;
				// Catches any enum constant not listed above and maps it to the same value as a
				// null type.
				default:
					mStoreType = "googleplaystore";
					break;
			}
		}
		// Persisted after the mapping, so later getStoreType calls after a cache reset read the
		// mapped string back from SharedUtil.
		SharedUtil.getInstance().putStoreType(mStoreType);
	}

	/**
	 * Stores a raw string with no mapping. A null or empty string is ignored and the previous
	 * value is kept.
	 */
	public void setStoreType(String storeType) {
		if (storeType == null || storeType.isEmpty()) {
			return;
		}
		// Unlike the enum overload, there is no check for the IDS override here. The value is
		// cached and persisted, but getStoreType keeps returning the override while it is set.
		mStoreType = storeType;
		SharedUtil.getInstance().putStoreType(mStoreType);
	}

	/**
	 * An instance accessor for the static override. It returns null when setIDSStoreType has not
	 * matched any channel id.
	 */
	public String getIDSStoreType() {
		return sIDSStoreType;
	}

	/**
	 * Static so it can run before getInstance. It logs both the incoming channel id and the
	 * resulting override.
	 */
	public static void setIDSStoreType(String idsChannelId) {
		SelvasLog.d("SelvasAppInfoClass", "[setIDSStoreType] idsChannelId : " + idsChannelId);
		// A null or empty id is ignored, leaving any earlier override in place.
		if (idsChannelId == null || idsChannelId.isEmpty()) {
			return;
		}
		// Each channel id is matched exactly and case-sensitively. An id with no match leaves
		// sIDSStoreType as it was, which is either null or an earlier match, so getStoreType then
		// behaves accordingly.
		if ("YB0S0N10001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yingyongbao";
		} else if ("UC0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_uc";
		} else if ("DU0S0N00004".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_baidu";
		} else if ("QH0S0N10001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_360";
		} else if ("XM0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_xiaomi";
		} else if ("SJ0S0N50201".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_4399";
		} else if ("BG0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_vivo";
		} else if ("OP0S0N00002".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_oppo";
		} else if ("HW0S0N00015".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_huawei";
		} else if ("JI0S0N00002".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_jinli";
		} else if ("MZ0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_meizu";
		} else if ("KP0S0N00201".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_coolpad";
		} else if ("MZ0S0N00000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_37wan";
		} else if ("SJ0S0N70101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_49you";
		} else if ("YK0S0N10101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_youku";
		} else if ("PS0S0N10102".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_pps";
		} else if ("YW0S0N10000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yiwan";
		} else if ("WD0S0N01001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_wandoujia";
		} else if ("ZY0S0N30201".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_zhangyue";
		} else if ("LS0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_leshi";
		} else if ("ZS0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yingyonghui";
		} else if ("KP0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_kaopu";
		} else if ("OW0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_ouwan";
		} else if ("CH0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_caohuahudong";
		} else if ("JF0S0N00000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_jifeng";
		} else if ("AZ0S0N00002".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_anzhi";
		} else if ("DL0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_dangle";
		} else if ("MW0S0N00002".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_muzhiwan";
		} else if ("CC0S0N30101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_guopan";
		} else if ("SG0S0N40101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_sougou";
		} else if ("PY0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_pengyouwan";
		} else if ("YY0S0N08101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_shouyouba";
		} else if ("XY0S0N01201".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_xinyouhulian";
		} else if ("YL0S0N40101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_youlong";
		} else if ("HM0S0N1000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_haima";
		} else if ("YX0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yixin";
		} else if ("LX0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_lenovo";
		} else if ("PP0S0N10101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_pptv";
		} else if ("XY0S0N80101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_xy";
		} else if ("ND0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_ndoumarket";
		} else if ("SY0S0N40101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_07073sy";
		} else if ("YY0S0N04101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yygame";
		} else if ("SX0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_samsung";
		} else if ("XL0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_sina";
		} else if ("YY0S0N00001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_youyimarket";
		} else if ("DQ0S0N20000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_ptbus";
		} else if ("XL0S0N60101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_sinaphone";
		} else if ("BS0S0N50101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_busonline";
		} else if ("SW0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_shunwang";
		} else if ("KW0S0N10101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_kuwo";
		} else if ("HS0S0N00000".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_sohu";
		} else if ("HS0S0N40101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_huashou";
		} else if ("NB0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_nubiya";
		} else if ("QQ0S0N60101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_7723onlinegame";
		} else if ("SM0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_shoumeng";
		} else if ("ZY0S0N50101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_zhuoyimarket";
		} else if ("YW0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yuwanhudong";
		} else if ("PJ0S0N00201".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_paojiaowang";
		} else if ("HL0S0N30101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_hulizhushou";
		} else if ("YY0S0N30101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yayawan";
		} else if ("DD0S0N30101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_shengda";
		} else if ("JD0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_jiudukeji";
		} else if ("AY0S0N60101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_aiyingyong";
		} else if ("BF0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_baofengyouxi";
		} else if ("DD0S0N50101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_diandian";
		} else if ("LB0S0N50101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_taolibao";
		} else if ("QL0S0N20101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_qiqile";
		} else if ("SQ0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_shenqi";
		} else if ("YY0S0N05101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_youyou";
		} else if ("LY0S0N01101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_leyu";
		} else if ("YW0S0N80101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yaowan";
		} else if ("TQ0S0N90101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_taqi";
		} else if ("TT0S0N30107".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_tangteng";
		} else if ("YZ0S0N40101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yizhuo";
		} else if ("XB0S0N09001".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_xiongbingwangluo";
		} else if ("XN0S0N00101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_xunlei";
		} else if ("YY0S0N07101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_yiyu";
		} else if ("LZ0S0N10101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_liangzi";
		} else if ("HM0S0N30101".equals(idsChannelId)) {
			sIDSStoreType = "ids_android_haomeng";
		}
		// Logs the value now in effect. After an unmatched id this can be an earlier override or
		// null, not a result of this call.
		SelvasLog.d("SelvasAppInfoClass", "[setIDSStoreType] sIDSStoreType : " + sIDSStoreType);
	}
}
