/*
 * Turns the room's broadcast switch on or off for the current user through the broadcast endpoint
 * and reports whether the server accepted it. Any entity that is not a Boolean, including null,
 * sends a switch value of false.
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

public class BroadcastAction extends BaseRoomHandler {

    public BroadcastAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        QzRoom.QZBroadcastReq.Builder builder = QzRoom.QZBroadcastReq.newBuilder();
        builder.setUser(this.user.toProto());
        builder.setRoomID(room.roomId);
        builder.setGroupID(room.groupId);
        boolean broadcastIsOpen = false;
        if(entity instanceof Boolean) {
            broadcastIsOpen = (Boolean)entity;
        }
        builder.setSwitch(broadcastIsOpen);

        RpcRequest req = new RpcRequest("fcgi/qzroom/broadcast");
        req.setPbRequest(builder.build());

        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                QzRoom.QZBroadcastRsp ret = responseData.parseResponse(QzRoom.QZBroadcastRsp.getDefaultInstance());
                // Only return code 1 is success. Other codes fail with the fixed code 1002 and the
                // server's code in the message.
                if(ret.getRetCode() == 1) {
                    BroadcastAction.this.finish(callback, true);
                }
                else
                {
                    BroadcastAction.this.fail(callback, new ResultInfo(1002, "error return code:" + ret.getRetCode()));
                }
            }

            @Override
            public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                // Transport errors use code -1, which keeps them apart from the 1002 used for
                // server refusals.
                BroadcastAction.this.fail(callback, new ResultInfo(-1, rpcError.toString()));
            }
        });
    }
}
