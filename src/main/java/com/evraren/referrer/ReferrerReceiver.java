/*
 * Receives the install referrer broadcast and parses its "referrer" extra the same way as
 * EvraRenInstallReferrer. It stores utm_source, utm_campaign and fb_source in SelvasUserInfoClass
 * and may call Selvas.checkRecommendCode. It then forwards the same intent to other receivers
 * listed in this receiver's manifest meta-data, where each string value is a class name that is
 * instantiated reflectively. onReceive calls passReferrerIntent on each path that returns
 * normally, including when the extra is missing or empty.
 */
package com.evraren.referrer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.SelvasLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ReferrerReceiver extends BroadcastReceiver {
    static final String TAG = "ReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The context is stored only when none is set yet, so an earlier value is kept. This runs
        // before the extra checks, so a broadcast without a referrer still sets it.
        if(InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        Bundle bundle = intent.getExtras();
        if ( bundle == null || !bundle.containsKey("referrer") ) {
            passReferrerIntent(context, intent);
            return;
        }
        String referrerCode = bundle.getString("referrer");

        if(TextUtils.isEmpty(referrerCode)) {
            passReferrerIntent(context, intent);
            return;
        }

        SelvasLog.d(TAG, "bundle.getString : " + referrerCode);
        try {
            // A malformed escape throws IllegalArgumentException. The outer catch then skips all
            // parsing, but the forward at the end still runs.
            referrerCode = URLDecoder.decode(referrerCode, "UTF-8");
            String[] pairs = referrerCode.split("&");
            HashMap<String, String> map = new HashMap<>();
            if(pairs.length > 0) {
                for (String pair : pairs) {
                    if(pair != null) {
                        String[] temp = pair.split("=");
                        if(temp != null && temp.length > 1) {
                            SelvasLog.d(TAG, "key : " + temp[0] + ", value : " + temp[1]);
                            map.put(temp[0], temp[1]);
                        }
                    }
                }
                // Storing the values and calling checkRecommendCode are guarded against both
                // Exception and Error, so a failure here cannot stop the forward.
                try {
                    if (map.containsKey("utm_source")) {
                        String utm_source = map.get("utm_source");
                        SelvasUserInfoClass.getInstance().setUtmSource(utm_source);
                        if(null != utm_source && utm_source.contains("sh_")){
                            if (map.containsKey("utm_campaign")) {
                                String utm_campaign = map.get("utm_campaign");

                                SelvasUserInfoClass.getInstance().setUtmCampaign(utm_campaign);

                                if(null != utm_campaign && utm_campaign.length()>0){
                                    if(SelvasUserInfoClass.getInstance().getAccessToken()!=null){
                                        Selvas selvas = Selvas.getInstance();
                                        if (selvas != null)
                                            selvas.checkRecommendCode();
                                    }
                                }
                            }
                        }
                    }

                    if (map.containsKey("fb_source")) {
                        String fb_source = map.get("fb_source");
                        SelvasUserInfoClass.getInstance().setFbSource(fb_source);
                    }
                }catch (Exception e){
                    // ignored
                }catch (Error  e){
                    // ignored
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // ignored
        }

        passReferrerIntent(context, intent);
    }

    private void passReferrerIntent(Context context, Intent intent){
        // The name is built from the runtime class, so a subclass declared in the manifest reads
        // its own meta-data.
        ComponentName service = new ComponentName(context, this.getClass());
        SelvasLog.d(TAG, "context : "+context.getPackageName());
        SelvasLog.d(TAG, "service.toShortString : "+service.toShortString());
        SelvasLog.d(TAG, "service.toString : "+service.toString());

        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is needed for metaData to be filled. If this class is not declared as
            // a receiver, NameNotFoundException is logged and nothing is forwarded.
            ActivityInfo receiverInfo = packageManager.getReceiverInfo(service, PackageManager.GET_META_DATA);
            Bundle metaData = receiverInfo.metaData;

            if( metaData != null) {
                for(String key : metaData.keySet()){
                    // getString gives null for meta-data values that are not strings, and those
                    // keys are skipped.
                    String value = metaData.getString(key);
                    if(value != null) {
                        if (value != null && !value.isEmpty()) {
                            try {
                                SelvasLog.d(TAG, "key : " + key + ", value : " + value);
                                // An unknown class name throws ClassNotFoundException to the outer
                                // catch, ending the loop, so later keys are not forwarded.
                                // Instantiation failures skip only that entry. The receivers are
                                // called directly on this thread with the same context and intent,
                                // so an exception from their onReceive propagates out of this
                                // method.
                                Class<?> objClass = Class.forName(value);
                                BroadcastReceiver receiver = (BroadcastReceiver) objClass.newInstance();
                                receiver.onReceive(context, intent);
                            } catch (InstantiationException e) {
                                SelvasLog.d(TAG, e.getMessage());
                            } catch (IllegalAccessException e) {
                                SelvasLog.d(TAG, e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            SelvasLog.d(TAG, e.getMessage());
        } catch (ClassNotFoundException e) {
            SelvasLog.d(TAG, e.getMessage());
        }
    }
}
