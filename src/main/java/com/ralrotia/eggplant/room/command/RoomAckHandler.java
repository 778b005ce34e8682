package com.ralrotia.eggplant.room.command;

import bellenor.QzRoom.QZRoomAckReq;
import bellenor.QzRoom.QZRoomAckRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

/**
 * 房间通用应答Handler
 */
public class RoomAckHandler extends BaseRoomHandler {

    public RoomAckHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    protected void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {
        int ackType = 1;

        if (params instanceof Integer) {
            ackType = (int) params;
        }

        QZRoomAckReq.Builder ackBuilder = QZRoomAckReq.newBuilder();
        ackBuilder.setAckType(ackType);
        ackBuilder.setRoomID(roomInfo.roomId);
        ackBuilder.setGroupID(roomInfo.groupId);
        ackBuilder.setUser(user.toProto());

        RpcRequest req = new RpcRequest("fcgi/qzroom/roomack");
        req.setPbRequest(ackBuilder.build());
        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                QZRoomAckRsp rsp = (QZRoomAckRsp) resp.parseResponse(QZRoomAckRsp.getDefaultInstance());
                if (rsp.getRetCode() == 1) {
                    finish(callback, true);
                }else {
                    fail(callback, new ResultInfo(1002, "error return code:" + rsp.getRetCode()));
                }
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                fail(callback, new ResultInfo(1002, error.toString()));
            }
        });
    }
}
