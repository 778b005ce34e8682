package com.ralrotia.eggplant.room.command;

import java.util.Map;

import bellenor.QzRoom.QZKickOutReq;
import bellenor.QzRoom.QZKickOutRsp;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

public class KickOutHandler extends BaseRoomHandler {

    public KickOutHandler(RoomMember roomUser) {
        super(roomUser);
    }

    @Override
    public void process(ChatRoom roomInfo, Object params, final ResultCallback callback) {
        if (params instanceof Map) {
            Map<String, Object> kickOutInfo = (Map<String, Object>) params;
            int kickOutType = (int) kickOutInfo.get("kickOutType");
            long roomId = (long) kickOutInfo.get("roomID");
            RoomMember ownerUser = (RoomMember) kickOutInfo.get("ownerRoomUser");
            RoomMember toRoomUser = (RoomMember) kickOutInfo.get("kickRoomUser");
            String reason = (String) kickOutInfo.get("reason");
            if (ownerUser != null && toRoomUser != null && roomId != 0) {
                QZKickOutReq.Builder builder = QZKickOutReq.newBuilder();
                builder.setKickOutType(kickOutType);
                builder.setRoomID(roomId);
                builder.setUser(ownerUser.toProto());
                builder.setToUser(toRoomUser.toProto());
                builder.setReason(reason);
                RpcRequest req = new RpcRequest("fcgi/qzroom/kickout");
                req.setPbRequest(builder.build());
                RpcManager.submitTaskWithListener(req, new TaskObserver() {
                    @Override
                    public void onResponse(RpcRequest reqHolder, RpcResponse resp) {
                        QZKickOutRsp rsp = (QZKickOutRsp) resp.parseResponse(QZKickOutRsp.getDefaultInstance());
                        if (rsp != null && rsp.getRetCode() == 1) {
                            finish(callback, true);
                        } else {
                            fail(callback, new ResultInfo(1002, "error return code:" + (rsp != null ? rsp.getRetCode() : "none")));
                        }
                    }

                    @Override
                    public void onError(RpcRequest request, RpcError error) {
                        fail(callback, new ResultInfo(error.code, error.getServerMessage()));
                    }
                });
            }else {
                fail(callback, new ResultInfo(1002, "参数错误"));
            }
        }
    }
}
