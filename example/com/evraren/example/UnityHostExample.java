package com.evraren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Unity host's part, and no more, under Robolectric (the Android host): starts an Activity
 * as UnityPlayer.currentActivity, then runs a file of calls, one a line: "method arg..." for
 * EvraRenBridge or "Class.method arg..." for another class of com.evraren.unity. Each public static
 * method is found by name and argument count, as Unity's AndroidJavaClass.CallStatic does (an
 * instance method is called on the object the class's getInstance gives), and each
 * argument converted to the parameter's type ("null" for null; quote an argument that has spaces).
 * After each call the main looper runs until the background work and callbacks settle. Prints each
 * returned value and, through UnityPlayer, each UnitySendMessage.
 * Run: mvn -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt [-Dandroid.id=another-device]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * A settle ends once neither the looper had work nor a new UnitySendMessage arrived for
     * QUIET_MILLIS. BOUND_MILLIS caps one settle however busy things stay.
     */
    private static final long QUIET_MILLIS = 1500;
    private static final long BOUND_MILLIS = 20000;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.txt");
        // the device's Android id (which the SDK's udid is made from); another id is another device
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("android.id", "unity-host-example"));
        // Set before the first call, so any call that needs the host Activity finds it through
        // UnityPlayer.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with "#" are comments in the calls file.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            List<String> words = split(line);
            // The first word names the method and the rest are its arguments.
            String target = words.remove(0);
            // The split is at the last dot, and no dot means EvraRenBridge. For example, "login"
            // calls EvraRenBridge.login and "GalaxyStorePlugin.initAndGet" calls that class's
            // initAndGet. With dot -1, substring(0) is the whole word.
            int dot = target.lastIndexOf('.');
            Class<?> type = Class.forName("com.evraren.unity." + (dot < 0 ? "EvraRenBridge" : target.substring(0, dot)));
            Object value = call(type, target.substring(dot + 1), words);
            if (value != null) {
                System.out.println("returned " + value);
            }
            settle();
        }
    }

    /**
     * The first public method (inherited ones included) with that name and argument count wins.
     * getMethods gives no fixed order, so between overloads of equal count either may be chosen.
     * An exception thrown by the method comes back wrapped in InvocationTargetException.
     */
    static Object call(Class<?> type, String name, List<String> words) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                // an instance method is called on the object a static call handed Unity
                // (GalaxyStorePlugin.initAndGet), which the class gives back through getInstance
                Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("getInstance").invoke(null);
                Class<?>[] params = method.getParameterTypes();
                Object[] args = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    args[i] = convert(words.get(i), params[i]);
                }
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + words.size() + " arguments");
    }

    /**
     * "null" becomes null only for reference types. For a primitive it is parsed like any other
     * word. A String[] takes comma-separated words ("a,b" gives {"a","b"}, and the empty word
     * gives an empty array). Any other type gets the word as a String.
     */
    static Object convert(String word, Class<?> type) {
        if (word.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(word);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(word);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(word);
        } else if (type == String[].class) {
            return word.isEmpty() ? new String[0] : word.split(",");
        }
        return word;
    }

    /** Words separated by spaces; '...' or "..." keeps spaces inside one word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        // A quote can open mid-word and joins the text next to it: a'b c'd gives the one word "ab
        // cd". An unclosed quote runs to the end of the line.
        for (char c : line.trim().toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                // Making the builder at the opening quote is what lets '' yield an empty word.
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c)) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    /** Runs the main looper until nothing new happens for a while, within a bound. */
    static void settle() throws InterruptedException {
        // Busyness is read before idle() drains the queue. Each pass sleeps 50 ms so background
        // threads can post. A settle therefore lasts at least QUIET_MILLIS after the last change.
        long start = System.currentTimeMillis();
        long lastChange = start;
        int messages = UnityPlayer.messages.size();
        while (System.currentTimeMillis() - start < BOUND_MILLIS) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy || UnityPlayer.messages.size() != messages) {
                messages = UnityPlayer.messages.size();
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > QUIET_MILLIS) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
