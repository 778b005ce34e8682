/*
 * Requests free live time of the integer type given as the entity through the freelive endpoint.
 * On return code 1 it reports the server's free time. The room fields are set on the builder
 * before the entity is checked. A non-Integer entity still fails without sending anything.
 */
package com.ralrotia.eggplant.room.command;

import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.QzRoom;

public class FreeLiveAction extends BaseRoomHandler {

    public FreeLiveAction(RoomMember user) {
        super(user);
    }

    @Override
    protected void process(ChatRoom room, Object entity, final ResultCallback callback) {
        QzRoom.QZFreeLiveReq.Builder builder = QzRoom.QZFreeLiveReq.newBuilder();
        builder.setRoomID(room.roomId);
        builder.setGroupID(room.groupId);
        builder.setUser(this.user.toProto());
        if (entity instanceof Integer) {
            int type = (Integer)entity;
            builder.setFreeLiveType(type);

            RpcRequest req = new RpcRequest("fcgi/qzroom/freelive");
            req.setPbRequest(builder.build());

            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                    QzRoom.QZFreeLiveRsp ret = responseData.parseResponse(QzRoom.QZFreeLiveRsp.getDefaultInstance());
                    if (ret.getRetCode() == 1) {
                        // The success result is the free time value from the reply, not a boolean
                        // as in the sibling actions.
                        FreeLiveAction.this.finish(callback, ret.getFreeTime());
                    } else {
                        // The server's return code is passed through as the failure code. For
                        // example, code 4 fails as ResultInfo(4, "error return code:4").
                        fail(callback, new ResultInfo(ret.getRetCode(), "error return code:" + ret.getRetCode()));
                    }
                }

                @Override
                public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                    // The RPC error's own code is used rather than a fixed local code.
                    fail(callback, new ResultInfo(rpcError.code, rpcError.toString()));
                }
            });
        }
        else {
            fail(callback, new ResultInfo("error params"));
        }
    }
}
