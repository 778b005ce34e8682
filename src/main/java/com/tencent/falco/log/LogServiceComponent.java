/*
 * Implements the log service, keeping its config and custom appenders in static fields that
 * CustomAppender reads directly. onLoad and onUnload set and clear ToastAppender's context.
 * setConfig makes sure the log directory exists on external storage. getLogPath finds the log
 * files of a chosen day by the date in their names, and getLogger delegates to SLF4J.
 */
package com.tencent.falco.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.falco.base.ICustomLogAppender;
import com.tencent.falco.base.ILogService;
import com.tencent.falco.base.config.LogConfig;
import com.tencent.falco.base.context.FalcoContext;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogServiceComponent implements ILogService {

    /**
     * Static and shared by all instances. Entries are only ever added here, each appender once.
     */
    public static List<ICustomLogAppender> sCustomAppenders = new ArrayList<>();
    public static String FALCO_LOG_PREFIX = "falco";
    /**
     * Null until setConfig runs; getLogPath dereferences it when the rolling appender has no path,
     * so setConfig must come first.
     */
    public static LogConfig logConfig;

    @Override
    public void onLoad(FalcoContext context) {
        ToastAppender.setContext(context.getApplicationContext());
    }

    @Override
    public void setConfig(LogConfig config) {
        logConfig = config;
        // The configured path is relative to the external storage root; for example, "app/logs"
        // resolves to "<root>/app/logs".
        String logFilePath =  Environment.getExternalStorageDirectory().getPath() + "/" + config.logFilePath;
        File logFile = new File(logFilePath);
        // A plain file at that path is deleted and replaced by a directory; when nothing exists
        // there, delete does nothing and mkdirs also creates missing parents.
        if (!logFile.exists() || !logFile.isDirectory()) {
            logFile.delete();
            logFile.mkdirs();
        }
    }

    @Override
    public LogConfig getConfig() {
        return logConfig;
    }


    @Override
    public void onUnload() {
        ToastAppender.setContext(null);
    }

    @Override
    public File[] getLogPath(int dayCount) {
        Long nowTime = System.currentTimeMillis();
        // dayCount 0 selects today and 1 selects yesterday; the long factor keeps the product from
        // overflowing int. The date is formatted in the device's default time zone.
        Long logTime = nowTime - dayCount * 1000L * 3600 * 24;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String retStrFormatNowDate = simpleDateFormat.format(logTime);
        String logFilePath;
        // With no rolling-appender path, both the config directory and its "log" subdirectory are
        // searched, and their matches are joined, outer first; a missing directory contributes
        // nothing.
        if(TextUtils.isEmpty(SDCardRollingFileAppender.LogFilePath)){
            String pathOuter = Environment.getExternalStorageDirectory().getPath() + "/" + logConfig.logFilePath;
            String pathInner = pathOuter+File.separator+"log";
            Log.e("tag"," pathOuter="+pathOuter);
            Log.e("tag"," pathInner="+pathInner);
            File[] outerFiles = getLogFileFromDir(pathOuter, retStrFormatNowDate);
            File[] innerFiles = getLogFileFromDir(pathInner, retStrFormatNowDate);
            List<File> lst = new ArrayList<>();
            if(outerFiles!=null){
                lst.addAll(Arrays.asList(outerFiles));
            }
            if(innerFiles!=null){
                lst.addAll(Arrays.asList(innerFiles));
            }
            return lst.toArray(new File[0]);
        }else {
            logFilePath = SDCardRollingFileAppender.LogFilePath;
        }
        // Otherwise only the appender's directory is searched; the result is never null.
        File[] files = getLogFileFromDir(logFilePath, retStrFormatNowDate);
        return files == null ? new File[0] : files;
    }

    private File[] getLogFileFromDir(String dirPath,final String retStrFormatNowDate){
        File file = new File(dirPath);
        // listFiles returns null when the directory is missing or unreadable.
        return file.listFiles(new LogFilter(retStrFormatNowDate));
    }

    private class LogFilter implements FileFilter{
        private final String retStrFormatNowDate;
        LogFilter(String s){
            retStrFormatNowDate = s;
        }
        @Override
        public boolean accept(File path) {
            // Matches regular files whose lowercased name contains the yyyy-MM-dd text;
            // lowercasing leaves its digits and dashes unchanged.
            if (path.getName().toLowerCase().contains(retStrFormatNowDate) && path.isFile()) {
                return true;
            }
            return false;
        }
    }

    @Override
    public Logger getLogger(String tag) {
        return LoggerFactory.getLogger(tag);
    }

    @Override
    public void addCustomAppender(ICustomLogAppender customAppender) {
        // contains compares with equals, so an appender equal to one already present is skipped.
        if (!sCustomAppenders.contains(customAppender)) {
            sCustomAppenders.add(customAppender);
        }
    }


}
