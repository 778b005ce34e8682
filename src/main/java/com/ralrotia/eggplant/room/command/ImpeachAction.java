/*
 * Files a report against another room member through the impeachentry endpoint. The entity must be
 * a map with a RoomMember under "toRoomUser" and a non-empty list of strings under "evidence". The
 * report names the current user as reporter and the target's uid as the one reported, under
 * business id "QZ" and the room scene. Any response from the server counts as success.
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

import java.util.List;
import java.util.Map;

import bellenor.FcgiPeach;
import bellenor.MvpImpeachEnum;

public class ImpeachAction extends BaseRoomHandler {

    public ImpeachAction(RoomMember user) {
        super(user);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void process(ChatRoom room, Object entity, final ResultCallback callback) {
        FcgiPeach.ImpeachReq.Builder builder = FcgiPeach.ImpeachReq.newBuilder();

        if(entity instanceof Map){
            Map<String, Object> impeachInfo = (Map<String, Object>) entity;
            // Wrong value types in the map throw ClassCastException here rather than failing
            // through the callback.
            List<String> urls = (List<String>)impeachInfo.get("evidence");
            RoomMember toRoomUser = (RoomMember) impeachInfo.get("toRoomUser");

            // A missing target, a null list or an empty list fails with "error field", and no
            // request is made.
            if(toRoomUser != null && urls != null && urls.size() != 0) {
                builder.setBIZID("QZ");
                builder.setScene(MvpImpeachEnum.EnumScene.ROOM);
                builder.setReportUID(ImpeachAction.this.user.uid);
                builder.setReportToUID(toRoomUser.uid);
                // The strings are added as text evidence, whatever they contain.
                builder.addAllTextEvidence(urls);
                RpcRequest req = new RpcRequest("fcgi/impeach/impeachentry");
                req.setPbRequest(builder.build());

                RpcManager.submitTaskWithListener(req, new TaskObserver() {
                    @Override
                    public void onResponse(RpcRequest rpcRequest, RpcResponse responseData) {
                        // The reply body is not parsed, so a server-side refusal still reports
                        // true.
                        ImpeachAction.this.finish(callback, true);
                    }

                    @Override
                    public void onError(RpcRequest rpcRequest, RpcError rpcError) {
                        ImpeachAction.this.fail(callback, new ResultInfo(rpcError.code, rpcError.toString()));
                    }
                });
            }
            else {
                fail(callback, new ResultInfo("error field"));
            }
        }
        else {
            fail(callback, new ResultInfo("error params"));
        }
    }
}
