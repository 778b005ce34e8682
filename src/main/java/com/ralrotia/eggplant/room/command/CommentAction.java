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
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends a group message for the room: a text element for event type 0, raw custom data for type 1.
 */
public class CommentAction extends BaseRoomHandler {
    /**
     * Static, so the history and warning time are shared by all instances and rooms in the
     * process. Stamps are added per text comment, and the rate check removes those older than
     * a minute.
     */
    private static List<Long> recentCommentTimes = new ArrayList<>();
    private static long lastCommentWarningTime = 0;

    public CommentAction(RoomMember user) {
        super(user);
    }

    @Override
    public void process(ChatRoom room, Object entity, final ResultCallback callback) {
        final MemberEvent commentInfo = entity instanceof MemberEvent ? (MemberEvent)entity : null;

        if(commentInfo == null || TextUtils.isEmpty(commentInfo.content)) {
            fail(callback, new ResultInfo("commentInfo empty"));
            return;
        }

        // Text comments over the per-minute limit are rejected with a warning
        if(commentInfo.eventType == 0 && !isCommentRateOk()) {
            long now = System.currentTimeMillis();
            // The first over-limit comment is rejected and stamps the warning time. Later ones
            // within 20 s of that stamp are rejected and restamp it. Once 20 s have passed, one
            // is sent and the stamp is cleared.
            if(!(now - lastCommentWarningTime > 20 * 1000 && lastCommentWarningTime != 0)) {
                lastCommentWarningTime = now;
                fail(callback, new ResultInfo("你说的太快啦！喝口水慢慢发吧~"));
                return;
            }
            lastCommentWarningTime = 0;
        }

        TIMElem comment = null;

        switch(commentInfo.eventType) {
            case 0: {
                TIMTextElem text = new TIMTextElem();
                text.setText(commentInfo.content);
                comment = text;
                // Only text comments count toward the limit. The stamp is taken before sending, so
                // failed sends count too.
                recentCommentTimes.add(System.currentTimeMillis());
            }
            break;
            case 1:{
                TIMCustomElem custom = new TIMCustomElem();
                // getBytes() uses the platform default charset.
                custom.setData(commentInfo.content.getBytes());
                comment = custom;
            }
            break;
            default:
                break;
        }

        if(comment != null) {
            TIMMessage msg = new TIMMessage();
            // Only a 0 result from addElement leads to a send.
            if(msg.addElement(comment) == 0){
                TIMManager.getInstance().getConversation(TIMConversationType.Group, room.groupId).sendMessage(msg, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object msg) {
                        handleSent((TIMMessage)msg);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        CommentAction.this.fail(callback, new ResultInfo(code + ":" + desc));
                    }

                    private void handleSent(TIMMessage msg) {
                        // The caller receives the original MemberEvent, not the sent message.
                        CommentAction.this.finish(callback, commentInfo);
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

    // True while fewer than 10 text comments were sent in the last minute
    private boolean isCommentRateOk() {
        long now = System.currentTimeMillis();
        int count = 0;

        Iterator<Long> it = recentCommentTimes.iterator();
        while(it.hasNext()) {
            long time = it.next();
            // A stamp 59 999 ms old counts, and one 60 000 ms old does not.
            if(now -time < 1 * 60 * 1000){
                count++;
            }
            else {
                it.remove();
            }
        }

        return count < 10;
    }
}
