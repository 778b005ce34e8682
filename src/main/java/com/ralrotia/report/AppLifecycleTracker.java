/*
 * Tracks the app's activities through one ActivityLifecycleCallbacks registered on the
 * Application, keeping a started-activity count, a created-activity count and a stack of created
 * activities. Start and stop events move the started count and feed dispatchForegroundChange,
 * which tells listeners when the app as a whole enters or leaves the foreground; destroy events
 * feed dispatchAllActivitiesDestroyed. Start and stop also call onShow, onForeground, onHide or
 * onBackground on ReportBaseActivity instances, by comparing local class names with the last
 * started activity. init must run before addListener, since the listener list and the stack are
 * created there.
 */
package com.ralrotia.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity生命周期追踪器
 *
 */
public class AppLifecycleTracker {
    // 单例模式
    private AppLifecycleTracker() {}
    public static AppLifecycleTracker getInstance() {
        return AppLifecycleTrackerHolder.instance;
    }
    private static final class AppLifecycleTrackerHolder {
        private static final AppLifecycleTracker instance = new AppLifecycleTracker();
    }

    /**
     * Copy-on-write, so a dispatch loop iterates a snapshot and a listener may add listeners
     * without breaking it; created in init.
     */
    private List<AppStateListener> listeners;
    private boolean initialized;
    private int startedActivityCount = 0;
    private int activityCount = 0;
    private boolean appInForeground;// 整个APP是否处于前台
    /**
     * Local class name of the last started activity; it starts empty, so the first start goes to
     * onShow.
     */
    private String previousActivityName = "";
    private String currentActivityName = "";

    /**
     * Created activities in creation order; when one is destroyed, the last remaining element
     * becomes AppContext's current activity.
     */
    private List<Activity> activityStack;

    public interface AppStateListener {
        void onAppForeground();

        void onAppBackground();

        void onNoActivities();
    }

    /**
     * Activity生命周期回调初始化注册
     * @param context 上下文
     */
    public void init(Context context){
        // A second call returns here, so only one callback is registered and the existing
        // listeners are kept.
        if (initialized){
            return;
        }
        listeners = new CopyOnWriteArrayList<>();
        registerCallbacks(context);
        initialized = true;
        activityStack = new ArrayList<>();
    }

    private void registerCallbacks(Context context){
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.d("Life", "onActivityCreated:" +activity);
                activityCount++;
                activityStack.add(activity);
                AppContext.setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.d("Life", "onActivityStarted:"+activity);
                // Counting before dispatching lets the step from 0 to 1 report foreground, e.g. A
                // starts (1, onAppForeground fires), then B starts (2, nothing fires).
                startedActivityCount++;
                dispatchForegroundChange();

                ReportBaseActivity reportActivity = (activity instanceof ReportBaseActivity) ? (ReportBaseActivity)activity : null;
                currentActivityName = activity.getLocalClassName();
                // The same class name as the previous start means the screen came back, e.g.
                // pressing home on B and reopening gives B.onForeground; a different name, such as
                // B starting over A, gives B.onShow. Two instances of one class count as the same
                // screen.
                if(!currentActivityName.equals(previousActivityName)){
                    if(reportActivity!=null){
                        reportActivity.onShow();
                    }
                }else{
                    if(reportActivity!=null){
                        reportActivity.onForeground();
                    }
                }
                previousActivityName = currentActivityName;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.d("Life", "onActivityResumed:"+activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.d("Life", "onActivityPaused:" + activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.d("Life", "onActivityStopped:"+activity);
                ReportBaseActivity reportActivity = (activity instanceof ReportBaseActivity) ? (ReportBaseActivity)activity : null;
                // currentActivityName is the last started activity: stopping it means the app left
                // that screen (onBackground), while stopping any other, such as A after B started
                // over it, means it was covered (onHide).
                if(activity.getLocalClassName().equals(currentActivityName)){
                    if(reportActivity!=null){
                        reportActivity.onBackground();
                    }
                }else{
                    if(reportActivity!=null){
                        reportActivity.onHide();
                    }
                }

                startedActivityCount--;
                // A configuration change stops and restarts the activity; skipping dispatch here
                // keeps the dip to zero from reporting background, and the restart finds
                // appInForeground still true, so no foreground event fires either.
                if (!activity.isChangingConfigurations()) {
                    dispatchForegroundChange();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.d("Life", "onActivitySaveInstanceState:"+activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.d("Life", "onActivityDestroyed:"+activity);
                activityCount--;
                activityStack.remove(activity);
                // The most recently created remaining activity becomes current; with none left,
                // the current activity is cleared.
                if (activityStack.size()>0){
                    AppContext.setCurrentActivity(activityStack.get(activityStack.size()-1));
                }  else {
                    AppContext.setCurrentActivity(null);
                }
                if (!activity.isChangingConfigurations()) {
                    dispatchAllActivitiesDestroyed();
                }
            }
        });
    }

    private void dispatchForegroundChange(){
        // Fires only on transitions, e.g. with A and B started (2), A stopping gives 1 and
        // nothing, then B stopping gives 0 and a single onAppBackground.
        if (startedActivityCount > 0){
            if (!appInForeground){
                for (AppStateListener listener : listeners){
                    listener.onAppForeground();
                }
                appInForeground = true;
                Logger.d("Life", "onAppForeground");
            }
        }else{
            if (appInForeground){
                for (AppStateListener listener : listeners){
                    listener.onAppBackground();
                }
                appInForeground = false;
                Logger.d("Life", "onAppBackground");
            }
        }
    }

    /**
     * 分发所有Activity销毁完毕事件
     */
    private void dispatchAllActivitiesDestroyed(){
        // onNoActivities fires each time the created count returns to zero, except while an
        // activity is being recreated for a configuration change.
        if (activityCount == 0){
            for (AppStateListener listener : listeners){
                listener.onNoActivities();
            }
        }
    }

    /**
     * 注册APP生命周期监听器
     * @param listener 监听器
     */
    public void addListener(AppStateListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is called once per event.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }
}
