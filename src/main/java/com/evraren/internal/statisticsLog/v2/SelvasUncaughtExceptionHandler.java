/*
 * Captures the stack trace of each uncaught exception as a string and caches it in the crash log.
 * It then hands the exception to whatever default handler existed when this object was created.
 * The constructor also stores the given context as the application context if none is set yet.
 */
package com.evraren.internal.statisticsLog.v2;

import android.content.Context;

import com.evraren.internal.context.InternalContext;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SelvasUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultUEH = null;

    public SelvasUncaughtExceptionHandler(Context context) {
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final StringWriter result = new StringWriter();

        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        String errorMessage = result.toString();
        SelvasCrashLog.getInstance().cachedCrashLog(errorMessage);

        // Delegating afterwards lets the earlier default handler act on the crash once the trace
        // is cached.
        mDefaultUEH.uncaughtException(thread, throwable);
    }
}
