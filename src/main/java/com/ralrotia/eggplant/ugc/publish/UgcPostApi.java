/*
 * Builds protobuf requests for the post services, each stamped with the business id and the
 * signed-in user's id, and sends them all through the shared helper send. send parses the reply
 * against the given default instance and hands the typed result to a per-call lambda. That lambda
 * picks out the field the public callback wants and turns a missing reply into null, 0 or -1.
 * Every result reaches the caller either as a parsed reply with a null error or as no reply with
 * an error.
 */
package com.ralrotia.eggplant.ugc.publish;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;
import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.network.ApiError;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import bellenor.FcgiQzPost;
import bellenor.MineServices;

/**
 * Static wrappers over the post services (fcgi/qzpost/*). Every callback runs on the UI thread;
 * a response that does not parse counts as an error with code -1.
 */
public class UgcPostApi {

    public interface PostListCallback {
        void onResult(List<FcgiQzPost.QzPostFullInfo> postList, int totalCount, ApiError error);
    }

    public interface CodeCallback {
        void onResult(int code, ApiError error);
    }

    public interface StatCallback {
        void onResult(FcgiQzPost.QzPostStatItem item, ApiError error);
    }

    public interface PublishCallback {
        void onResult(String postId, ApiError error);
    }

    public interface FeedCallback {
        void onResult(List<FcgiQzPost.QzPostFullInfo> postList, ApiError error);
    }

    public interface LikeListCallback {
        void onResult(List<MineServices.LikeItem> likeList, ApiError error);
    }

    public interface UnreadCallback {
        void onResult(MineServices.GetUnreadRsp rsp, ApiError error);
    }

    /**
     * The typed result that send hands back: rsp is null exactly when error is set.
     */
    private interface Parsed<T> {
        void onParsed(T rsp, ApiError error);
    }

    /**
     * Read at each call, so a request carries whoever is signed in when it is built.
     */
    private static long selfUid() {
        return UserManager.getInstance().userInfo.userId;
    }

    private static String biz() {
        return AccountManager.getInstance().getBiz();
    }

    /**
     * The posts of uid; offset and lastId page through them, lastId 0 asks for the newest.
     */
    public static void fetchPostList(long uid, int offset, int count, long lastId, PostListCallback cb) {
        // UID is always the signed-in user; the user whose posts are listed goes in ToUID.
        MineServices.GetPostListReq req = MineServices.GetPostListReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setToUID(uid)
                .setOffset(offset).setCount(count).setLastID(lastId).build();
        // With no reply, the callback gets a null list and a count of 0 next to the error.
        send("fcgi/qzpost/getpostlist", req, MineServices.GetPostListRsp.getDefaultInstance(),
                (MineServices.GetPostListRsp rsp, ApiError error) -> cb.onResult(
                        rsp == null ? null : rsp.getPostListList(), rsp == null ? 0 : rsp.getTotalCount(), error));
    }

    /**
     * op 1 likes the post, op 2 takes the like back.
     */
    public static void likePost(String postId, int op, CodeCallback cb) {
        // op is passed through unchecked, so any value reaches the server as is.
        MineServices.LikePostReq req = MineServices.LikePostReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setPostID(postId).setOp(op).build();
        // When no reply came, the code is -1 next to the error, so callers should look at error
        // before the code.
        send("fcgi/qzpost/likepost", req, MineServices.LikePostRsp.getDefaultInstance(),
                (MineServices.LikePostRsp rsp, ApiError error) -> cb.onResult(rsp == null ? -1 : rsp.getRetCode(), error));
    }

    public static void deletePost(String postId, CodeCallback cb) {
        MineServices.DeletePostReq req = MineServices.DeletePostReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setPostID(postId).build();
        send("fcgi/qzpost/deletepost", req, MineServices.DeletePostRsp.getDefaultInstance(),
                (MineServices.DeletePostRsp rsp, ApiError error) -> cb.onResult(rsp == null ? -1 : rsp.getRetCode(), error));
    }

    public static void fetchLikeStatus(String postId, StatCallback cb) {
        MineServices.GetPostStatReq req = MineServices.GetPostStatReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setPostID(postId).build();
        // The callback gets the stat item of this post, or null when no reply came.
        send("fcgi/qzpost/getpoststat", req, MineServices.GetPostStatRsp.getDefaultInstance(),
                (MineServices.GetPostStatRsp rsp, ApiError error) -> cb.onResult(rsp == null ? null : rsp.getStat(), error));
    }

    public static void publishPost(String text, List<String> imageUrls, PublishCallback cb) {
        // imageUrls may be empty for a text-only post, as PublishFragment passes it.
        MineServices.PublishPostReq req = MineServices.PublishPostReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setText(text).addAllImageUrls(imageUrls).build();
        // The callback gets the post id the server assigned, or null when there was no reply.
        send("fcgi/qzpost/publishpost", req, MineServices.PublishPostRsp.getDefaultInstance(),
                (MineServices.PublishPostRsp rsp, ApiError error) -> cb.onResult(rsp == null ? null : rsp.getID(), error));
    }

    /**
     * The posts of the users I follow, newest first.
     */
    public static void fetchFollowFeed(int offset, int count, FeedCallback cb) {
        // Unlike fetchPostList, this pages by offset and count only, with no last id.
        MineServices.GetFollowFeedReq req = MineServices.GetFollowFeedReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setOffset(offset).setCount(count).build();
        send("fcgi/qzpost/getfollowfeed", req, MineServices.GetFollowFeedRsp.getDefaultInstance(),
                (MineServices.GetFollowFeedRsp rsp, ApiError error) -> cb.onResult(rsp == null ? null : rsp.getPostListList(), error));
    }

    /**
     * The likes my posts received, newest first.
     */
    public static void fetchLikeList(int offset, int count, LikeListCallback cb) {
        MineServices.GetLikeListReq req = MineServices.GetLikeListReq.newBuilder()
                .setBIZID(biz()).setUID(selfUid()).setOffset(offset).setCount(count).build();
        send("fcgi/qzpost/getlikelist", req, MineServices.GetLikeListRsp.getDefaultInstance(),
                (MineServices.GetLikeListRsp rsp, ApiError error) -> cb.onResult(rsp == null ? null : rsp.getLikeListList(), error));
    }

    public static void fetchUnread(UnreadCallback cb) {
        MineServices.GetUnreadReq req = MineServices.GetUnreadReq.newBuilder().setBIZID(biz()).setUID(selfUid()).build();
        // The whole reply goes to the caller unchanged, so cb::onResult fits Parsed directly.
        send("fcgi/qzpost/getunread", req, MineServices.GetUnreadRsp.getDefaultInstance(), cb::onResult);
    }

    /**
     * defaultRsp only tells parseResponse which message type to build; T ties that type to the
     * lambda the caller wrote.
     */
    private static <T extends Message> void send(String service, GeneratedMessageV3 req, T defaultRsp, Parsed<T> parsed) {
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(req);
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse resp) {
                // A null from parseResponse is turned into an error on the next line, so a caller
                // never sees a null reply together with a null error.
                T rsp = resp.parseResponse(defaultRsp);
                ApiError error = rsp == null ? new ApiError(-1, "rsp null") : null;
                // Both outcomes are posted to the UI thread, so callbacks may touch views
                // whichever thread the RPC listener runs on.
                ThreadUtils.runOnUiThread(() -> parsed.onParsed(rsp, error));
            }

            @Override
            public void onError(RpcRequest task, RpcError error) {
                ThreadUtils.runOnUiThread(() -> parsed.onParsed(null, ApiError.from(error)));
            }
        });
        // Returns at once; one of the listener methods above fires later.
        RpcManager.submitTask(request);
    }
}
