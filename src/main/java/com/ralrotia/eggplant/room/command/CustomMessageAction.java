/*
 * Sends a custom-data group message to the room's IM group and reports the original event back on
 * success. Only a MemberEvent with non-empty content and an eventType of 3 is accepted. Its
 * content is sent as raw bytes. Unlike comments, these messages have no rate limit. Every other
 * event type fails with "error comment type".
 */
package com.ralrotia.eggplant.room.command;

import android.text.TextUtils;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

public class CustomMessageAction extends BaseRoomHandler {

    public CustomMessageAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        final MemberEvent commentInfo = entity instanceof MemberEvent ? (MemberEvent)entity : null;

        if(commentInfo == null || TextUtils.isEmpty(commentInfo.content)) {
            fail(callback, new ResultInfo("commentInfo empty"));
            return;
        }

        TIMElem comment = null;
        // Only type 3 builds an element, so a null element below means the type was rejected.
        if(commentInfo.eventType == 3) {
            TIMCustomElem custom = new TIMCustomElem();
            // The bytes use the platform default charset, so receivers must decode with a matching
            // one.
            custom.setData(commentInfo.content.getBytes());
            comment = custom;
        }

        if(comment != null) {
            TIMMessage msg = new TIMMessage();
            // A non-zero result from addElement fails with 1001 without sending.
            if(msg.addElement(comment) == 0){
                TIMManager.getInstance().getConversation(TIMConversationType.Group, room.groupId).sendMessage(msg, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object msg) {
                        handleSent((TIMMessage)msg);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        CustomMessageAction.this.fail(callback, new ResultInfo(code + ":" + desc));
                    }

                    private void handleSent(TIMMessage msg) {
                        // The SDK's message is ignored, and the callback receives the MemberEvent
                        // that was passed in.
                        CustomMessageAction.this.finish(callback, commentInfo);
                    }
                });
            }
            else {
                fail(callback, new ResultInfo(1001, "add element failed"));
            }
        }
        else {
            fail(callback, new ResultInfo(1001, "error comment type"));
        }
    }
}
