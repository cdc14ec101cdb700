/*
 * Holds one process-wide Android Context behind a lazily created singleton. setApplicationContext
 * must be called first, or getApplicationContext returns null.
 */
package com.evraren.internal.context;

import android.content.Context;

public class InternalContext {

    private static InternalContext mInstance;

    private Context mContext = null;

    public static InternalContext getInstance() {
        if (mInstance == null) {
            mInstance = new InternalContext();
        }
        return mInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public void setApplicationContext(Context context) {
        this.mContext = context;
    }

}
