package com.ralrotia.eggplant.jump;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralrotia.boot.link.LinkBuilder;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.mineTab.FeedBackActivity;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;
import com.ralrotia.eggplant.recruit.RecruitActivity;

public class UrlRouter {

    public static boolean route(String url) {
        if (url == null) return false;

        if (url.startsWith("qz://")) {
            Uri uri = Uri.parse(url);
            switch (uri.getHost()) {
                case "recruit":
                    openRecruit();
                    break;
                case "feedback":
                    openFeedback();
                    break;
                case "homepage":
                    {
                        long uid;
                        try {
                            uid = Long.valueOf(uri.getQueryParameter("uid")).longValue();
                        } catch (NumberFormatException e) {
                            return false;
                        }
                        openHomePage(uid);
                    }
                    break;
                case "livepage":
                    {
                        openLive();
                    }
                    break;
                default:
                    return false;
            }

        } else if (url.startsWith("http")) {
            // The http prefix check also matches https links.
            openWeb(url);

        } else {
            return false;
        }
        return true;
    }

    private static void openFeedback() {
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, FeedBackActivity.class);
        intent.putExtra("title", "问题反馈");
        intent.putExtra("url", LinkBuilder.buildFeedbackUrl(activity));
        activity.startActivity(intent);
    }

    private static void openWeb(String url) {
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    private static void openRecruit() {
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, RecruitActivity.class);
        activity.startActivity(intent);
    }

    private static void openHomePage(long uid) {
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, MyHomePageActivity.class);
        intent.putExtra("userID", uid);
        activity.startActivity(intent);
    }

    private static void openLive() {
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // finishes the activities above it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // The tab switch runs 100 ms after the start request and goes through a static
        // MainActivity method, not through the intent.
        ThreadUtils.postDelayed(new Runnable() {

            @Override
            public void run() {
                MainActivity.switchToTabView(MainActivity.Tab.LIVE);
            }
        }, 100);
    }
}
