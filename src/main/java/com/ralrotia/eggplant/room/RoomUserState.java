/*
 * Tracks who holds the broadcaster and guest slots and since when, and uses those times to decide
 * whether to show an in-room survey when someone leaves a slot. liveSince and guestSince hold
 * millisecond timestamps, or -1 when unset. Setting either slot also starts the other slot's clock
 * if roomInfo shows that slot occupied and its clock has not started. leaveLive and leaveGuest run
 * the survey check before clearing the slot, because the check needs both clocks still set.
 */
package com.ralrotia.eggplant.room;

import android.app.Activity;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.Investigation.InvestigationItem;
import com.ralrotia.eggplant.room.Investigation.InvestigationManager;

import java.util.List;

public class RoomUserState {

    public RoomMember liveUser; //当前主播
    public RoomMember guestUser; //当前嘉宾

    //设置主播的时间，未设置为-1
    public long liveSince = -1L;

    //设置嘉宾的时间，未设置为-1
    public long guestSince = -1L;

    //调查数据
    private InvestigationManager investigation;

    public RoomButler butler;

    public RoomUserState(RoomButler butler) {
        this.butler = butler;
    }

    //初始化主播
    public void setLiveUser(RoomMember roomUser) {
        liveUser = roomUser;
        liveSince = System.currentTimeMillis();

        //嘉宾位有人且尚未计时，开始计时
        if (butler.roomInfo.right != null && guestSince < 0L) {
            guestSince = System.currentTimeMillis();
        }
    }

    //初始化嘉宾
    public void setGuestUser(RoomMember roomUser) {
        guestUser = roomUser;
        guestSince = System.currentTimeMillis();

        //主播位有人且尚未计时，开始计时
        if (butler.roomInfo.left != null && liveSince < 0L) {
            liveSince = System.currentTimeMillis();
        }
    }

    //记录退出上麦
    public void leaveLive(RoomMember roomUser, int type) {
        logTransition(roomUser, type);
        liveUser = null;
        liveSince = -1L;
    }

    //记录嘉宾离开
    public void leaveGuest(RoomMember roomUser, int type) {
        logTransition(roomUser, type);
        guestUser = null;
        guestSince = -1L;
    }

    public void dispatchUserType(RoomMember roomUser) {
        if (roomUser == null) return;

        // Role 3 fills the guest slot and role 2 the broadcaster slot; any other role is ignored.
        if (roomUser.role == 3) {
            setGuestUser(roomUser);
        } else if (roomUser.role == 2) {
            setLiveUser(roomUser);
        }
    }

    private void logTransition(RoomMember roomUser, int type) {
        // Transition types 3, 4 and 6 never lead to a survey. If the local user has role 1, the
        // survey targets the departing member; otherwise it runs only when the local user is the
        // one leaving, asking about the room owner by gender 0 or 1.
        if (type == 4 || type == 6 || type == 3) return;
        if (butler.roomUser.role == 1) {
            //GM
            maybeInvestigate(InvestigationManager.QuestionType.GM, roomUser);
        } else if (roomUser.uid == butler.roomUser.uid) {
            if (butler.roomUser.userInfo.gender == 0) {
                //GG
                maybeInvestigate(InvestigationManager.QuestionType.GG, butler.roomInfo.owner);
            } else if (butler.roomUser.userInfo.gender == 1) {
                //MM
                maybeInvestigate(InvestigationManager.QuestionType.MM, butler.roomInfo.owner);
            }
        }
    }

    //主播和嘉宾都持续5分钟以上才会出现调查问卷
    private boolean isTimeoutElapsed() {
        //尚未计时
        if (guestSince < 0L || liveSince < 0L) return false;

        long current = System.currentTimeMillis();
        //5分钟的时间
        if (current - liveSince >= 5 * 60 * 1000 &&
                current - guestSince >= 5 * 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    private void maybeInvestigate(InvestigationManager.QuestionType type, RoomMember target) {
        if (!isTimeoutElapsed()) return;
        if (!getInvestigation().isSurveyDue(type)) return;
        if (target == null) return;

        // Questions load asynchronously; the session ids are recorded and the survey shown only if
        // a non-empty list arrives and an activity is current at that moment.
        getInvestigation().loadQuestions(type, new InvestigationManager.LoadCallback() {
            @Override
            public void onLoaded(List<InvestigationItem> list) {
                if (list == null || list.size() <= 0) {
                    return;
                }
                Activity activity = AppContext.getCurrentActivity();
                if (activity == null) return;

                getInvestigation().setSession(butler.roomUser.uid, butler.roomUser.role, target.uid, target.role);
                getInvestigation().showQuestions(activity, list, target);
            }
        });
    }

    private InvestigationManager getInvestigation() {
        // Created on first use and then reused for every later survey check.
        if (investigation == null) {
            investigation = new InvestigationManager();
        }
        return investigation;
    }

}
