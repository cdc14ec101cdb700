// Stand-in for asmack's SmackAndroid, which Smack 4.0.7 from Maven Central lacks: init(Context) makes
// Smack ready to use (it loads Smack's configuration once); the Java runtime here needs nothing more.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid instance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
    }

    /**
     * The context is ignored here, unlike asmack, which uses it for Android setup.
     */
    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid();
        }
        return instance;
    }
}
