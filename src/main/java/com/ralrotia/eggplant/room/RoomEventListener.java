/*
 * Declares the callbacks a room screen implements to hear about room changes: membership and
 * comments, entering, leaving and destruction, mic requests, invitations and their answers, mic
 * changes for the local user, guests and free mic, gifts, game messages, sharing and broadcaster
 * stream switching. The integer parameters such as type, action, exitType and destroyType carry
 * codes chosen by whoever calls them. getActivity exposes the implementer's host activity.
 */
package com.ralrotia.eggplant.room;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.eggplant.room.game.GameMessage;
import com.ralrotia.eggplant.room.gift.GiftItem;

import java.util.List;

public interface RoomEventListener {

    // activity
    Activity getActivity();

    // 1. 房间发生了状态变化（成员，主播等）
    void onRoomAnyUserChanged();

    // 2. 收到消息
    void onCommentUpdated(MemberEvent memberEvent);

    // 3. 用户进入房间
    void onEnterRoom(int action);

    // 4. 用户退出房间
    void onExitRoom(int exitType);

    // 5. 房间被销毁
    void onDestroyRoom(int destroyType);
    // 6.房间发生严重错误
    void onRoomError(@NonNull ResultInfo info);

    // 7.申请、邀请上麦
    void onApplyLive(int type);

    /**
     * Takes a list, so one call can carry several invited members.
     */
    void onInviteLive(List<RoomMember> member);

    // 8.拒绝、同意邀请
    void onRefuseInvitation(RoomMember roomMember, int type);

    void onAgreeInvitation(RoomMember roomMember, int type);

    // 9.玩家上、下麦
    void onGuestUserOnLive(RoomMember roomMember);
    void onGuestUserOffLive(RoomMember roomMember, int type);

    // 10.主播上、下麦
    void onPushUpLive(int type);
    void onPushDownLive(int exitType);

    // 11.自由麦
    void onFreeUpLive(int delay, boolean isOwner);
    void onFreeDownLive();

    // 12.送礼
    void onSendGift(RoomMember toRoomMember, GiftItem giftItem);

    // 13.嘉宾退出房间
    void onGuestExitRoom(RoomMember roomMember);

    // 14.收到申请上麦
    void onGetApplyLive(RoomMember roomMember);

    // 15.收到踢麦
    void onGetPushDownLive(int exitType);

    // 16.收到邀请、同意、拒绝
    void onGetInviteLive(RoomMember roomMember);

    /**
     * The received counterpart of onAgreeInvitation, with the same member and type arguments.
     */
    void onGetAgreeInvitation(RoomMember roomMember, int type);

    /**
     * The received counterpart of onRefuseInvitation, with the same member and type arguments.
     */
    void onGetRefuseInvitation(RoomMember roomMember, int type);

    // 17.收到礼物
    void onGetSendGift(RoomMember roomMember, RoomMember toRoomMember, GiftItem giftItem);

    // 18.收到游戏消息
    void onReceiveGameEvent(RoomMember initiativeRoomMember, GameMessage gameMessage);

    // 19.分享
    void onShare();

    // 20.切换主播播流
    void onTurnBroadcast(boolean isOwner);

}
