package com.tencent.falco.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

/**
 * A logback appender that shows each event's message as a toast, once the logging service has
 * given it the app's context.
 */
public class ToastAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private static volatile Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    @Override
    protected void append(ILoggingEvent event) {
        final Context context = sContext;
        if (context == null) {
            return;
        }
        final String msg = event.getFormattedMessage();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }
}
