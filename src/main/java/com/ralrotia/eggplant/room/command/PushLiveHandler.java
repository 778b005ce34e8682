package com.ralrotia.eggplant.room.command;

import java.util.Map;

import bellenor.QzRoom.QZPushLiveReq;
import bellenor.QzRoom.QZPushLiveRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

public class PushLiveHandler extends BaseRoomHandler {
    public PushLiveHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    public void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {
        if (params instanceof Map) {
            Map<String, Object> inviter = (Map<String, Object>) params;
            RoomMember toRoomUser = (RoomMember) inviter.get("toRoomUser");
            int pushType = (int) inviter.get("pushType");

            if (toRoomUser == null) {
                fail(callback, new ResultInfo("error params 2"));
                return;
            }

            QZPushLiveReq.Builder builder = QZPushLiveReq.newBuilder();

            builder.setRoomID(roomInfo.roomId);
            builder.setGroupID(roomInfo.groupId);
            builder.setPushType(pushType);
            builder.setUser(user.toProto());
            builder.setToUser(toRoomUser.toProto());

            RpcRequest req = new RpcRequest("fcgi/qzroom/pushlive");
            req.setPbRequest(builder.build());
            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                    QZPushLiveRsp rsp = (QZPushLiveRsp) resp.parseResponse(QZPushLiveRsp.getDefaultInstance());

                    if (rsp.getRetCode() == 1) {
                        finish(callback, true);
                    }else {
                        fail(callback, new ResultInfo(1002, "error return code:" + rsp.getRetCode()));
                    }
                }

                @Override
                public void onError(RpcRequest request, RpcError error) {
                    fail(callback, new ResultInfo(error.toString()));
                }
            });

        }else {
            fail(callback, new ResultInfo("error params 1"));
        }
    }
}
