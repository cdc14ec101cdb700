// Stand-in for Unity's UnityPlayer (the Unity host is not rebuilt here): it holds the Activity the host
// runs in, prints each message the SDK sends to a Unity object and keeps it for the example and tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "object.method(message)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records and prints only; no Unity object receives it.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
