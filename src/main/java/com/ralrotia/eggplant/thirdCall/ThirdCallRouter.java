/*
 * Turns an incoming URI into a screen change inside the app. Both entry methods parse the URI the
 * same way: http and https links become an open_web action carrying the whole URI, while other
 * URIs have their query split into key-value pairs. dispatch also reports the event, checks
 * whether the app's package has a running task, and either restarts through SplashActivity or
 * routes by action. tryDispatch skips reporting and the task check and only says whether it
 * recognized the action. The single shared instance holds no state, so calls do not depend on one
 * another.
 */
package com.ralrotia.eggplant.thirdCall;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.SplashActivity;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.report.AppEventReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdCallRouter {

    private ThirdCallRouter() {}

    /**
     * Returns the one instance, created when InstanceHolder is first loaded on the first call.
     */
    public static ThirdCallRouter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns a status code rather than a boolean: 1 when the first task returned has this
     * package's activity on top, 2 when only a later task among the at most 20 returned has it,
     * and 0 when none does. dispatch only tells 0 apart from the other two.
     */
    private static int isAppInForeground(Context context, String appPackageName) {
        //Returns a handle to a system-level service by name.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfoList = mActivityManager.getRunningTasks(20);

        /*Top activity is in foreground*/
        if (!tasksInfoList.isEmpty() && tasksInfoList.get(0).topActivity.getPackageName().equals(appPackageName)) {
            return 1;
        }

        /*App is in background*/
        for (ActivityManager.RunningTaskInfo taskInfo : tasksInfoList) {
            if (taskInfo.topActivity.getPackageName().equals(appPackageName)) {
                return 2;
            }
        }

        /*App is not running*/
        return 0;
    }

    /**
     * Failures inside the routing, such as a malformed room id, are caught and printed, so the
     * caller gets no signal; tryDispatch is the variant that reports whether anything was handled.
     */
    public void dispatch(Context context, Uri uri) {
        if (context == null) {
            return;
        }
        // A push hands in the application context; the screens below open from the current
        // activity.
        if (!(context instanceof Activity) && AppContext.getCurrentActivity() != null) {
            context = AppContext.getCurrentActivity();
        }

        try {
            Map<String, String> param = new HashMap<>();
            if (uri != null && uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                param.put("action", "open_web");
                param.put("url", uri.toString());
            } else {
                String query = null;
                if (uri != null) {
                    query = uri.getQuery();
                }
                if (query != null) {
                    // Pairs are separated by a double ampersand, so a query such as
                    // action=chat&&room_id=42 maps action to chat and room_id to 42.
                    String[] keyValueStringList = query.split("&&");
                    for (String keyValueString : keyValueStringList) {
                        int indexOfDivider = keyValueString.indexOf("=");
                        // Pairs with no '=', an empty key or an empty value are skipped; the split
                        // uses the first '=', so url=a=b keeps a=b as the value.
                        if (indexOfDivider == -1 || indexOfDivider == 0 || indexOfDivider == keyValueString.length() - 1) {
                            continue;
                        }
                        param.put(keyValueString.substring(0, indexOfDivider), keyValueString.substring(indexOfDivider + 1));
                    }
                }
            }

            // For web links action is always open_web; for other URIs it may be null when the
            // query has no action pair.
            String action = param.get("action");
            // Non-web URIs are reported by path: /share and /deeplink get their own reports, and
            // any other path or a missing path falls back to a push report with the action, which
            // may be null.
            if (action != null && action.equals("open_web")){
                AppEventReporter.getInstance().reportPush(param.get("url"));
            } else if (uri != null && uri.getPath() != null) {
                if (uri.getPath().equals("/share")){
                    AppEventReporter.getInstance().reportShare(action);
                } else if (uri.getPath().equals("/deeplink")) {
                    AppEventReporter.getInstance().reportDeeplink(uri.toString());
                } else {
                    AppEventReporter.getInstance().reportPush(action);
                }
            } else {
                AppEventReporter.getInstance().reportPush(action);
            }

            // Only 0 leads to a cold start; 1 and 2 both route directly inside the running app.
            int appForgroundStatus = isAppInForeground(context, "com.ralrotia.eggplant");
            if (appForgroundStatus == 0){
                // The original URI is forwarded as intent data so the splash screen receives it;
                // NEW_TASK is set because the context may still be the application context.
                Intent intent = new Intent(context, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                context.startActivity(intent);
            } else {
                /* App is running, in the foreground or in the background */
                if (action != null) {
                    // A null or unrecognized action opens nothing. For chat and follow, the tab is
                    // chosen first, and MainActivity is started only when the caller is not
                    // already it; CLEAR_TOP with SINGLE_TOP brings an existing instance forward,
                    // removing activities above it, instead of creating another.
                    if (action.equals("chat")) {
                        //进入聊天页面
                        MainActivity.switchToTabView(MainActivity.Tab.CHAT);
                        if (!(context instanceof MainActivity)){
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    } else if (action.equals("follow")) {
                        //进入关注页面
                        MainActivity.switchToTabView(MainActivity.Tab.USER);
                        if (!(context instanceof MainActivity)){
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    } else if (action.equals("start_room") || action.equals("upper_wheat") || action.equals("open_room")) {
                        //进入讨论组
                        String roomIdString = param.get("room_id");
                        // Without a room_id the id stays 0; a non-numeric value makes parseLong
                        // throw, which the outer catch prints.
                        long roomId = 0;
                        if (roomIdString != null) {
                            roomId = Long.parseLong(roomIdString);
                        }
                        // The room is entered only when UserManager holds user info, otherwise
                        // this action does nothing; the cast requires the context to be an
                        // activity.
                        if (UserManager.getInstance().userInfo != null) {
                            RoomHelper.getInstance().enterRoomById((Activity) context, roomId, 5);
                        }
                    } else if (action.equals("open_web")) {
                        //进入网页
                        Intent intent = new Intent(context, WebBrowserActivity.class);
                        // url and title are copied as extras only when present, so a missing one
                        // is simply absent from the intent.
                        String url = param.get("url");
                        if (url != null) {
                            intent.putExtra("url", url);
                        }
                        String title = param.get("title");
                        if (title != null) {
                            intent.putExtra("title", title);
                        }
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only after one of the four handled action groups has run to its end; a null
     * context or URI, an unknown or missing action, or an exception before the flag is set gives
     * false. Unlike dispatch, it does not report, does not check whether the app is running, and
     * enters rooms without checking for user info.
     */
    public boolean tryDispatch(Context context, Uri uri) {
        boolean result = false;
        if (context == null || uri == null) {
            return false;
        }

        try {
            Map<String, String> param = new HashMap<>();
            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                param.put("action", "open_web");
                param.put("url", uri.toString());
            } else {
                String query = uri.getQuery();
                if (query != null) {
                    String[] keyValueStringList = query.split("&&");
                    for (String keyValueString : keyValueStringList) {
                        int indexOfDivider = keyValueString.indexOf("=");
                        if (indexOfDivider == -1 || indexOfDivider == 0 || indexOfDivider == keyValueString.length() - 1) {
                            continue;
                        }
                        param.put(keyValueString.substring(0, indexOfDivider), keyValueString.substring(indexOfDivider + 1));
                    }
                }
            }

            String action = param.get("action");
            if (action != null) {
                if (action.equals("chat")) {
                    //进入聊天页面
                    MainActivity.switchToTabView(MainActivity.Tab.CHAT);
                    if (!(context instanceof MainActivity)){
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                    result = true;
                } else if (action.equals("follow")) {
                    //进入关注页面
                    MainActivity.switchToTabView(MainActivity.Tab.USER);
                    if (!(context instanceof MainActivity)){
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                    result = true;
                } else if (action.equals("start_room") || action.equals("upper_wheat") || action.equals("open_room")) {
                    //进入讨论组
                    String roomIdString = param.get("room_id");
                    long roomId = 0;
                    if (roomIdString != null) {
                        roomId = Long.parseLong(roomIdString);
                    }
                    RoomHelper.getInstance().enterRoomById((Activity) context, roomId, 5);
                    result = true;
                } else if (action.equals("open_web")) {
                    //进入网页
                    Intent intent = new Intent(context, WebBrowserActivity.class);
                    String url = param.get("url");
                    if (url != null) {
                        intent.putExtra("url", url);
                    }
                    String title = param.get("title");
                    if (title != null) {
                        intent.putExtra("title", title);
                    }
                    context.startActivity(intent);
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Holder class whose static field is built when the class is first initialized, giving lazy
     * creation of the single router.
     */
    private static class InstanceHolder {
        private static final ThirdCallRouter INSTANCE = new ThirdCallRouter();
    }


}
