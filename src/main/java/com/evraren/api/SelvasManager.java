/*
 * Static entry point that configures the SDK before use and hands out the shared Selvas instance.
 * Callers set the hub domain, server type, store and debug options first, because getSelvas reads
 * the stored domain when it runs and falls back to manifest meta-data only when none was set.
 * getSelvas also records the client id and secret, and clears SharedUtil's stored data when the
 * client id differs from the saved one. setIntent reads campaign parameters from a launch URI, but
 * only after setIsCalledOpenUrl(true).
 */
package com.evraren.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

@SuppressWarnings({ "deprecation", "static-access" })
public class SelvasManager {
	private static String TAG = "SelvasManager";
	// Holds the raw name given to setApiDomainName, even when it matches none of the known names.
	private static String sHubServer;
	// Set by setHubURL; while null, getSelvas takes the domain from the "com.evraren.domain"
	// manifest meta-data.
	private static String sHubDomain;
	// Gate for setIntent; while false, setIntent does nothing at all, not even storing the
	// context.
	private static boolean sIsCalledOpenUrl;

	public static boolean getDebugLog() {
		return SelvasLog.getDebugMode();
	}

	public static void setDebugLog(boolean mode) {
		SelvasLog.setDebugMode(mode);
	}

	public static String getGameClientId()
	{
		return SelvasAppInfoClass.getInstance().getGameClientId();
	}
	
	public static String getGameSecretKey()
	{
		return SelvasAppInfoClass.getInstance().getGameSecretKey();
	}
	
	static boolean getIsCalledOpenUrl()
	{
		return sIsCalledOpenUrl;
	}
	
	public static void setIsCalledOpenUrl(boolean value)
	{
		sIsCalledOpenUrl = value;
	}
	
	// Stores the application context, then copies campaign fields from the intent's data URI into
	// SelvasUserInfoClass; a null intent or null URI stops right after the context is stored.
	public static void setIntent(Context context, Intent intent)
	{
		if(sIsCalledOpenUrl)
		{
			InternalContext.getInstance().setApplicationContext(context);
			if(intent == null) {
				return;
			}
			Uri data = intent.getData();
			SelvasLog.d(TAG, "[setIntent] dataUri : " + data );
			if(data == null) {
				return;
			}
			// Marked before any parameter is checked, so a URI with no query still counts as an
			// open-URL launch.
			SelvasUserInfoClass.getInstance().setIsCalledOpenUrl();

			String utmCampaign = data.getQueryParameter("utm_campaign");
			
			String referrer = data.getQueryParameter("referrer");
			
			SelvasLog.d(TAG, "[setIntent] referrer : " + referrer );
			
			//Referrer 항상 넘어오는 게 아니므로 check 필수!!
			if(referrer != null && !referrer.isEmpty())
			{
				// referrer is read as "key=value": "utm_source=mail" gives "mail", a value with no
				// "=" gives null and sets nothing, and "a=b=c" keeps only "b".
				String[] referrerParts = referrer.split("=");
				referrer = referrerParts.length > 1 ? referrerParts[1] : null;
				SelvasLog.d(TAG, "[setIntent] utm_source : " + referrer );
				
				if(referrer != null && !referrer.isEmpty())
				{
					SelvasUserInfoClass.getInstance().setUtmSource(referrer);
				}
			}
			
			SelvasLog.d(TAG, "[setIntent] utm_campaign : " + utmCampaign );
			if(utmCampaign != null && !utmCampaign.isEmpty())
			{
				SelvasUserInfoClass.getInstance().setUtmCampaign(utmCampaign);
			}
		}
	}
	
	public static String getHubServer() {
		return sHubServer;
	}

	public static void setIDSChannelID(String gameStore) {
		SelvasAppInfoClass.setIDSStoreType(gameStore);
	}

	// Same as the two-argument form with a null activity, which only the toast-showing branches
	// pass on.
	public static void setApiDomainName(String apiDomainName) {
		setApiDomainName(null, apiDomainName);
	}
	@Deprecated
	public static void setSystemPopupListener(Selvas.SelvasResponseListener listener)
	{
		// the listener gets the answer of the system popup check
		Selvas.getInstance().checkSystemPopup(listener);
	}

	// Matches the name case-insensitively against fixed names and sets the matching HUB_SRV type
	// in Constants. An unknown name leaves the current type as it was but is still stored in
	// sHubServer. Three of the names also show a toast on the given activity.
	public static void setApiDomainName(Activity activity,String apiDomainName) {
		SelvasLog.d(TAG, "[setApiDomainName] domain : " + apiDomainName);
		
		sHubServer = apiDomainName;
		if("kr-obt".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.KR_OBT);
		}
		else if ("hp-api".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_API);
		}
		else if("hp-idstest".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_IDS_TEST);
			Util.toast(activity,"hp-idstest");

		}
		else if("hp-dev".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_DEV);
			Util.toast(activity,"hp-dev");


		}
		else if("hp-qa".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_QA);
			Util.toast(activity,"hp-qa");


		}
		else if("hp-review".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_PANHU_REVIEW);
		}
		else if("hp-apple".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_APPLE_REVIEW);
		}
		else if("hp-intercbt".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_INTER_CBT);
		}
		else if("hp-interpub".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_INTER_PUB);
		}
		else if("hp-koreacbt".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.HP_KR_CBT);
		}
		else if("fr-kr-cbt".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.FR_KR_CBT);
		}
		else if("dev".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.DEV);
		}
		else if("tt-korea".equalsIgnoreCase(apiDomainName))
		{
			Constants.setHubSrvType(HUB_SRV.TT_KR);
		}
	}

	public static void setHubURL(String hubDomain) {
		sHubDomain = hubDomain;
	}
	public static void setHubStatUrl(String gameServerUrl)
	{
		SelvasStatisticsV2.setHubStatUrl(gameServerUrl);
	}

	// The context is stored first so later singletons can read it. The client id is compared with
	// the previously saved one before the new id is saved, so switching ids wipes SharedUtil data.
	// gameClientId must be non-null, since equals is called on it.
	public static Selvas getSelvas(Context context, String gameClientId, String gameSecretkey) {
		InternalContext.getInstance().setApplicationContext(context);
		if (sHubDomain == null) {
			Constants.setHubSrvDomain(Util.getMetaStringData(context, "com.evraren.domain"));
		} else {
			Constants.setHubSrvDomain(sHubDomain);
		}
		
		Constants.setIsMultiLang(Util.getMetaBoolData(context, "com.evraren.lang.multi",false));

		SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();

		if(!gameClientId.equals(selvasAppInfo.getGameClientId()))
		{
			SharedUtil.getInstance().clear();
		}
		
		selvasAppInfo.setGameClientId(gameClientId);
		selvasAppInfo.setGameSecretKey(gameSecretkey);
		// Called only to create the DeviceUtils singleton now; the returned instance is not used.
		DeviceUtils.getInstance();
		return Selvas.getInstance();
	}
}
