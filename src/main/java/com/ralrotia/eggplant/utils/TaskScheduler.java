package com.ralrotia.eggplant.utils;

import android.app.Activity;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.ralrotia.commonutils.ThreadUtils;

/**
 * Runs a task of a given type a little later, while the activity that asked still lives: the
 * type goes out on the bus as "event_schedule_task" for whoever handles that type.
 */
public class TaskScheduler {

    public static void schedule(Activity activity, long delayMillis, int taskType) {
        ThreadUtils.runOnUiThreadDelayed(() -> {
            if (activity != null && !activity.isFinishing()) {
                LiveEventBus.get("event_schedule_task").post(taskType);
            }
        }, delayMillis);
    }
}
