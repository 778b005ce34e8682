/*
 * Accepts or declines an invitation to go live in a room by sending the caller's answer and price
 * to the agreeinvitation endpoint. The answer is then reported through the callback passed to
 * process. The entity must be a map holding integer values under "agreeType" and "livePrice". Any
 * other entity fails at once with "error params".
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

import java.util.Map;

import bellenor.QzRoom;

public class AgreeInviteLiveAction extends BaseRoomHandler {

    public AgreeInviteLiveAction(RoomMember user) {
        super(user);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        if(entity instanceof Map) {
            Map<String, Object> actionInfo = (Map<String, Object>) entity;
            // The casts unbox Object values, so a missing key throws NullPointerException and a
            // non-Integer value throws ClassCastException before any request is built.
            int result = (int) actionInfo.get("agreeType");
            int chargeType = (int) actionInfo.get("livePrice");
            QzRoom.QZAgreeInviteLiveReq.Builder builder = QzRoom.QZAgreeInviteLiveReq.newBuilder();
            builder.setRoomID(room.roomId);
            builder.setGroupID(room.groupId);
            builder.setSKey(this.user.userInfo.userKey);
            builder.setAgreeType(result);
            builder.setUser(this.user.toProto());
            builder.setLivePrice(chargeType);

            RpcRequest req = new RpcRequest("fcgi/qzroom/agreeinvitation");
            req.setPbRequest(builder.build());

            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                    QzRoom.QZAgreeInviteLiveRsp ret = responseData.parseResponse(QzRoom.QZAgreeInviteLiveRsp.getDefaultInstance());
                    int retCode = ret.getRetCode();
                    // A return code of 1 counts as success and reports true. Any other code fails
                    // with that same code and the server's message, so callers see the server's
                    // own error number.
                    if(retCode == 1) {
                        AgreeInviteLiveAction.this.finish(callback, true);
                    }
                    else
                    {
                        AgreeInviteLiveAction.this.fail(callback, new ResultInfo(retCode, ret.getMsg()));
                    }
                }

                @Override
                public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                    // Transport failures carry no numeric code, only the error's text.
                    AgreeInviteLiveAction.this.fail(callback, new ResultInfo(rpcError.toString()));
                }
            });
        }
        else {
            fail(callback, new ResultInfo("error params"));
        }
    }
}
