/*
 * Sends each event first to ReportInspector and then to BootConfig with the same map; report is an
 * alias of send.
 */
package com.ralrotia.report;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotia.boot.config.BootConfig;
import com.ralrotia.report.inspector.ReportInspector;

import java.util.Map;

/**
 * 上报数据的发送器
 *
 */
public class ReportSender {
    /**
     * 上报数据
     * @param event     事件
     * @param paramMap  参数
     */
    public static void send(@NonNull String event, @Nullable Map<String, String> paramMap) {
        ReportInspector.getInstance().onEvent(event, paramMap);
        BootConfig.getInstance().report(event, paramMap);
    }

    public static void report(@NonNull String event, @Nullable Map<String, String> paramMap) {
        send(event, paramMap);
    }
}
