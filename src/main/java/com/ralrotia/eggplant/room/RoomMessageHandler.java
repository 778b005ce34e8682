/*
 * Turns room messages delivered through the Tencent IM SDK into RoomButler calls and keeps the
 * butler's member list current. The handler owns a RoomMessageListener that wraps it, and
 * startListening and stopListening add and remove that listener on TIMManager. Group system
 * messages are parsed as JSON with an Event name and a Data object, and their members and gifts
 * are decoded from JSON into protobuf builders and then into RoomMember or GiftItem. Text, command
 * and signal messages look the sender up in butler.userList and are dropped when the sender is
 * unknown.
 */
package com.ralrotia.eggplant.room;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.game.GameMessage;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.tencent.imsdk.TIMManager;

import org.json.JSONException;
import org.json.JSONObject;

import bellenor.QzGiftService;
import bellenor.QzRoomComm;

/**
 * 需要从IM接收的消息回调，和SDK消息无关
 * 根据消息内容更新房间状态并通知butler
 */
public class RoomMessageHandler implements com.ralrotia.eggplant.room.message.RoomMessageHandler {

    /**
     * Shared room state: roomInfo, roomUser and userList are read and updated here, and every
     * parsed event is forwarded to it.
     */
    RoomButler butler;

    com.ralrotia.eggplant.room.message.RoomMessageListener imListener;  //IM监听器，从IM那里接收消息

    public RoomMessageHandler(RoomButler b) {
        butler = b;
        // The listener is given this handler back, so IM callbacks reach the on*Message methods
        // below.
        imListener = new com.ralrotia.eggplant.room.message.RoomMessageListener(this);  //监听消息，并转给此handler
    }

    public void startListening() {
        TIMManager.getInstance().addMessageListener(imListener);   //添加IM消息监听器
    }

    public void stopListening() {
        TIMManager.getInstance().removeMessageListener(imListener);  //删除IM消息监听器
    }

    //判断有无在房间内
    private boolean isCurrentRoom(String roomId) {
        // Room messages are ignored unless the local user is in a room whose groupId equals the
        // channel; a null roomInfo counts as not in that room.
        return com.ralrotia.eggplant.room.core.RoomHelper.getInstance().isInRoom()
                && butler.roomInfo!=null
                && butler.roomInfo.groupId.equals(roomId);
    }

    //解析消息中的RoomMember
    private RoomMember parseRoomUser(JSONObject object) {
        if (object == null) return null;
        QzRoomComm.QZRoomUserInfo.Builder builder = QzRoomComm.QZRoomUserInfo.newBuilder();
        try {
            // A thrown parse error is printed and turns into null, and the caller then drops the whole
            // message.
            com.google.protobuf.util.JsonFormat.parser().merge(object.toString(), builder);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
        if (builder != null) {
            RoomMember roomMember = RoomMember.fromProto(builder.build());
            if (roomMember != null) {
                // Side effect: each successfully parsed member, including a gift's receiver,
                // refreshes its entry in butler.userList before the event itself is handled.
                butler.userList.update(roomMember);   //更新用户列表
                return roomMember;
            }
        }
        return null;
    }

    //解析消息中的GiftItem
    private GiftItem parseGift(JSONObject json){
        if (json == null) return null;
        // Same JSON-to-protobuf path as parseRoomUser but with no cache update; a malformed gift
        // yields null.
        QzGiftService.QZGift.Builder gift = QzGiftService.QZGift.newBuilder();
        try {
            com.google.protobuf.util.JsonFormat.parser().merge(json.toString(), gift);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }
        if (gift != null) {
            return GiftItem.fromQzGift(gift.build());
        }
        return null;
    }

    //处理系统消息
    @Override
    public void onGroupSystemMessage(long groupId, String channel, String body) throws JSONException {
        // Messages for another group or with an empty body are dropped before any JSON parsing; a
        // body that is not valid JSON throws JSONException to the caller.
        if (!isCurrentRoom(channel) || Strings.isNullOrEmpty(body)) return;
        JSONObject bodyJson = new JSONObject(body);  //系统消息的内容解析成json对象
        String json_event = bodyJson.optString("Event");  //消息类型

        //房间销毁
        if (json_event.toLowerCase().equals("destroy")) {
            // Destroy is matched case-insensitively and handled before Data is read, so it needs
            // no payload; the local user is taken out with exit code 4.
            butler.handleExitForUser(butler.roomUser, 4);    //退出房间
            return;
        }

        final JSONObject json_data = bodyJson.optJSONObject("Data");  //消息数据
        // Every other event needs a Data object with a parseable RoomUserInfo; without one the
        // message is ignored.
        if (json_data == null) return;

        JSONObject json_roomUser = json_data.optJSONObject("RoomUserInfo");  //消息数据里面的成员
        RoomMember roomUser = parseRoomUser(json_roomUser);     //解析成RoomMember
        if (roomUser == null) return;

        JSONObject live = json_data.optJSONObject("Host");
        if (live != null) {
            long owner = live.optLong("Owner");
            long female = live.optLong("Female");
            long male = live.optLong("Male");
        }

        JSONObject list = json_data.optJSONObject("List");
        if (list != null) {
            JSONObject user = list.optJSONObject("User");
            JSONObject waitLive = list.optJSONObject("Waitlive");
        }

        //roomUser不是自己，或者事件是push up push down send gift kick out notify error exit
        if (!roomUser.equals(butler.roomUser) || json_event.toLowerCase().equals("push down")
                 || json_event.toLowerCase().equals("push up")
                 || json_event.toLowerCase().equals("send gift")
                 || json_event.toLowerCase().equals("kick out")
                 || json_event.toLowerCase().equals("notify")
                 || json_event.toLowerCase().equals("error exit")) {
            // Events sent by the local user, judged by roomUser.equals(butler.roomUser), are
            // skipped unless they are push down, push up, send gift, kick out, notify or error
            // exit. So a self-sent enter or exit is ignored, while another member's enter adds
            // that member. Event names that match no case fall through the switch with no effect.
            switch (json_event.toLowerCase()) {
                //加入
                case "enter": {
                    //已在缓存中，是重复消息
                    if (butler.userList.get(roomUser.uid) != null) {
                        // A member already in userList counts as a duplicate enter and does not
                        // fire onUserJoin.
                        break;
                    }
                    butler.userList.add(roomUser);
                    butler.onUserJoin(roomUser);
                    break;
                }

                //被踢出
                case "kick out": {
                    // onKickOut runs while the member is still in userList, because removal
                    // follows it.
                    kickUser(roomUser);
                    butler.userList.remove(roomUser);    //从缓存中删除
                    break;
                }

                //出错退出
                case "error exit": {
                    butler.onErrorExit(roomUser);
                    butler.userList.remove(roomUser);    //从缓存中删除
                    break;
                }

                //退出
                case "exit": {
                    //从缓存中删除
                    butler.userList.remove(roomUser);
                    // Removal comes first. An exit by the room owner is passed on with code 2 and
                    // any other member with code 1; roomInfo is non-null here because
                    // isCurrentRoom checked it.
                    if (butler.roomInfo.owner.equals(roomUser)) {
                        butler.handleExitForUser(roomUser, 2);
                    } else {
                        butler.handleExitForUser(roomUser, 1);
                    }
                    break;
                }
                //邀请
                case "invite": {
                    butler.onInvitedToLive(roomUser);
                    break;
                }
                //拒绝邀请
                case "refuse invite": {
                    // The second argument tells an answer to an invitation (0) from an answer to a
                    // live request (1); the agree cases below use the same codes.
                    butler.onInvitationRefused(roomUser, 0);
                    break;
                }
                //拒绝上麦
                case "refuse live": {
                    butler.onInvitationRefused(roomUser, 1);
                    break;
                }
                //同意邀请
                case "agree invite": {
                    butler.onInvitationAgreed(roomUser, 0);
                    break;
                }
                //同意上麦
                case "agree live": {
                    butler.onInvitationAgreed(roomUser, 1);
                    break;
                }
                //申请连麦
                case "apply": {
                    butler.onApplyReceived(roomUser);
                    break;
                }
                //上麦
                case "push up": {
                    butler.onPushUpLive(roomUser);
                    break;
                }
                //下麦
                case "push down": {
                    // A push down always reaches the butler with type 4.
                    butler.onPushDownLive(roomUser, 4);
                    break;
                }

                //送礼
                case "send gift": {
                    //获得收礼物的人
                    JSONObject json_roomToUser = json_data.optJSONObject("ToRoomUserInfo");
                    RoomMember toUser = parseRoomUser(json_roomToUser);

                    // GiftCount defaults to 1 and becomes comboCount as count minus one, floored
                    // at 0: GiftCount 5 gives 4, and a missing count or 0 gives 0.
                    int giftCount = json_data.optInt("GiftCount", 1);
                    JSONObject json_gift = json_data.optJSONObject("QZGift");
                    GiftItem giftItem = parseGift(json_gift);
                    if (giftItem != null) {
                        giftItem.comboCount = giftCount - 1;
                        if (giftItem.comboCount < 0) giftItem.comboCount = 0;
                    }
                    // Both the receiver and the gift must decode, otherwise nothing is reported.
                    if (toUser != null && giftItem != null) {
                        //roomUser是送礼人，toUser是收礼人
                        butler.onGiftReceived(roomUser, toUser, giftItem);
                    }
                    break;
                }

                //自由上麦
                case "free up": {
                    butler.onFreeUpLiveGranted(roomUser, 15);//参数固定15
                    break;
                }
                //自由下麦
                case "free down": {
                    butler.onOtherPushUp(roomUser);
                    break;
                }

                //系统通知
                case "notify": {
                    String title = json_data.optString("NotifyTitle");
                    String msg = json_data.optString("NotifyMsg");
                    // A missing NotifyTitle or NotifyMsg is passed as an empty string, not null.
                    butler.onReceiveSystemAlert(roomUser, title, msg);
                    break;
                }
            }
        }
    }

    //处理文本消息
    @Override
    public void onTextMessage(long senderUid, String channel, int action, String body) {
        // Only members already in userList produce a comment; the action code and raw body are
        // wrapped in a MemberEvent and replayed as that member.
        if (!isCurrentRoom(channel) || Strings.isNullOrEmpty(body)) return;
        RoomMember roomUser = butler.userList.get(senderUid);
        if (roomUser != null) {
            MemberEvent memberEvent = new MemberEvent(action, roomUser, body);
            butler.sendCommentAs(roomUser, memberEvent);
        }
    }

    //处理发给自己的命令消息
    @Override
    public void onCommandMessage(long senderUid, long receiverUid, String channel, int action, String data) {
        // Unlike the other handlers this checks only that receiverUid is the local user's uid, not
        // the channel or the data.
        if (butler.roomUser.uid != receiverUid) return;    //消息不是发给自己的
        RoomMember roomUser = butler.userList.get(senderUid);
        if (roomUser != null) {
            MemberEvent memberEvent = new MemberEvent(action, roomUser, data);
            butler.sendCommentAs(roomUser, memberEvent);
        }
    }

    //处理游戏消息
    @Override
    public void onSignalMessage(long senderUid, String channel, String body) {
        if (!isCurrentRoom(channel) || Strings.isNullOrEmpty(body)) return;
        RoomMember roomUser = butler.userList.get(senderUid);
        if (roomUser != null) {
            // The raw body goes to GameMessage without being parsed here.
            GameMessage msg = new GameMessage(body);
            butler.onGameEventReceived(roomUser, msg);
        }
    }

    /**
     * Ignores null and otherwise forwards to butler.onKickOut; the kick out event calls it before
     * removing the member.
     */
    public void kickUser(RoomMember roomUser) {
        if(roomUser!=null) {
            butler.onKickOut(roomUser);
        }
    }
}
