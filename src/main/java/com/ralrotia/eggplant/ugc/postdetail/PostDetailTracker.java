/*
 * Sends the analytics events of the post detail screen through ReportSender, each starting from
 * the post's own report parameters. Static flags hold the live, liked and following state set by
 * the screen. reportExposure and reportGreetClick read these flags at send time, so the setters
 * must run before those reports. reset clears the three flags.
 */
package com.ralrotia.eggplant.ugc.postdetail;

import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.report.ReportSender;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports of the post-detail screen. The live, like and follow states of the current post are
 * collected first and go out with its exposure.
 */
public class PostDetailTracker {
    private static boolean living;
    private static boolean liked;
    private static boolean following;
    private static UgcPostInfo currentPost;

    public static void setLiving(boolean isLiving) {
        living = isLiving;
    }

    public static void setLiked(boolean isLiked) {
        liked = isLiked;
    }

    public static void setFollowing(boolean isFollowing) {
        following = isFollowing;
    }

    public static void setCurrentPost(UgcPostInfo post) {
        currentPost = post;
    }

    /**
     * After this call, exposure reports send "false" for all three flags until the setters run
     * again.
     */
    public static void reset() {
        living = false;
        liked = false;
        following = false;
    }

    /**
     * The flags go out as the strings "true" or "false", and from is the caller's source code as
     * text.
     */
    public static void reportExposure(UgcPostInfo post, int statFrom) {
        Map<String, String> params = params(post);
        params.put("from", String.valueOf(statFrom));
        params.put("is_living", String.valueOf(living));
        params.put("is_liked", String.valueOf(liked));
        params.put("is_followed", String.valueOf(following));
        ReportSender.send("post_detail_exposure", params);
    }

    public static void reportTextOpen(UgcPostInfo post) {
        ReportSender.send("post_detail_text_open", params(post));
    }

    public static void reportTextClose(UgcPostInfo post) {
        ReportSender.send("post_detail_text_close", params(post));
    }

    public static void reportGreetClick(UgcPostInfo post) {
        Map<String, String> params = params(post);
        // Only the following flag is added here, not the live or liked state.
        params.put("is_followed", String.valueOf(following));
        ReportSender.send("post_detail_greet_click", params);
    }

    public static void reportLike(UgcPostInfo post) {
        ReportSender.send("post_detail_like", params(post));
    }

    public static void reportUnlike(UgcPostInfo post) {
        ReportSender.send("post_detail_unlike", params(post));
    }

    /**
     * reportLiveClick and reportLiveStatus send the same keys (post params, room id and source)
     * under different event names.
     */
    public static void reportLiveClick(UgcPostInfo post, long roomId, int statFrom) {
        Map<String, String> params = params(post);
        params.put("room_id", String.valueOf(roomId));
        params.put("from", String.valueOf(statFrom));
        ReportSender.send("post_detail_live_click", params);
    }

    public static void reportLiveStatus(UgcPostInfo post, long roomId, int statFrom) {
        Map<String, String> params = params(post);
        params.put("room_id", String.valueOf(roomId));
        params.put("from", String.valueOf(statFrom));
        ReportSender.send("post_detail_live_exposure", params);
    }

    /**
     * A null post gives an empty map, so the event is still sent with only the extra keys. Callers
     * put into the returned map, so getReportParams must return a map that accepts new entries.
     */
    private static Map<String, String> params(UgcPostInfo post) {
        return post != null ? post.getReportParams() : new HashMap<>();
    }
}
