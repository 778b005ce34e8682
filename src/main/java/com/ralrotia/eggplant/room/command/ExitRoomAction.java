/*
 * Leaves a room through the exitroom endpoint and reports success to the callback right away. The
 * server's answer comes later. A null room counts as already left and succeeds without a request.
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

public class ExitRoomAction extends BaseRoomHandler {

    public ExitRoomAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        if(room == null) {
            finish(callback, true);
            return;
        }

        QzRoom.QZExitRoomReq.Builder builder = QzRoom.QZExitRoomReq.newBuilder();
        builder.setRoomID(room.roomId);
        builder.setGroupID(room.groupId);
        builder.setUser(user.toProto());

        RpcRequest req = new RpcRequest("fcgi/qzroom/exitroom");
        req.setPbRequest(builder.build());

        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                QzRoom.QZExitRoomRsp ret = responseData.parseResponse(QzRoom.QZExitRoomRsp.getDefaultInstance());
                // These handlers run after process has already called finish, so when the server
                // answers the callback is reached again, with true on code 1 or a 1002 failure
                // otherwise.
                if(ret.getRetCode() == 1) {
                    ExitRoomAction.this.finish(callback, true);
                }
                else
                {
                    fail(callback, new ResultInfo(1002, "error return code:" + ret.getRetCode()));
                }
            }

            @Override
            public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                ExitRoomAction.this.fail(callback, new ResultInfo(1002, rpcError.toString()));
            }
        });

        // Success is reported right away, without waiting for the server
        finish(callback, true);
    }
}
