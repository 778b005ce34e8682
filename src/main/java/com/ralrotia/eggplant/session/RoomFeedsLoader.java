/*
 * Fetches home-page room feeds and per-room statistics over RPC and delivers the results to
 * callers through the main-thread handler. The two feed loaders send the same queryhomefeeds
 * request with different feed IDs for the current user. Each one converts every recommended item's
 * room detail into a RoomItem through RoomMember.fromProto and posts the finished list to a
 * ListCallback. The statistics loader sends one room ID and copies the response totals into a
 * RoomStats for a SingleCallback. RPC errors are posted to the same callback's onError, and no
 * state is kept between calls.
 */
package com.ralrotia.eggplant.session;

import com.ralrotia.commonutils.MainThread;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.RoomStats;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiQzRoomData.RoomStatisticReq;
import bellenor.FcgiQzRoomData.RoomStatisticRsp;
import bellenor.QzFeedsRecommend.QZFeedsReq;
import bellenor.QzFeedsRecommend.QZFeedsRsp;
import bellenor.QzFeedsRecommend.QZRecommendRoomItem;
import bellenor.QzRoomComm.QZRoomDetail;
import bellenor.QzRoomComm.QZRoomInfo;
import bellenor.QzRoomComm.QZRoomUserInfo;

public class RoomFeedsLoader {


    public static void loadRecommendFeeds(final ListCallback<RoomItem> callback) {
        // Without a callback this loader returns before any request is built or sent.
        if (callback == null) {
            return;
        }
        // The request carries the logged-in user's ID from UserManager and the feed ID
        // "QZ_HOME_FEEDS"; the broadcast loader sends the same request with a different feed ID.
        QZFeedsReq.Builder pbBuilder = QZFeedsReq.newBuilder();
        pbBuilder.setUserID(UserManager.getInstance().userInfo.userId);
        pbBuilder.setFeedID("QZ_HOME_FEEDS");

        RpcRequest rpcReq = new RpcRequest("fcgi/qzrecommend/queryhomefeeds");
        rpcReq.setPbRequest(pbBuilder.build());

        RpcManager.submitTaskWithListener(rpcReq, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                // The default instance serves as the prototype for decoding; when parsing yields
                // null, neither onSuccess nor onError is posted for this request.
                QZFeedsRsp rsp = (QZFeedsRsp) response.parseResponse(QZFeedsRsp.getDefaultInstance());
                if (rsp != null) {
                    List<QZRecommendRoomItem> items = rsp.getItemListList();
                    // Final so the posted Runnable can capture it; the list is filled completely
                    // on the RPC callback thread before being handed over.
                    final ArrayList<RoomItem> roomItems = new ArrayList<>();
                    for (QZRecommendRoomItem item : items) {
                        QZRoomDetail roomDetail = item.getRoomDetail();
                        QZRoomInfo roomInfo = roomDetail.getRoomInfo();
                        QZRoomUserInfo ownerInfo = roomDetail.getOwner();//房主信息
                        QZRoomUserInfo maleInfo = roomDetail.getMaleGuest();//视频男嘉宾信息
                        QZRoomUserInfo femaleInfo = roomDetail.getFemaleGuest();//视频女嘉宾信息

                        RoomMember ownerMember = RoomMember.fromProto(ownerInfo);
                        RoomMember maleMember = RoomMember.fromProto(maleInfo);
                        RoomMember femaleMember = RoomMember.fromProto(femaleInfo);

                        // Every item yields exactly one RoomItem keyed by its room ID, and the
                        // owner's user info is always set.
                        RoomItem roomItem = new RoomItem(roomInfo.getRoomID());
                        roomItem.ownerInfo = ownerMember.userInfo;

                        // ExInfo picks the cover user: "coveruser=0" uses the male guest and
                        // "coveruser=1" the female guest, each only when that guest's uid is
                        // non-zero, and the guest's icon URL becomes groupId. For example,
                        // "coveruser=1" with a female uid of 0 leaves partnerInfo and groupId
                        // unassigned, while any other ExInfo value uses the owner's icon URL.
                        if (item.getExInfo().equals("coveruser=0")) {
                            if (maleMember.uid != 0) {
                                roomItem.partnerInfo = maleMember.userInfo;
                                roomItem.groupId = maleMember.userInfo.iconUrl;
                            }
                        } else if (item.getExInfo().equals("coveruser=1")) {
                            if (femaleMember.uid != 0) {
                                roomItem.partnerInfo = femaleMember.userInfo;
                                roomItem.groupId = femaleMember.userInfo.iconUrl;
                            }
                        } else {
                            roomItem.groupId = ownerMember.userInfo.iconUrl;
                        }
                        roomItem.roomName = item.getRecommendWording();
                        // Counts the video guests present, one for each uid above zero: male 7
                        // with female 0 gives 1, and both present gives 2.
                        roomItem.type = (maleMember.uid > 0 ? 1 : 0) + (femaleMember.uid > 0 ? 1 : 0);

                        roomItems.add(roomItem);
                    }
                    // Posting to the main-thread handler makes onSuccess run on that thread,
                    // whichever thread the RPC layer calls onResponse from.
                    MainThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(roomItems);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest req, final RpcError error) {
                // Errors take the same route to the main thread as results.
                MainThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same request and item conversion as loadRecommendFeeds but with the feed ID
     * "QZ_HOME_BROADCAST". There is no early check for a null callback, so the request is still
     * sent, and the checks inside the posted Runnables drop the result.
     */
    public static void loadBroadcastFeeds(final ListCallback<RoomItem> callback) {
        QZFeedsReq.Builder pbBuilder = QZFeedsReq.newBuilder();
        pbBuilder.setUserID(UserManager.getInstance().userInfo.userId);
        pbBuilder.setFeedID("QZ_HOME_BROADCAST");

        RpcRequest rpcReq = new RpcRequest("fcgi/qzrecommend/queryhomefeeds");
        rpcReq.setPbRequest(pbBuilder.build());

        RpcManager.submitTaskWithListener(rpcReq, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                // A null response is skipped here before parsing; as with a null parse result,
                // nothing is posted.
                if(response != null) {
                    QZFeedsRsp rsp = (QZFeedsRsp) response.parseResponse(QZFeedsRsp.getDefaultInstance());
                    if (rsp != null) {
                        List<QZRecommendRoomItem> items = rsp.getItemListList();
                        final ArrayList<RoomItem> roomItems = new ArrayList<>();
                        for (QZRecommendRoomItem item :
                                items) {
                            QZRoomDetail roomDetail = item.getRoomDetail();
                            QZRoomInfo roomInfo = roomDetail.getRoomInfo();
                            QZRoomUserInfo ownerInfo = roomDetail.getOwner();//房主信息
                            QZRoomUserInfo maleInfo = roomDetail.getMaleGuest();//视频男嘉宾信息
                            QZRoomUserInfo femaleInfo = roomDetail.getFemaleGuest();//视频女嘉宾信息

                            RoomMember ownerMember = RoomMember.fromProto(ownerInfo);
                            RoomMember maleMember = RoomMember.fromProto(maleInfo);
                            RoomMember femaleMember = RoomMember.fromProto(femaleInfo);

                            RoomItem roomItem = new RoomItem(roomInfo.getRoomID());
                            roomItem.ownerInfo = ownerMember.userInfo;
                            // Chooses the cover user the same way as the recommend feed, except
                            // that any other ExInfo value leaves groupId unassigned, and type is
                            // never set in this loop.
                            if (item.getExInfo().equals("coveruser=0")) {
                                if (maleMember.uid != 0) {
                                    roomItem.partnerInfo = maleMember.userInfo;
                                    roomItem.groupId = maleMember.userInfo.iconUrl;
                                }
                            } else if (item.getExInfo().equals("coveruser=1")) {
                                if (femaleMember.uid != 0) {
                                    roomItem.partnerInfo = femaleMember.userInfo;
                                    roomItem.groupId = femaleMember.userInfo.iconUrl;
                                }
                            }
                            roomItem.roomName = item.getRecommendWording();
                            roomItems.add(roomItem);
                        }
                        MainThread.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(roomItems);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(RpcRequest req, final RpcError error) {
                MainThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests the statistics of one room under the biz ID "QZ" and delivers a single RoomStats.
     */
    public static void loadRoomStatistic(final long roomId, final SingleCallback callback) {
        RoomStatisticReq.Builder pbBuilder = RoomStatisticReq.newBuilder();
        pbBuilder.setBIZID("QZ");
        pbBuilder.setRoomID(roomId);

        RpcRequest rpcReq = new RpcRequest("fcgi/qzroomdata/roomstatistic");
        rpcReq.setPbRequest(pbBuilder.build());

        RpcManager.submitTaskWithListener(rpcReq, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                // A null parse result ends handling here, so the callback is not called.
                RoomStatisticRsp rsp = (RoomStatisticRsp) response.parseResponse(RoomStatisticRsp.getDefaultInstance());
                if (rsp == null) {
                    return;
                }
                // The totals arrive as longs and are narrowed with (int) casts, so a value beyond
                // int range wraps. Male guest total goes to count, female guest total to kind and
                // time duration to score; start and end times are copied unchanged.
                RoomStats stats = new RoomStats();
                stats.count = (int) rsp.getMaleGuestTotal();
                stats.kind = (int) rsp.getFemaleGuestTotal();
                stats.score = (int) rsp.getTimeDuration();
                stats.startTime = rsp.getStartTime();
                stats.endTime = rsp.getEndTime();
                stats.updateTime = rsp.getEarnings();

                // Unlike the feed loaders, the callback is checked before posting, so with a null
                // callback no Runnable is posted at all.
                if (callback != null) {
                    MainThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(stats);
                        }
                    });
                }
            }

            @Override
            public void onError(RpcRequest req, final RpcError error) {
                if (callback != null) {
                    MainThread.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Receives the converted list on the main thread, or the RPC layer's error.
     */
    public interface ListCallback<T> {
        void onSuccess(List<T> data);

        void onError(RpcError e);
    }

    /**
     * Receives one converted value on the main thread, or the RPC layer's error.
     */
    public interface SingleCallback<T> {
        void onSuccess(T data);

        void onError(RpcError e);
    }
}
