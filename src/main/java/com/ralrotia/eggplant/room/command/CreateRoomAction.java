/*
 * Creates a room on the server for the current user and builds a local ChatRoom from the reply.
 * The request carries only the user's profile, wrapped as room user info. On a reply, the room's
 * owner uid must match the caller's uid. The built room is then stamped with the build id and the
 * user's IM signature before it is returned.
 */
package com.ralrotia.eggplant.room.command;

import com.ralrotia.eggplant.device.BuildInfo;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.QzRoom;
import bellenor.QzRoomComm;

public class CreateRoomAction extends BaseRoomHandler {

    public CreateRoomAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        QzRoomComm.QZRoomUserInfo.Builder userInfo = QzRoomComm.QZRoomUserInfo.newBuilder();
        userInfo.setUserInfo(this.user.userInfo.toQZUserInfo());

        QzRoom.QZCreateRoomReq.Builder reqBuilder = QzRoom.QZCreateRoomReq.newBuilder();
        reqBuilder.setUser(userInfo);

        RpcRequest req = new RpcRequest("fcgi/qzroom/createroom");
        req.setPbRequest(reqBuilder.build());

        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                QzRoom.QZCreateRoomRsp ret = responseData.parseResponse(QzRoom.QZCreateRoomRsp.getDefaultInstance());
                QzRoomComm.QZRoomInfo roomInfo = ret.getRoomInfo();

                // A room whose owner is someone else, or a reply whose room info holds a different
                // owner, fails with 1002 instead of returning the room.
                if(CreateRoomAction.this.user.uid == roomInfo.getOwner()) {
                    ChatRoom room = ChatRoom.fromProto(roomInfo, CreateRoomAction.this.user);
                    // flags and extra are filled here from local data, not from the server reply.
                    room.flags = BuildInfo.getBuildId();
                    room.extra = CreateRoomAction.this.user.userInfo.imSig;
                    CreateRoomAction.this.finish(callback, room);
                }
                else {
                    CreateRoomAction.this.fail(callback, new ResultInfo(1002, "error userId"));
                }
            }

            @Override
            public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                // Besides the fixed code 1000, the RPC error's own code and message are passed on
                // separately, so the caller keeps the underlying cause.
                CreateRoomAction.this.fail(callback, new ResultInfo(1000, rpcError.toString(), rpcError.code, rpcError.message));
            }
        });
    }
}
