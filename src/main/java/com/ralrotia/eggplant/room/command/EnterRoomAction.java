/*
 * Joins an existing room through the enterroom endpoint, using the room's ids and the current
 * user. On success it returns a map with "roomInfo", a ChatRoom rebuilt from the server's room
 * info, and "users", the member list. Members are sorted into owner and two side seats by role,
 * and a reply without an owner fails. Server return codes other than 1 are mapped to local error
 * codes.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.QzRoom;
import bellenor.QzRoomComm;

public class EnterRoomAction extends BaseRoomHandler {

    public EnterRoomAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        QzRoom.QZEnterRoomReq.Builder builder = QzRoom.QZEnterRoomReq.newBuilder();
        builder.setRoomID(room.roomId);
        builder.setGroupID(room.groupId);
        builder.setUser(user.toProto());

        RpcRequest req = new RpcRequest("fcgi/qzroom/enterroom");
        req.setPbRequest(builder.build());

        RpcManager.submitTaskWithListener(req, new TaskObserver() {
            @Override
            public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                QzRoom.QZEnterRoomRsp ret = responseData.parseResponse(QzRoom.QZEnterRoomRsp.getDefaultInstance());
                int retCode = ret.getRetCode();
                if(retCode == 1) {
                    List<RoomMember> roomMembers = new ArrayList<>();
                    QzRoomComm.QZRoomInfo roomInfo = ret.getRoomInfo();
                    RoomMember owner = null;
                    RoomMember left = null;
                    RoomMember right = null;
                    // This loop variable shadows the action's user field inside the handler, so
                    // the current user must be reached through EnterRoomAction.this.user.
                    for(QzRoomComm.QZRoomUserInfo user : ret.getUsersList()) {
                        if(user != null) {
                            RoomMember roomUser = RoomMember.fromProto(user);
                            // Every member gets the same two counts, taken from the reply as a
                            // whole rather than from each member.
                            roomUser.setChances(ret.getUnlikeCount());
                            roomUser.setQuota(ret.getFreeLiveCount());
                            roomMembers.add(roomUser);
                            // Role 1 marks the owner, 2 the left seat and 3 the right seat. Other
                            // roles stay only in the member list. If two members share a role, the
                            // later one in the reply wins the seat.
                            if(roomUser.role == 1) {
                                owner = roomUser;
                            }
                            else if(roomUser.role == 2){
                                left = roomUser;
                            }
                            else if(roomUser.role == 3){
                                right = roomUser;
                            }
                        }
                    }

                    // The ChatRoom is built around the owner, so a reply with no role-1 member
                    // fails even though the return code was 1.
                    if(owner == null) {
                        fail(callback, new ResultInfo("error owner"));
                        return;
                    }

                    Map<String, Object> roomProfile = new HashMap<>();
                    ChatRoom r = ChatRoom.fromProto(roomInfo, owner);
                    r.left = left;
                    r.right = right;
                    r.flags = BuildInfo.getBuildId();
                    r.extra = EnterRoomAction.this.user.userInfo.imSig;
                    roomProfile.put("roomInfo", r);
                    roomProfile.put("users", roomMembers);
                    EnterRoomAction.this.finish(callback, roomProfile);
                }
                else if(retCode == 2) {
                    // Return code 2 maps to local code 8 and code 3 maps to 1003. Any other
                    // non-success code, for example 5, falls to 1000.
                    EnterRoomAction.this.fail(callback, new ResultInfo(8, "error return code:" + ret.getRetCode()));
                }
                else if(retCode == 3) {
                    EnterRoomAction.this.fail(callback, new ResultInfo(1003, "error return code:" + ret.getRetCode()));
                }
                else{
                    EnterRoomAction.this.fail(callback, new ResultInfo(1000, "error return code:" + ret.getRetCode()));
                }
            }

            @Override
            public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                EnterRoomAction.this.fail(callback, new ResultInfo(1000, rpcError.toString()));
            }
        });
    }
}
