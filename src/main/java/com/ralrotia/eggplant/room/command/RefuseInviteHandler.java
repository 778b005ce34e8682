package com.ralrotia.eggplant.room.command;

import java.util.Map;

import bellenor.QzRoom.QZRefusedInviteLiveReq;
import bellenor.QzRoom.QZRefusedInviteLiveRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

public class RefuseInviteHandler extends BaseRoomHandler {
    public RefuseInviteHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    public void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {
        QZRefusedInviteLiveReq.Builder refuseReq = QZRefusedInviteLiveReq.newBuilder();

        if (params instanceof Map) {

            Map<String, Object> inviter = (Map<String, Object>) params;
            int refuseType = (int) inviter.get("refuseType");
            RoomMember toRoomUser = (RoomMember) inviter.get("toRoomUser");

            refuseReq.setRoomID(roomInfo.roomId);
            refuseReq.setGroupID(roomInfo.groupId);

            refuseReq.setRefuseType(refuseType);
            refuseReq.setUser(user.toProto());

            RpcRequest req = new RpcRequest("fcgi/qzroom/refusedinvitation");
            req.setPbRequest(refuseReq.build());
            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                    QZRefusedInviteLiveRsp rsp = (QZRefusedInviteLiveRsp) resp.parseResponse(QZRefusedInviteLiveRsp.getDefaultInstance());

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
        }else {
            fail(callback, new ResultInfo("error params"));
        }
    }
}
