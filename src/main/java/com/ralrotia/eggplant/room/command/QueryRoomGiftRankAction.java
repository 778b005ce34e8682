/*
 * Fetches the gift ranking for one member in the current room from the queryroomgiftrank endpoint.
 * It converts each ranked entry into a GiftUser with its user info and amount. The entity must be
 * the RoomMember whose ranking is wanted. Anything else fails with 1001 before any request is
 * made.
 */
package com.ralrotia.eggplant.room.command;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.gift.GiftUser;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiQzGift;

public class QueryRoomGiftRankAction extends BaseRoomHandler {

    public QueryRoomGiftRankAction(RoomMember user) {
        super(user);
    }

    @Override
    protected void process(ChatRoom room, Object entity, final ResultCallback callback) {
        RoomMember roomUser = entity instanceof RoomMember ? (RoomMember) entity : null;

        if(roomUser == null) {
            fail(callback, new ResultInfo(1001, "error params"));
            return;
        }

        FcgiQzGift.QueryRoomGiftRankReq.Builder builder = FcgiQzGift.QueryRoomGiftRankReq.newBuilder();
        // The lookup key joins the member's uid and the room id with an underscore. For example,
        // uid 42 in room 7 gives "42_7".
        builder.setKey(roomUser.uid + "_" + room.roomId);

        RpcRequest req = new RpcRequest("fcgi/qzgift/queryroomgiftrank");
        req.setPbRequest(builder.build());

        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                FcgiQzGift.QueryRoomGiftRankRsp ret = responseData.parseResponse(FcgiQzGift.QueryRoomGiftRankRsp.getDefaultInstance());
                // The server's order is kept as is, and an empty ranking yields an empty list
                // rather than a failure.
                List<FcgiQzGift.QueryRoomGiftRankRsp.RankUser> userRankList = ret.getUserRankListList();
                List<GiftUser> giftRankList = new ArrayList<>();
                for(FcgiQzGift.QueryRoomGiftRankRsp.RankUser user : userRankList) {
                    GiftUser giftUser = new GiftUser(UserInfo.fromQZUserInfo(user.getUser()), user.getAmt());
                    giftRankList.add(giftUser);
                }

                QueryRoomGiftRankAction.this.finish(callback, giftRankList);
            }

            @Override
            public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                // Both transport errors and the parameter failure above report numeric codes, 1002
                // and 1001, so callers can tell them apart.
                QueryRoomGiftRankAction.this.fail(callback, new ResultInfo(1002, rpcError.toString()));
            }
        });
    }
}
