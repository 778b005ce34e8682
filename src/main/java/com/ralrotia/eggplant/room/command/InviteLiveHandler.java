package com.ralrotia.eggplant.room.command;

import java.util.List;

import bellenor.QzRoom.QZInviteLiveReq;
import bellenor.QzRoom.QZInviteLiveRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

public class InviteLiveHandler extends BaseRoomHandler {
    public InviteLiveHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    public void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {
        QZInviteLiveReq.Builder builder = QZInviteLiveReq.newBuilder();

        builder.setRoomID(roomInfo.roomId);
        builder.setGroupID(roomInfo.groupId);
        builder.setUser(user.toProto());

        if (params instanceof List) {
            List<RoomMember> toRoomUsers = (List<RoomMember>) params;
            for (int i = 0; i < toRoomUsers.size(); i++) {
                builder.addUsers(i, toRoomUsers.get(i).toProto());
            }
        }

        RpcRequest req = new RpcRequest("fcgi/qzroom/invitemembers");
        req.setPbRequest(builder.build());
        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                QZInviteLiveRsp rsp = (QZInviteLiveRsp) resp.parseResponse(QZInviteLiveRsp.getDefaultInstance());

                if (rsp.getRetCode() == 0) {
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
