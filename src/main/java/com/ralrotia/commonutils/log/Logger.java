/*
 * Every level goes through one synchronized write. It prints to logcat and, once an app context
 * exists, appends a comma-separated line of time, level letter, tag and message to
 * files/log/app.log. The short and long method names are aliases, so d/debug, i/info/log, w/warn
 * and e/error/logError each reach write with a fixed priority and letter. getLogFile works out the
 * path afresh on each call, and shareLog reads the whole file into a send intent.
 */
package com.ralrotia.commonutils.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrotia.commonutils.AppContextHolder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log: each line goes to logcat and is appended to a log file in the app's files folder,
 * which feedback uploads and the debug screen shares.
 */
public class Logger {
    /**
     * The static write uses this instance only to call getLogFile.
     */
    private static final Logger INSTANCE = new Logger();
    /** The file starts over once it grows past this size. */
    private static final long MAX_FILE_SIZE = 256 * 1024;

    public static Logger getInstance() {
        return INSTANCE;
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }

    private static synchronized void write(int priority, String level, String tag, String msg) {
        // String.valueOf passes a null tag or message to logcat as the text "null".
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
        File file = INSTANCE.getLogFile();
        // Before AppContextHolder has a context, the line reaches logcat only.
        if (file == null) {
            return;
        }
        // Checked before appending, so the file can end one line past 262,144 bytes; a file of
        // 262,145 bytes is deleted and this line starts a new one.
        if (file.length() > MAX_FILE_SIZE) {
            file.delete();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // true opens the file in append mode; a failed write drops the line, which logcat already
        // has.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + "," + level + "," + tag + "," + msg + "\n");
        } catch (IOException ignored) {
        }
    }

    /**
     * The log file, or null before the app context is set.
     */
    public File getLogFile() {
        Context context = AppContextHolder.getAppContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "log");
        // Repeated on each call, so the folder is made again if it was removed.
        dir.mkdirs();
        return new File(dir, "app.log");
    }

    /**
     * Opens the system share sheet with the log's text.
     */
    public void shareLog(Activity activity) {
        File file = getLogFile();
        // A missing or unreadable file still opens the share sheet, with empty text.
        String text = "";
        try {
            if (file != null && file.exists()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "app.log");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "log"));
    }
}
