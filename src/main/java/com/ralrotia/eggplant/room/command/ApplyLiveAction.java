/*
 * Sends a request to go live, of the type given under "applyLiveType" in a map entity, to the
 * applylive endpoint for the current room and user. Unlike most sibling actions, it passes the
 * server's answer back as data instead of judging it. Every parsed response ends in finish with a
 * map of the return code and message. Only transport errors or a non-map entity end in fail.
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

import java.util.HashMap;
import java.util.Map;

import bellenor.QzRoom;

public class ApplyLiveAction extends BaseRoomHandler {

    public ApplyLiveAction(RoomMember user) {
        super(user);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        if(entity instanceof Map) {
            Map<String, Object> applyInfo = (Map<String, Object>)entity;
            // A missing "applyLiveType" key throws NullPointerException on unboxing, so callers
            // must always supply it.
            int type = (int) applyInfo.get("applyLiveType");
            RoomMember toRoomUser = (RoomMember) applyInfo.get("toRoomUser");
            QzRoom.QZApplyLiveReq.Builder builder = QzRoom.QZApplyLiveReq.newBuilder();
            builder.setApplyLiveType(type);
            builder.setRoomID(room.roomId);
            builder.setGroupID(room.groupId);
            builder.setUser(this.user.toProto());

            RpcRequest req = new RpcRequest("fcgi/qzroom/applylive");
            req.setPbRequest(builder.build());

            RpcManager.submitTaskWithListener(req, new TaskObserver() {
                @Override
                public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                    QzRoom.QZApplyLiveRsp ret = responseData.parseResponse(QzRoom.QZApplyLiveRsp.getDefaultInstance());
                    // Both success and refusal arrive here. For example a return code of 3 with a
                    // message yields {"code": 3, "msg": ...}, and the caller decides what the code
                    // means.
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("code", ret.getRetCode());
                    if(ret.getRetMsg() != null) {
                        result.put("msg", ret.getRetMsg());
                    }
                    ApplyLiveAction.this.finish(callback, result);
                }

                @Override
                public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                    ApplyLiveAction.this.fail(callback, new ResultInfo(rpcError.toString()));
                }
            });
        }
        else
        {
            fail(callback, new ResultInfo("error params"));
        }
    }
}
