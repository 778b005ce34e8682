package com.ralrotia.eggplant.room.command;

import java.util.Map;

import bellenor.QzRoom.QZSendGiftReq;
import bellenor.QzRoom.QZSendGiftRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

/**
 * 礼物赠品Handler
 */
public class SendGiftHandler extends BaseRoomHandler {
    public SendGiftHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    protected void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {

        if (params instanceof Map) {
            Map<String, Object> sendParams = (Map<String, Object>) params;
            if (!sendParams.containsKey("toRoomUser") || !sendParams.containsKey("giftItem")) {
                fail(callback, new ResultInfo(1001, "error params"));
                return;
            }

            RoomMember toRoomUser = (RoomMember) sendParams.get("toRoomUser");
            GiftItem giftItem = (GiftItem) sendParams.get("giftItem");
            if (toRoomUser == null || giftItem == null) {
                fail(callback, new ResultInfo(1001, "error params"));
                return;
            }

            int giftCount = sendParams.containsKey("giftCount") ? (int) sendParams.get("giftCount") : 1;

            QZSendGiftReq.Builder sendBuilder = QZSendGiftReq.newBuilder();
            sendBuilder.setSKey(user.userInfo.userKey);
            sendBuilder.setRoomID(roomInfo.roomId);
            sendBuilder.setGroupID(roomInfo.groupId);
            sendBuilder.setGiftCount(giftCount);
            sendBuilder.setUser(user.toProto());
            sendBuilder.setToUser(toRoomUser.toProto());
            sendBuilder.setGiftID(giftItem.giftId);
            sendBuilder.setGiftPrice((int) giftItem.price);

            RpcRequest req = new RpcRequest("fcgi/qzroom/sendgift");
            req.setPbRequest(sendBuilder.build());
            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                    QZSendGiftRsp rsp = (QZSendGiftRsp) resp.parseResponse(QZSendGiftRsp.getDefaultInstance());
                    int retCode = rsp.getRetCode();
                    if (retCode == 1) {
                        finish(callback, true);
                    }else {
                        fail(callback, new ResultInfo(retCode, rsp.getMsg()));
                    }
                }

                @Override
                public void onError(RpcRequest request, RpcError error) {
                    fail(callback, new ResultInfo(1002, error.toString()));
                }
            });


        }else {
            fail(callback, new ResultInfo(1001, "error params"));
        }
    }
}
