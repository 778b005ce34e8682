/*
 * Runs the client side of a live chat room for one user, roomUser. User actions such as creating
 * or entering the room, applying for or being pushed onto a seat, gifting, commenting and leaving
 * become RoomCommand requests. Incoming room events, delivered to the public on... methods, update
 * the shared roomInfo seats, the userList cache and member roles, and then notify roomView.
 * roomInfo, roomUser, userList and livePrice are shared by all these paths, and every command
 * object is built around the roomUser instance given to the constructor. enterRoom and
 * loadRoomDetail replace roomInfo with the server's copy and start the message handler; doExitRoom
 * stops it. Going on a seat first runs a chain of asynchronous checks, each continuing only
 * through a callback, and reporting calls go to uiController next to the actions they describe.
 */
package com.ralrotia.eggplant.room;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.Pay.BalanceManager;
import com.ralrotia.eggplant.Pay.GiftService;
import com.ralrotia.eggplant.Pay.RechargeDialog;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.mineTab.UserInfoEditDialog;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.room.command.ExitRoomAction;
import com.ralrotia.eggplant.room.command.KickOutHandler;
import com.ralrotia.eggplant.room.command.RoomCommand;
import com.ralrotia.eggplant.room.core.ResultInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ConfirmTimedDialog;
import com.ralrotia.eggplant.room.dialog.ConfirmWithCheckDialog;
import com.ralrotia.eggplant.room.game.GameMessage;
import com.ralrotia.eggplant.room.gift.GiftItem;
import com.ralrotia.eggplant.room.gift.GiftUser;
import com.ralrotia.eggplant.room.gift2.LivePriceQuery;
import com.ralrotia.eggplant.share.ShareDialogBuilder;
import com.ralrotia.eggplant.share.ShareInfo;
import com.ralrotia.eggplant.share.ShareResultListener;
import com.ralrotia.eggplant.userRegister.FaceSelectDialog;
import com.ralrotia.eggplant.userRegister.PhoneBindGuard;
import com.ralrotia.report.ReportSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bellenor.QzGiftService;

/**
 * 直播间逻辑管家：直播间业务逻辑处理
 */
public class RoomButler {

  /**
   * Receives the reporting calls (enter, leave, chat, gifts, seat changes, purchases); it is built
   * in the constructor with a reference back to this butler.
   */
  private com.ralrotia.eggplant.room.report.LiveRoomTracker uiController;

  /**
   * Handles a member who dropped out abnormally; a null member is ignored.
   */
  public void onErrorExit(com.ralrotia.eggplant.model.RoomMember quitUser) {
    if (quitUser == null) {
      return;
    }

    Logger.d(TAG, "error exit " + quitUser.uid);

    // The view is told about the lost seat (reason 4) before the member is removed or the room is
    // left.
    if (quitUser.isOnline()) {
      roomView.onGuestUserOffLive(quitUser, 4);
    }

    // For the current user this goes through handleExit case 12, which shows the "数据异常" dialog and
    // exits with code 5; for anyone else only the local list and seats are updated.
    if (quitUser.equals(roomUser)) {
      leaveRoom(12);
    } else {
      userList.remove(quitUser);
      refreshRoomUsers();
    }
  }

  /**
   * Only role 1 shows a toast naming the user who declined; the view is notified for every role.
   */
  public void onInvitationRefused(com.ralrotia.eggplant.model.RoomMember otherRoomUser, int role) {
    if (role == 1) {
      new com.ralrotia.eggplant.room.dialog.ToastMessage(activity,
          "用户" + otherRoomUser.userInfo.nickName + "拒绝上麦").show();
    }
    roomView.onGetRefuseInvitation(otherRoomUser, role);
  }

  // ----------------------------------------------------------------
  // 房间公共字段
  // ----------------------------------------------------------------
  public com.ralrotia.eggplant.model.ChatRoom roomInfo;                  // 房间数据（成员、主播、嘉宾）
  public com.ralrotia.eggplant.model.RoomMember roomUser;                 // 当前用户数据信息（当前角色信息）
  public int liveType;                        // 直播间类型
  public com.ralrotia.eggplant.room.core.RoomItemCache userList;               // 房间用户列表维护

  /**
   * Result of the pre-seat checks: 0 means the step passed and 1 means it failed. Some steps never
   * call back at all, for example when the user dismisses a prompt.
   */
  public interface ResultCallback {

    void onResult(int code);
  }

  /**
   * Passed as the check type to applyForLive and its helpers; they choose the owner notice and the
   * low-balance text. Type 2 is also used and skips the balance check.
   */
  public static final int REPLY_APPLY_LIVE = 0;
  public static final int REPLY_INVITE_LIVE = 1;


  private static final String TAG = "RoomButler";

  // 房间角色
  public static final int ROLE_LEFT = 2;
  /**
   * Seat roles set by setUserLiveStatus: ROLE_LEFT for gender 0 and ROLE_RIGHT for any other
   * gender. The code also uses role 4 for the waiting list and 0 for off seat.
   */
  public static final int ROLE_RIGHT = 3;

  private RoomMessageHandler stateUpdater;                    // 房间消息监听
  private com.ralrotia.eggplant.room.RoomEventListener roomView;                              // 房间具体视图（交互操作）
  private Activity activity;                                        // 房间Activity
  private com.ralrotia.eggplant.room.core.RoomVoicePrompter liveTimer;                                // 房间提示音

  /**
   * 封装房间管家相关的API,由房间管家统一通知视图，model更新缓存数据
   */

  private RoomCommand applyApi;
  private RoomCommand agreeApi;
  private RoomCommand roomDetailApi;

  private RoomCommand enterRoomApi;

  private RoomCommand exitRoomApi;
  private RoomCommand refuseApi;
  private RoomCommand pushApi;
  private RoomCommand inviteApi;
  private RoomCommand sendCommentApi;
  private RoomCommand gameEventApi;
  private RoomCommand broadcastApi;
  private RoomCommand sendGiftApi;
  private RoomCommand giftListApi;
  private RoomCommand rankApi;
  private RoomCommand reportApi;
  private RoomCommand freeUpApi;
  private RoomCommand kickUserApi;
  /**
   * Created lazily by getPriceRequester with the roomId current at first use.
   */
  private LivePriceQuery priceRequester;

  /**
   * Starts at 0 and is overwritten by each price fetch. resetLivePrice sets it to 20 while a new
   * fetch is pending, and doPushDownLive shows 20 when it is still 0 or less.
   */
  private int livePrice; // 上麦价格，从服务器读取
  /**
   * Filled only by loadGiftList after a successful query; it is reused while non-empty.
   */
  private List<com.ralrotia.eggplant.room.gift.GiftItem> guestGifts; // 可用礼物

  //构造函数
  public RoomButler(com.ralrotia.eggplant.room.RoomEventListener roomView, com.ralrotia.eggplant.model.RoomMember roomUser, ChatRoom info,
                    int liveType) {
    // The activity comes from the view, so isRoomActive and every dialog depend on the view's
    // lifetime.
    this.roomView = roomView;
    activity = roomView.getActivity();
    this.roomUser = roomUser;
    this.roomInfo = info;
    this.liveType = liveType;

    // userList starts empty and is filled by enterRoom, loadRoomDetail and member events.
    userList = new com.ralrotia.eggplant.room.core.RoomItemCache();
    stateUpdater = new RoomMessageHandler(this);
    uiController = new com.ralrotia.eggplant.room.report.LiveRoomTracker(this);

    //封装接口实现
    //------------------------
    enterRoomApi = new com.ralrotia.eggplant.room.command.CreateRoomAction(roomUser);
    // enterRoomApi wraps CreateRoomAction and roomDetailApi wraps EnterRoomAction; enterRoom uses
    // the first and loadRoomDetail the second. Every command receives this same roomUser object,
    // so the field must keep referring to it.
    roomDetailApi = new com.ralrotia.eggplant.room.command.EnterRoomAction(roomUser);
    exitRoomApi = new ExitRoomAction(roomUser);
    sendCommentApi = new com.ralrotia.eggplant.room.command.CommentAction(roomUser);
    inviteApi = new com.ralrotia.eggplant.room.command.InviteLiveHandler(roomUser);
    applyApi = new com.ralrotia.eggplant.room.command.ApplyLiveAction(roomUser);
    pushApi = new com.ralrotia.eggplant.room.command.PushLiveHandler(roomUser);
    refuseApi = new com.ralrotia.eggplant.room.command.RefuseInviteHandler(roomUser);
    agreeApi = new com.ralrotia.eggplant.room.command.AgreeInviteLiveAction(roomUser);
    broadcastApi = new com.ralrotia.eggplant.room.command.BroadcastAction(roomUser);
    sendGiftApi = new com.ralrotia.eggplant.room.command.SendGiftHandler(roomUser);
    giftListApi = new com.ralrotia.eggplant.room.command.QueryRoomGiftRankAction(roomUser);
    rankApi = new com.ralrotia.eggplant.room.command.RoomAckHandler(roomUser);
    reportApi = new com.ralrotia.eggplant.room.command.ImpeachAction(roomUser);
    freeUpApi = new com.ralrotia.eggplant.room.command.FreeLiveAction(roomUser);
    gameEventApi = new com.ralrotia.eggplant.room.command.CustomMessageAction(roomUser);
    kickUserApi = new KickOutHandler(roomUser);

  }

  //事件通知：视图更新
  private void setUserLiveStatus(com.ralrotia.eggplant.model.RoomMember guestUser, int status) {
    // Moves a member between seat states and keeps roomInfo.left/right in step; a null member is
    // ignored.
    if (guestUser == null) {
      return;
    }

    // status 2 seats the member, status 1 puts the member on the waiting list (role 4), and status
    // 0 takes the member off the seat. Any other value changes nothing here but still triggers the
    // refresh and count below.
    switch (status) {
      case 2:
        // The seat is chosen by gender alone: gender 0 takes the left seat and any other value
        // takes the right, replacing whoever was there.
        if (guestUser.userInfo.gender == 0) {
          roomInfo.left = guestUser;
          guestUser.role = ROLE_LEFT;
        } else {
          roomInfo.right = guestUser;
          guestUser.role = ROLE_RIGHT;
        }
        roomView.onGuestUserOnLive(guestUser);
        break;

      case 1:
        guestUser.role = 4;
        break;

      case 0:
        // isAdmin is checked before the role is reset to 0 below, so the tracker's live session is
        // ended for a member who held that state.
        if (guestUser.isAdmin()) {
          stopLive();
        }
        guestUser.role = 0;
        // A seat is cleared only if its occupant has the same uid. For example, a gender 0 member
        // with uid 7 clears left when left holds uid 7, but leaves it when left holds uid 9.
        if (guestUser.userInfo.gender == 0) {
          if (roomInfo.left != null && roomInfo.left.uid == guestUser.uid) {
            roomInfo.left = null;
          }
        } else {
          if (roomInfo.right != null && roomInfo.right.uid == guestUser.uid) {
            roomInfo.right = null;
          }
        }
        break;
    }

    // Runs for every status, so the view refreshes and the tracker counts the member even when
    // nothing was changed.
    refreshRoomUsers();

    uiController.countOnLiveUser(guestUser);
  }

  // ----------------------------------------------------------------
  // 房间信息API
  // ----------------------------------------------------------------

  private void refreshRoomUsers() {
    // Does nothing once the room is no longer active, so late callbacks after leaving do not touch
    // the view.
    if (!isRoomActive()) {
      return;
    }

    // 有可能主播或者嘉宾已经不在userList里面了
    if (roomInfo.hasLeft() && userList.get(roomInfo.left.uid) == null) {
      roomInfo.left = null;
    }

    // A seat whose occupant's uid is no longer in userList is emptied before the view is asked to
    // redraw.
    if (roomInfo.hasRight() && userList.get(roomInfo.right.uid) == null) {
      roomInfo.right = null;
    }

    roomView.onRoomAnyUserChanged();
  }

  private LivePriceQuery getPriceRequester() {
    // The query keeps the roomId from its first creation; a later change of roomInfo does not
    // rebuild it.
    if (priceRequester == null) {
      priceRequester = new LivePriceQuery(roomInfo.roomId);
    }

    return priceRequester;
  }

  /**
   * 请求直播房间的价格
   * 主播, 女嘉宾不用请求
   */
  private void loadLivePrice() {
    // The owner never pays for a seat, so no price is loaded; gender 1 members are skipped for the
    // same reason below.
    if (roomUser.isOwnerOf(roomInfo)) {
      return;
    }

    // 女嘉宾也不请求
    if (roomUser.userInfo.gender == 1) {
      return;
    }

    // Stores the answer in livePrice, so a push-up accepted without a balance check sends it.
    getPriceRequester().fetchAmount(new LivePriceQuery.AmountCallback() {
      @Override
      public void onAmount(int amount) {
        livePrice = amount;
      }
    });
  }

  /**
   * 重置房间的金额
   */
  private void resetLivePrice() {
    // The cached price is dropped first, so the fetch that follows asks for the current value.
    getPriceRequester().clearPrice();

    // 20 stands in while the new price is in flight, and it stays if the fetch never answers.
    livePrice = 20;
    getPriceRequester().fetchAmount(new LivePriceQuery.AmountCallback() {
      @Override
      public void onAmount(int amount) {
        // 价格以coin为单位
        livePrice = amount;
      }
    });
  }

  /**
   * True only while the activity is alive, RoomHelper reports being in a room, and roomInfo, its
   * owner and roomUser are all set.
   */
  public boolean isRoomActive() {
    if (activity == null || activity.isFinishing()) {
      return false;
    }

    // isDestroyed exists only from API 17, so older devices rely on the isFinishing check alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
      return false;
    }

    if (!RoomHelper.getInstance().isInRoom()) {
      return false;
    }

    return roomInfo != null && roomInfo.owner != null && roomUser != null;
  }
  // ----------------------------------------------------------------
  // 用户上麦操作（申请/邀请上麦）
  // ----------------------------------------------------------------

  private void checkBalanceForLive(final int type, final ResultCallback cb) {
    // Without a callback nothing could continue, so the check is dropped.
    if (cb == null) {
      return;
    }

    // 女嘉宾上麦不需要扣费
    if (roomUser.userInfo.gender == 1) {
      cb.onResult(0);
      return;
    }

    // 免费上麦不需要扣费
    if (type == 2) {
      cb.onResult(0);
      return;
    }

    // The price is fetched first, then the balance is refreshed, and only then are the two
    // compared, so both values are fresh for this decision.
    getPriceRequester().fetchAmount(new LivePriceQuery.AmountCallback() {
      @Override
      public void onAmount(int amount) {
        livePrice = amount;
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {
          @Override
          public void onUpdated() {
            int balance = BalanceManager.getInstance().getBalance();
            String priceStr = formatCoins(livePrice);
            // Example: livePrice 25 and balance 20 show "至少25金币（2.5元）" and send the owner a note.
            // cb is not called, so the apply or agree flow stops here.
            if (balance < livePrice) {
              if (type == REPLY_APPLY_LIVE) {
                String content = String.format("申请上麦需保证账户余额至少%d金币（%s元）\n请充值后重新申请上麦哦～",
                    livePrice, priceStr);
                showLowBalanceTip(true, content);

                // 申请上麦，余额不足
                sendCommentTo(new MemberEvent(1, roomUser, "申请上麦，余额不足"), roomInfo.owner);
              } else if (type == REPLY_INVITE_LIVE) {
                String content = String.format("上麦需保证账户余额至少%d金币（%s元）\n请充值后重新申请上麦哦～",
                    livePrice, priceStr);
                showLowBalanceTip(true, content);

                // 同意上麦，余额不足
                sendCommentTo(new MemberEvent(1, roomUser, "同意上麦，余额不足"), roomInfo.owner);
              }
            } else {
              // With "PAY_TIP" unset or true the user confirms the charge first; once false, the
              // check passes straight away.
              SharedPreferences prefs = AppContext.getContext().getSharedPreferences("ROOM_STORE_KEY", 0);
              boolean needPrompt = prefs.getBoolean("PAY_TIP", true);

              if (needPrompt) { // 再次检查是否设置过不再提醒
                String content = String.format("确定申请上麦吗？\n申请免费，成功上麦后再扣费%d金币(%s元)", livePrice, priceStr);
                ConfirmWithCheckDialog dialog = new ConfirmWithCheckDialog(activity, content,
                    "以后不用再提醒我了！", "算了", "申请");
                dialog.show(new ConfirmWithCheckDialog.ConfirmWithCheckCallback() {
                  @Override
                  public void onConfirm(boolean isChecked) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Ticking the box stores false, which suppresses the prompt on later
                    // applications.
                    editor.putBoolean("PAY_TIP", !isChecked);
                    editor.commit();

                    cb.onResult(0);
                  }

                  @Override
                  public void onCancel() { // 若取消,父方法不需要回调
                  }
                });
              } else {
                cb.onResult(0);
              }
            }
          }

          @Override
          public void onError(String errMsg) {
            // A failed balance refresh reports 1, so the caller treats it as a failed check.
            cb.onResult(1);
          }
        });
      }
    });
  }

  /**
   * Shows coins divided by ten: 30 gives "3" and 25 gives "2.5". Whole results drop the decimal.
   */
  private String formatCoins(int coins) {
    if (coins % 10 == 0) {
      return String.format("%d", coins / 10);
    }

    return String.format("%.1f", coins / 10f);
  }

  /**
   * Runs the avatar check, then the profile check; a failed avatar step reports 1 without opening
   * the profile editor.
   */
  private void checkLiveConditions(final int type, final ResultCallback cb) {
    if (cb == null) {
      return;
    }

    checkAvatarForLive(type, new ResultCallback() {
      @Override
      public void onResult(int code) {
        if (code == 0) {
          checkProfileForLive(type, cb);
        } else {
          cb.onResult(1);
        }
      }
    });
  }

  private void checkAvatarForLive(final int type, final ResultCallback cb) {
    if (cb == null) {
      return;
    }

    // When isNfcAllowed() holds, the avatar step passes at once; otherwise the face dialog
    // decides. Saving passes and closing without saving fails.
    if (roomUser.userInfo.isNfcAllowed()) {
      cb.onResult(0);
    } else {
      FaceSelectDialog dialog = new FaceSelectDialog(activity, new FaceSelectDialog.ResultCallback() {
        @Override
        public void onResult(boolean bSaved) {
          if (bSaved) {
            cb.onResult(0);
            // The success event is sent after cb runs, so it is reported even if the next step
            // fails.
            ReportSender.send("live_room_edit_avatar_success", null);
          } else {
            cb.onResult(1);
          }
        }
      });
      dialog.setHeaderTips("为保证良好的交友氛围，请上传真实头像后上麦");
      dialog.show();

      ReportSender.send("live_room_edit_avatar_dialog_prompt", null);
    }
  }

  /**
   * Non-null while a profile editor opened by checkProfileForLive is showing; it blocks a second
   * editor.
   */
  private UserInfoEditDialog editDialog;

  private void checkProfileForLive(final int type, final ResultCallback cb) {
    if (cb == null) {
      return;
    }

    // Without home info the owner gets a note matching the type (none for type 2), and the editor
    // is offered.
    if (roomUser.userInfo.hasHomeInfo()) {
      cb.onResult(0);
    } else {
      if (type == REPLY_APPLY_LIVE) {
        sendCommentTo(new MemberEvent(1, roomUser, "申请上麦，需进行认证流程"), roomInfo.owner);
      } else if (type == REPLY_INVITE_LIVE) {
        sendCommentTo(new MemberEvent(1, roomUser, "同意上麦，需进行认证流程"), roomInfo.owner);
      }

      ReportSender.send("live_room_edit_profile_dialog", null);

      // If an editor is already open, this call shows nothing and never calls cb; the open
      // editor's callback finishes the earlier request.
      if (editDialog == null) {
        editDialog = new UserInfoEditDialog(activity, new UserInfoEditDialog.EditCallback() {
          @Override
          public void onSaved() {
            // The profile is checked again after saving, because saving may still leave it
            // incomplete.
            if (roomUser.userInfo.hasHomeInfo()) {
              cb.onResult(0);
            } else {
              new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "资料不完善，无法上麦", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();

              cb.onResult(1);
            }

            ReportSender.send("live_room_edit_profile_success", null);

            // Cleared in both outcomes so the next check can open a fresh editor.
            editDialog = null;
          }

          @Override
          public void onCancelled() {
            cb.onResult(1);

            ReportSender.send("live_room_edit_profile_dialog_cancel", null);

            editDialog = null;
          }
        });
        editDialog.show();
      }
    }
  }

  private void checkVerificationForLive(final int type, final ResultCallback cb) {
    if (cb == null) {
      return;
    }

    // Passes at once when no phone binding is needed; otherwise the bind flow's code 0 passes and
    // any other code fails.
    if (!PhoneBindGuard.needsPhoneBind()) {
      cb.onResult(0);
    } else {
      PhoneBindGuard bindGuard = PhoneBindGuard.create(activity);
      bindGuard.setCallback(new PhoneBindGuard.BindResultCallback() {
        @Override
        public void onResult(int code) {
          if (code == 0) {
            cb.onResult(0);
          } else {
            cb.onResult(1);
          }
        }
      }).start();
    }
  }

  /**
   * 检查申请人的合法性: 自己是否合法
   */
  public void applyForLive(final int type, final ResultCallback cb) {
    // Chains the checks: avatar and profile, then phone binding, then balance. cb gets 0 only when
    // every step passes and 1 as soon as one reports failure; a step that never calls back leaves
    // cb uncalled.
    if (cb == null) {
      return;
    }

    // 检查头像和资料是否完善
    checkLiveConditions(type, new ResultCallback() {
      @Override
      public void onResult(int code) {
        if (code == 0) {
          // 检查电话号码是否验证
          checkVerificationForLive(type, new ResultCallback() {
            @Override
            public void onResult(int code) {

              if (code == 0) {

                // 检查余额是否合法
                checkBalanceForLive(type, new ResultCallback() {
                  @Override
                  public void onResult(int code) {
                    if (code == 0) {
                      cb.onResult(0);
                    } else {
                      cb.onResult(1);
                    }
                  }
                });

              } else {
                cb.onResult(1);
              }
            }
          });

        } else {
          cb.onResult(1);
        }
      }
    });
  }


  /**
   * 充值弹框/金币不够弹框
   */
  public void showRechargeDialog(final PayCallback cb) {
    // Opens the recharge dialog and forwards the outcome to cb. On success cb receives the
    // refreshed balance rather than a figure from the payment.
    RechargeDialog dialog = new RechargeDialog(activity);
    dialog.setListener(new com.ralrotia.pay.PayCallback() {
      @Override
      public void onPaySuccess(final int status) {
        // The balance is refreshed before cb runs, so cb.onPaySuccess and the report both see the
        // post-payment balance.
        BalanceManager manager = BalanceManager.getInstance();
        manager.refreshBalance(new BalanceManager.BalanceListener() {
          @Override
          public void onUpdated() {
            int curBal = BalanceManager.getInstance().getBalance();
            if (cb != null) {
              cb.onPaySuccess(status, curBal);
            }

            //数据上报
            uiController.reportPurchaseCoinSuccess(curBal);
          }

          @Override
          public void onError(String info) {
            // If the refresh fails, only a toast is shown and cb is not called for that payment.
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "更新余额失败，请稍后重试", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
          }
        });
      }

      @Override
      public void onPayError(int status, String info) {
        if (cb != null) {
          cb.onPayFailed(status, info);
        }

        //数据上报
        uiController.reportPurchaseCoinFail(status);
      }

      @Override
      public void onPayCancel() {
        if (cb != null) {
          cb.onCancel();
        }

        //数据上报
        uiController.reportPurchaseCoinCancel();
      }

      // Status updates only refresh the balance for reporting; cb is not involved.
      @Override
      public void onPayStatus(final int status) {
        BalanceManager manager = BalanceManager.getInstance();
        manager.refreshBalance(new BalanceManager.BalanceListener() {
          @Override
          public void onUpdated() {
            int curBal = BalanceManager.getInstance().getBalance();
            //数据上报
            uiController.reportPurchaseCoin(status, curBal);
          }

          @Override
          public void onError(String info) {
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "更新余额失败，请稍后重试", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
          }
        });
      }

    });
    dialog.show();

  }

  /**
   * reportData controls only the analytics events; the dialog and the recharge offer appear either
   * way.
   */
  public void showLowBalanceTip(final boolean reportData, String content) {
    if (reportData) {
      ReportSender.send("live_room_low_balance_dlg", null);
    }
    ConfirmDialog dialog = new ConfirmDialog(activity, content, "知道了", "充值");
    dialog.show(new ConfirmDialog.ConfirmCallback() {
      @Override
      public void onCancel() {
        if (reportData) {
          ReportSender.send("live_room_low_balance_dlg_cancel", null);
        }
      }

      @Override
      public void onConfirm() {
        if (reportData) {
          ReportSender.send("live_room_low_balance_dlg_confirm", null);
        }

        // 弹出充值列表窗口
        RechargeDialog dlg = new RechargeDialog(activity);
        // The recharge opened here reports only a success event; its outcome is not passed back to
        // the caller.
        dlg.show();
        dlg.setListener(new com.ralrotia.pay.PayCallback() {
          @Override
          public void onPaySuccess(int amount) {
            if (reportData) {
              ReportSender.send("live_room_no_low_balance_success", null);
            }
          }

          @Override
          public void onPayCancel() {
          }

          @Override
          public void onPayError(int resultCode, String msg) {

          }
        });
      }
    });
  }

  // ----------------------------------------------------------------
  // 用户进出房间操作
  // ----------------------------------------------------------------

  /**
   * 创建直播间请求
   */
  public void enterRoom() {
    // Sends the create request with a fresh ChatRoom built from roomUser; on success the server's
    // room replaces roomInfo.
    enterRoomApi.execute(new ChatRoom(roomUser), null, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        // Listening starts before roomInfo is replaced, so events can arrive from this point on.
        stateUpdater.startListening();

        // 当前用户进入直播间，将本地直播间数据设置为服务端数据
        roomInfo = (ChatRoom) result;

        // 当前用户加入用户列表
        userList.add(roomUser);
        // 0 tells the view the room was created; loadRoomDetail passes 1 for joining.
        roomView.onEnterRoom(0);

        refreshRoomUsers();

        // Asks for contribution rank type 1 as soon as the room exists; the result is not used
        // here.
        loadContributionRank(1);

        uiController.reportCreate();
      }

      @Override
      public void onError(ResultInfo info) {
        roomView.onRoomError(info);
      }
    });
  }

  /**
   * 加载直播间数据
   */
  public void loadRoomDetail() {
    // Joins the existing room. The server's member list is merged into userList, roomUser is
    // matched in it, and roomInfo is replaced.
    roomDetailApi.execute(roomInfo, null, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        stateUpdater.startListening();

        // The result is a map with "users" (List of RoomMember) and "roomInfo" (ChatRoom).
        Map resultMap = (Map) result;

        // 存放当前直播间用户
        List<com.ralrotia.eggplant.model.RoomMember> roomMemberList = (List<RoomMember>) (resultMap.get("users"));
        userList.addAll(roomMemberList);

        // If the server list lacks the current user, the local object is added so the user still
        // appears.
        com.ralrotia.eggplant.model.RoomMember me = userList.get(roomUser.uid);

        if (me == null) {
          userList.add(roomUser);
        } else {
          // copyFrom is called on the existing roomUser instead of reassigning the field, so the
          // instance held by every command stays the one in use.
          roomUser.copyFrom(me);
        }

        // roomInfo is replaced only after userList is filled, so refreshRoomUsers below checks the
        // new seats against the complete list.
        roomInfo = (ChatRoom) (resultMap.get("roomInfo"));
        MemberEvent showStr = new MemberEvent(1, roomUser,
            roomUser.userInfo.nickName + " 进入房间");
        roomView.onCommentUpdated(showStr);
        roomView.onEnterRoom(1);

        refreshRoomUsers();

        // 当前用户属于免费上麦时，给出提示
        if (roomUser.isFreeSeat(roomInfo)) {
          // The tip is posted on the owner's behalf, locally only, when isFreeSeat reports the
          // free seat is open.
          com.ralrotia.eggplant.model.RoomMember ownerUser = roomInfo.owner;
          String tipStr = String.format("%s：当前属于免费上麦时间，只有1个名额，先到先得，赶紧抢上麦！",
              ownerUser.userInfo.nickName);
          roomView.onCommentUpdated(new MemberEvent(1, ownerUser, tipStr));
        }

        uiController.reportEnter();

        // Runs after roomInfo is set, so a requester created here uses the joined room's id.
        loadLivePrice();
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        roomView.onRoomError(resultInfo);

        // The enter event is reported for failures too.
        uiController.reportEnter();
      }
    });
  }

  // 其他用户进了房间
  public void onUserJoin(com.ralrotia.eggplant.model.RoomMember enterUser) {
    // Another member joined: the room shows a local join line, refreshes, and reports it.
    if (!isRoomActive()) {
      return;
    }

    MemberEvent msg = new MemberEvent(1, enterUser,
        enterUser.userInfo.nickName + " 进入房间");
    roomView.onCommentUpdated(msg);

    refreshRoomUsers();

    uiController.onUserEnter(enterUser);

    // 女主播，直播间有人后，播放音频
    if (roomUser.isOwnerOf(roomInfo) && roomInfo.countMembers() == 1) {
      // The owner hears a sound when countMembers() reaches 1. The prompter is created on first
      // need and stopped in doExitRoom.
      if (liveTimer == null) {
        liveTimer = new com.ralrotia.eggplant.room.core.RoomVoicePrompter();
      }
      liveTimer.prompt();
    }
  }

  /**
   * 当前用户离开直播间
   */
  public void leaveRoom(int roomExitError) {
    // All leave paths go through handleExit with roomUser; the type selects the dialog shown.
    handleExit(roomUser, roomExitError, null);
  }

  public void leaveRoomWithError(int type, ResultInfo resultInfo) {
    handleExit(roomUser, type, resultInfo);
  }

  public void handleExitForUser(RoomMember user, int reason) {
    handleExit(user, reason, null);
  }

  /**
   * Sends a kick request for another member. Success does nothing here; local removal happens in
   * onKickOut.
   */
  public void kickUserWithReason(RoomMember userToKick, int reason, String text) {
    Map<String, Object> map = new HashMap<>();
    map.put("kickOutType", reason);
    map.put("kickRoomUser", userToKick);
    map.put("ownerRoomUser", roomUser);
    map.put("reason", text);
    map.put("roomID", roomInfo.roomId);
    kickUserApi.execute(roomInfo, map, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        String errMsg = resultInfo.message;
        // With no server message the toast carries the code, e.g. code 500 gives "踢Ta失败，请重试(500)".
        if (TextUtils.isEmpty(errMsg)) {
          errMsg = String.format("踢Ta失败，请重试(%d)", resultInfo.code);
        }
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, errMsg, com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });
  }

  // 收到系统提示
  public void onReceiveSystemAlert(RoomMember fromUser, String title, String content) {
    Logger.d(TAG, "onReceiveSystemAlert: " + title + ";" + content);
    // Shown when either the title or the content has text; only when both are empty is it skipped.
    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
      return;
    }

    new ConfirmDialog(activity, title, content, null, "好的").show();
  }

  // 有用户被踢出房间
  public void onKickOut(RoomMember kickedUser) {
    // A null member is ignored.
    if (kickedUser == null) {
      return;
    }

    Logger.d(TAG, "kick out " + kickedUser.uid);

    if (kickedUser.isOnline()) {
      roomView.onGuestUserOffLive(kickedUser, 6);
    }

    // When the current user is the one kicked, handleExit case 9 shows the notice and exits.
    if (kickedUser.equals(roomUser)) {
      leaveRoom(9);
    } else {
      String tipStr = kickedUser.userInfo.nickName + "被踢出房间";
      // The notice is shown and reported locally through sendCommentAs; nothing is sent to the
      // server.
      sendCommentAs(kickedUser, new MemberEvent(1, kickedUser, tipStr));
      userList.remove(kickedUser);
      refreshRoomUsers();
    }
  }

  /**
   * 处理退出直播间
   *
   * @param user 哪个角色退出
   */
  private void handleExit(final RoomMember user, final int type, final ResultInfo info) {
    // 刷新房间用户
    refreshRoomUsers();

    // type picks the flow: 1 is another member leaving, 0 is the user's own leave request, 2, 8,
    // 9, 10, 11 and 12 are forced exits, and any other value is a generic error. Every flow except
    // 1 and 0 first tells the view the room is gone.
    final ConfirmDialog.ConfirmCallback callback;
    switch (type) {

      // Another member left: only the tracker and, for a seated member, the view are told.
      case 1:
        // user 退出
        uiController.onUserLeave(user);

        if (user.role == ROLE_RIGHT || user.role == ROLE_LEFT) {
          roomView.onGuestExitRoom(user);
        }
        break;

      // The user asked to leave, so the exit waits for the dialog answer.
      case 0:

        ConfirmDialog leaveMsg;

        // Role 4 (waiting list) gets a text asking the user to stay.
        if (roomUser.role == 4) {
          leaveMsg = new ConfirmDialog(activity, "你当前正在上麦列表中，不再留一会吗？", "确定",
              "留下");
        } else {
          leaveMsg = new ConfirmDialog(activity, "你确定要离开房间吗？", "确定", "再聊会儿");
        }

        callback = new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
          }

          @Override
          public void onCancel() {
            // Leaving happens in onCancel, while onConfirm does nothing, so only the button that
            // reaches onCancel exits.
            doExitRoom(type);

            // doExitRoom already tells the view when roomUser leaves a seat.
            if (!user.equals(roomUser) && (user.role == ROLE_RIGHT || user.role == ROLE_LEFT)) {
              roomView.onGuestExitRoom(user);
            }
          }
        };
        leaveMsg.show(callback);
        break;

      // The owner left the seat; the user is asked to leave, and the room is exited only from
      // onConfirm.
      case 2:
        roomView.onDestroyRoom(type);

        String pushDownMsg = "红娘已经下麦了\n是否离开房间？";
        ConfirmTimedDialog leaveNormal = new ConfirmTimedDialog(activity, pushDownMsg, null, "确定");
        // The dialog runs a 10-count timer.
        leaveNormal.setTimerCount(10);
        leaveNormal.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(type);
          }

          @Override
          public void onCancel() {
          }
        });
        break;

      // Cases 9, 10 and 8 follow one pattern: tell the view, show a fixed message, and exit with
      // the same type once confirmed.
      case 9:
        roomView.onDestroyRoom(type);

        String kickMsg = "你已被红娘踢出房间";
        ConfirmDialog dialog = new ConfirmDialog(activity, kickMsg, null, "确定");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(type);
          }

          @Override
          public void onCancel() {

          }
        });
        break;

      case 10:
        roomView.onDestroyRoom(type);

        String noneAdminMsg = "没有授予需要的权限，无法使用房间";
        ConfirmDialog noneAdminDialog = new ConfirmDialog(activity, noneAdminMsg, null, "确定");
        noneAdminDialog.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(type);
          }

          @Override
          public void onCancel() {

          }
        });
        break;

      case 8:
        roomView.onDestroyRoom(type);

        String noExistMsg = "房间不存在，请离开房间！";
        ConfirmDialog noExistDialog = new ConfirmDialog(activity, noExistMsg, null, "确定");
        noExistDialog.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(type);
          }

          @Override
          public void onCancel() {

          }
        });
        break;

      // Cases 11 and 12 exit with code 5, not their own type, so the view sees 5 in onExitRoom.
      case 11:
        roomView.onDestroyRoom(type);

        String publishErrorMsg = "视频流已断开\n请离开房间";
        ConfirmDialog exitDlg = new ConfirmDialog(activity, publishErrorMsg, null, "确定");
        exitDlg.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(5);

          }

          @Override
          public void onCancel() {

          }
        });
        break;

      // Reached from onErrorExit when the current user is dropped.
      case 12:
        roomView.onDestroyRoom(type);

        String strTip = "数据异常，你已离开当前房间";
        ConfirmDialog userExit = new ConfirmDialog(activity, strTip, null, "确定");
        userExit.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doExitRoom(5);
          }

          @Override
          public void onCancel() {

          }
        });
        break;

      // With server detail, its extraMessage is shown and its extraCode becomes the exit code;
      // otherwise the type itself is used.
      default:
        roomView.onDestroyRoom(type);

        if (info != null && !TextUtils.isEmpty(info.extraMessage)) {
          ConfirmDialog leave = new ConfirmDialog(activity, info.extraMessage, null, "确定");
          leave.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
              doExitRoom(info.extraCode);
            }

            @Override
            public void onCancel() {

            }
          });
        } else {
          // Example: type 7 with no detail shows "房间异常（7），请离开房间！" and exits with 7.
          String errorMsg = "房间异常（" + type + "），请离开房间！";
          ConfirmDialog leave = new ConfirmDialog(activity, errorMsg, null, "确定");
          leave.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
              doExitRoom(type);
            }

            @Override
            public void onCancel() {

            }
          });
        }
        break;
    }
  }

  /**
   * The exit request is sent without waiting; the local teardown below runs at once whatever the
   * server answers.
   */
  private void doExitRoom(int type) {
    exitRoomApi.execute(roomInfo, roomUser, new com.ralrotia.eggplant.room.command.ResultCallback() {

      @Override
      public void onSuccess(Object result) {

      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });

    // Only a seated user (ROLE_LEFT or ROLE_RIGHT) triggers the guest-exit view update.
    if (roomUser.role == ROLE_LEFT || roomUser.role == ROLE_RIGHT) {
      roomView.onGuestExitRoom(roomUser);
    }

    // 数据上报
    uiController.reportLeave();

    // 停止接收房间消息
    stateUpdater.stopListening();
    // Listening stops before the view is told, so no further room events reach this butler.
    roomView.onExitRoom(type);

    // The prompter exists only if the owner heard a join sound.
    if (liveTimer != null) {
      liveTimer.stopSound();
    }
  }

  // ----------------------------------------------------------------
  // 用户之间消息交互
  // ----------------------------------------------------------------

  //发送邀请上麦请求
  public void inviteToLive(final List<com.ralrotia.eggplant.model.RoomMember> invitedUsers) {
    // Sends one invite request for all listed users; the view is told only on success, while the
    // report below is sent immediately.
    inviteApi.execute(roomInfo, invitedUsers, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已经发出上麦邀请").show();

        roomView.onInviteLive(invitedUsers);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, String.format("上麦邀请发送失败(%d)", resultInfo.code), com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });

    // 数据上报
    uiController.reportInviteOnLive(roomUser, invitedUsers);
  }

  //拒绝上麦邀请
  public void refuseInvitation(final com.ralrotia.eggplant.model.RoomMember toRoomUser, final int role) {
    // role becomes "refuseType": 0 declines an invitation and 1 declines being pushed onto the
    // seat. The view is told only on success.
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", toRoomUser);
    paramMap.put("refuseType", role);

    refuseApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        roomView.onRefuseInvitation(toRoomUser, role);
      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });
  }

  //申请上麦
  public void requestApplyLive(final int applyLiveType) {
    // 拿到申请的主播,一般为红娘
    com.ralrotia.eggplant.model.RoomMember roomOwner = roomInfo.owner;

    // Applies to the room owner. The server answers a map whose "code" decides the outcome.
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", roomOwner);
    paramMap.put("applyLiveType", applyLiveType);

    applyApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object returnObj) {
        Map result = (Map) returnObj;
        // The code is unboxed from the map, so a missing "code" entry would throw here.
        int code = (Integer) result.get("code");
        switch (code) {
          case 1: // 申请成功
            // Code 1 puts the user on the waiting list (role 4) before the view and tracker are
            // told.
            setUserLiveStatus(roomUser, 1);
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "申请上麦成功").show();

            // 在等待上麦列表中，数据上报
            roomView.onApplyLive(applyLiveType);

            uiController.reportOnWaitList();
            break;

          case 3: // 账户异常
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "账户异常！").show();
            break;

          case 4: // 手慢
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "手慢啦！已被别人抢到，下次快点！").show();

            break;

          case 2: // 用户认证失败
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "用户认证失败！").show();
            break;

          default:
            // Unknown codes show the server's "msg" when present and otherwise stay silent.
            String msg = (String) result.get("msg");
            if (!TextUtils.isEmpty(msg)) {
              new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, (String) result.get("msg"),
                  com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ALERT).show();
            }
            break;
        }
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        Logger.e(TAG, "申请上麦失败：" + resultInfo.toString());
      }
    });
  }

  // 在申请上麦的列表中，有用户申请
  public void onApplyReceived(com.ralrotia.eggplant.model.RoomMember fromRoomUser) {
    // Another member applied: the toast appears, they move to the waiting list, and the view is
    // told.
    new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "收到用户" + fromRoomUser.userInfo.nickName + "的上麦申请").show();
    setUserLiveStatus(fromRoomUser, 1);

    roomView.onGetApplyLive(fromRoomUser);
  }

  // 回复是否同意上麦 curType = 0, 同意上麦邀请（进入上麦列表）;curType = 1, 同意被抱上麦
  public void sendAgreeInvitation(final int livePrice, final int curType) {
    // The livePrice parameter hides the field, so the value sent is the one the caller passed in.
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("agreeType", curType);
    paramMap.put("livePrice", livePrice);

    agreeApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object returnObj) {
        // curType 1 seats the user directly; any other value only puts them on the waiting list.
        if (curType == 1) { // 同意被抱上麦
          setUserLiveStatus(roomUser, 2);
        } else { // 同意上麦邀请
          setUserLiveStatus(roomUser, 1);
          new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已进入上麦列表").show();

          // 在等待上麦列表中，数据上报
          uiController.reportOnWaitList();
        }

        roomView.onAgreeInvitation(roomUser, curType);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        // Error codes: 1004 offers a recharge, 2 means the seat is already taken, 5002 means the
        // price changed, and anything else shows the server message.
        if (resultInfo.code == 1004) {
          showLowBalanceTip(true, "余额不足\n请充值后重新上麦哦～");

        } else if (resultInfo.code == 2) {
          new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "上麦失败，已有嘉宾在麦上").show();

        } else if (resultInfo.code == 5002) {

          // The price is refetched so the next attempt sends the new value; the user must apply
          // again.
          resetLivePrice();
          ConfirmDialog dialog = new ConfirmDialog(activity,
              "上麦失败，价格已更新，请退出后重新申请上麦", null, "好的");
          dialog.show();

        } else {
          new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, resultInfo.message).show();
        }
      }
    });
  }

  // 其他人回复是否同意上麦
  public void onInvitationAgreed(com.ralrotia.eggplant.model.RoomMember fromRoomUser, int curType) {
    // Mirrors sendAgreeInvitation for another member: curType 1 seats them and any other value
    // lists them. Only the owner sees a toast.
    if (curType == 1) { // 用户同意被抱上麦
      // 女主播则弹框提示
      if (roomUser.isOwnerOf(roomInfo)) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "用户" + fromRoomUser.userInfo.nickName +
            "准备上麦").show();
      }

      setUserLiveStatus(fromRoomUser, 2);
    } else { // 用户同意上麦邀请
      // 女主播则弹框提示
      if (roomUser.isOwnerOf(roomInfo)) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "用户" + fromRoomUser.userInfo.nickName +
            "同意上麦邀请").show();
      }

      setUserLiveStatus(fromRoomUser, 1);
    }

    roomView.onGetAgreeInvitation(fromRoomUser, curType);
  }

  // 上麦
  public void agreeInvitation(final int type) {
    // Type 1 (pushed up) skips every check and sends the stored livePrice at once; other types
    // must pass applyForLive first.
    if (type == 1) {
      sendAgreeInvitation(livePrice, type);
    } else {
      applyForLive(REPLY_INVITE_LIVE, new ResultCallback() {
        @Override
        public void onResult(int code) {
          if (code == 0) {
            // livePrice is read after the checks, so it is the price the balance check just
            // fetched. On failure nothing is sent.
            sendAgreeInvitation(livePrice, type);
          }
        }
      });
    }
  }

  // 请求让某人上麦
  public void requestPushUpLive(com.ralrotia.eggplant.model.RoomMember root, final int role) {
    // Asks the server to put a member on a seat, with role as "pushType"; the report is sent
    // before the answer arrives.
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", root);
    paramMap.put("pushType", role);

    pushApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        roomView.onPushUpLive(role);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, String.format("抱上麦失败(%d)", resultInfo.code), com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });

    // 数据上报
    uiController.reportPutOnLive(roomUser, root);
  }

  // RoomUser赠送礼物
  public void sendGift(final com.ralrotia.eggplant.model.RoomMember toRoomUser, final com.ralrotia.eggplant.room.gift.GiftItem giftItem, int cnt) {
    // A null target, null gift or count below 1 sends nothing.
    if (toRoomUser == null || giftItem == null || cnt < 1) {
      return;
    }

    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", toRoomUser);
    paramMap.put("giftItem", giftItem);
    paramMap.put("giftCount", cnt);

    sendGiftApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        roomView.onSendGift(toRoomUser, giftItem);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        // 1004 means low balance; the recharge tip is shown without analytics (reportData false).
        if (resultInfo.code == 1004) { // 余额不足，弹出充值提示
          showLowBalanceTip(false, "余额不足\n请充值后重新赠送礼物哦～");

        } else { // 其他错误
          String msg = String.format("礼物发送失败：%s", resultInfo.message);
          new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, msg, com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();

        }
      }
    });
  }

  // 接收礼物的抵达消息
  public void onGiftReceived(com.ralrotia.eggplant.model.RoomMember fromRoomUser, com.ralrotia.eggplant.model.RoomMember toRoomUser, com.ralrotia.eggplant.room.gift.GiftItem giftItem) {
    // A gift arrived: the view shows it and the tracker adds it to its totals.
    roomView.onGetSendGift(fromRoomUser, toRoomUser, giftItem);

    // 数据上报
    uiController.accumulateGift(fromRoomUser, toRoomUser, giftItem);
  }

  // 用户(嘉宾.主播)评论
  public void sendComment(final MemberEvent item) {
    if (item == null) {
      return;
    }

    // The comment is shown locally only after the server accepts it.
    sendCommentApi.execute(roomInfo, item, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        roomView.onCommentUpdated(item);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        // The error toast uses the current top activity, not the room activity.
        new com.ralrotia.eggplant.room.dialog.ToastMessage(AppContext.getTopActivity(), resultInfo.message, com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });

    // 用户评论，数据上报
    uiController.reportChat(roomUser, item);
  }

  // 发送消息给普通用户
  public void sendCommentTo(MemberEvent item, final com.ralrotia.eggplant.model.RoomMember toUser) {
    if (item == null) {
      return;
    }

    // The target is encoded in the text: uid 42 and "abc" become "@@42@@abc". item is changed in
    // place, so sending it again adds a second prefix.
    item.content = "@@" + toUser.uid + "@@" + item.content;
    // The null callback means the result is ignored and nothing is shown locally.
    sendCommentApi.execute(roomInfo, item, null);
  }

  /**
   * Shows and reports a comment locally without sending it to the server.
   */
  public void sendCommentAs(com.ralrotia.eggplant.model.RoomMember member, MemberEvent memberEvent) {
    // 即显
    roomView.onCommentUpdated(memberEvent);

    // 用户评论，数据上报
    uiController.reportChat(member, memberEvent);
  }

  // 发送自定义消息给房间内所有人
  public void sendGameEvent(com.ralrotia.eggplant.room.game.GameMessage item) {
    // The game message goes out as a type 3 MemberEvent carrying its packet string; the results
    // are ignored.
    MemberEvent memberEvent = new MemberEvent(3, roomUser, item.toPacketString());

    gameEventApi.execute(roomInfo, memberEvent, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {

      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });
  }

  // 收到游戏消息
  public void onGameEventReceived(RoomMember fromUser, GameMessage item) {
    roomView.onReceiveGameEvent(fromUser, item);
  }

  // 主播点击邀请广播
  public void openBroadcast() {
    // Asks the server to turn broadcasting on; the view changes only on success, while the tracker
    // starts right away.
    broadcastApi.execute(roomInfo, true, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "开启一键广播成功，可随时关闭！").show();

        roomView.onTurnBroadcast(true);
      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });

    uiController.startBroadcastInvite();
  }

  /**
   * 女主播关闭广播
   */
  public void closeBroadcast() {
    broadcastApi.execute(roomInfo, false, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已关闭广播").show();
        roomView.onTurnBroadcast(false);
      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });

    uiController.stopBroadcastInvite();
  }

  /**
   * Outcome interface for showRechargeDialog; onPaySuccess carries the balance refreshed after
   * payment.
   */
  public interface PayCallback {
    void onPaySuccess(int status, int coins);

    void onCancel();

    void onPayFailed(int code, String msg);
  }


  // ----------------------------------------------------------------
  // 礼物列表
  // ----------------------------------------------------------------
  public interface GiftListCallback {
    void onGiftsLoaded(List<com.ralrotia.eggplant.room.gift.GiftItem> giftItems);
  }


  /**
   * Returns the cached gifts while the cache is non-empty; otherwise it queries the on-sale gifts
   * for this room.
   */
  public void loadGiftList(final GiftListCallback cb) {
    if (guestGifts != null && guestGifts.size() > 0) {
      if (cb != null) {
        cb.onGiftsLoaded(guestGifts);
      }
    } else {
      // roomId is cast to int for the gift service.
      GiftService.queryOnSaleGifts((int) roomInfo.roomId, new GiftService.GiftListCallback() {
        @Override
        public void onSuccess(List<QzGiftService.QZGift> gifts) {
          // The cache is filled only when a callback is present; with a null cb the result is
          // dropped and the next call queries again.
          if (cb != null) {
            guestGifts = new ArrayList<>();
            for (QzGiftService.QZGift item : gifts) {
              com.ralrotia.eggplant.room.gift.GiftItem model = com.ralrotia.eggplant.room.gift.GiftItem.fromQzGift(item);
              guestGifts.add(model);
            }
            cb.onGiftsLoaded(guestGifts);
          }
        }

        @Override
        public void onError(String info) {
          if (cb != null) {
            // Failure is reported as a null list, not an empty one.
            cb.onGiftsLoaded(null);
          }
        }
      });
    }
  }

  // ----------------------------------------------------------------
  // 礼物榜单
  // ----------------------------------------------------------------

  public interface GiftRankCallback {
    void onGiftRankLoaded(List<GiftUser> giftRanks);
  }

  /**
   * Loads the gift ranking for the given member; failures only show a toast with code and message.
   */
  public void loadGiftRanking(com.ralrotia.eggplant.model.RoomMember toRoomUser, final GiftRankCallback cb) {
    giftListApi.execute(roomInfo, toRoomUser, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object returnObj) {
        List<GiftUser> result = (List<GiftUser>) returnObj;
        if (cb != null) {
          cb.onGiftRankLoaded(result);
        }
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, String.format("礼物榜单拉取失败:%d-%s", resultInfo.code, resultInfo.message), com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });
  }

  // ----------------------------------------------------------------
  // 排行榜
  // ----------------------------------------------------------------
  public void loadContributionRank(int type) {
    // Sends the rank request of the given type; the result is not handled here.
    rankApi.execute(roomInfo, type, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object info) {

      }

      @Override
      public void onError(ResultInfo resultInfo) {

      }
    });
  }

  // ----------------------------------------------------------------
  // 举报
  // ----------------------------------------------------------------

  public void reportUser(RoomMember toUser, List<String> evidences) {
    // Sends a report about toUser with the evidence list; the tracker is told immediately.
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", toUser);
    paramMap.put("evidence", evidences);

    reportApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "举报成功").show();
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "举报失败：" + resultInfo.toString(), com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR).show();
      }
    });

    uiController.reportUser();
  }

  // ----------------------------------------------------------------
  // 免费活动申请
  // ----------------------------------------------------------------
  public void tryFreeUpLive() {
    // Only runs while roomUser.hasGift(roomInfo) holds; the flow is permission, checks, then the
    // free-seat request.
    if (!roomUser.hasGift(roomInfo)) {
      return;
    }

    RoomHelper.getInstance().checkPermissions(activity, new RoomHelper.PermissionCallback() {
      @Override
      public void onResult(boolean allow) {
        if (allow) {
          // 申请上麦，检测余额、资料等是否满足规则
          applyForLive(2, new ResultCallback() {
            @Override
            public void onResult(int code) {
              // Type 2 runs the avatar, profile and phone checks but passes the balance check, and
              // sends the owner no profile note.
              if (code == 0) {
                // 检测成功，调用api，真正申请上麦
                freeUpApi.execute(roomInfo, 0, new com.ralrotia.eggplant.room.command.ResultCallback() {
                  @Override
                  public void onSuccess(Object result) {
                    // The server returns minutes; the view gets seconds, e.g. 3 becomes 180.
                    int returnTime = (Integer) result;
                    String tipStr = roomUser.userInfo.nickName + "成功抢到免费上麦机会，有效时间" + returnTime + "分钟。";
                    com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, tipStr);
                    msg.show();

                    // 自己上麦
                    setUserLiveStatus(roomUser, 2);

                    // The user is seated before the countdown view starts, and the free chance is
                    // consumed only after this success.
                    roomView.onFreeUpLive(returnTime * 60, true); // 向免费上麦面板发出当前已上麦的消息

                    // 由于免费资格申请成功，扣除免费资格
                    roomUser.consumeGift(roomInfo);

                    // 本地显示提示
                    String roomTip = String.format("%s已抢到免费上麦资格上麦，有效期%d分钟，本次免费上麦已结束。",
                        roomUser.userInfo.nickName, returnTime);
                    roomView.onCommentUpdated(new MemberEvent(1, roomUser, roomTip));
                  }

                  @Override
                  public void onError(ResultInfo resultInfo) {
                    // Codes: 2 means another user was faster, 3 means no free-seat right, 4 means
                    // banned by an admin, and anything else is generic.
                    if (resultInfo.code == 2) {
                      com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity,
                          "手慢啦！已被别人抢到，下次快点！", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR);
                      msg.show();
                    } else if (resultInfo.code == 3) {
                      com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity,
                          "无免费上麦权限", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR);
                      msg.show();
                    } else if (resultInfo.code == 4) {
                      com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity,
                          "你已被管理员禁止上麦", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR);
                      msg.show();
                    } else {
                      com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "操作失败", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR);
                      msg.show();
                    }
                  }
                });
              }
            }
          });
        } else {
          com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity,
              "请授予权限，才能使用直播相关功能", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ERROR);
          msg.show();
        }
      }
    });
  }

  // 其他用户抢到免费上麦
  public void onFreeUpLiveGranted(RoomMember fromRoomUser, int returnTime) {
    // The current user is skipped because tryFreeUpLive already seated them and posted the same
    // tip.
    if (!roomUser.equals(fromRoomUser)) {
      setUserLiveStatus(fromRoomUser, 2);

      // 本地显示提示
      String roomTip = String.format("%s已抢到免费上麦资格上麦，有效期%d分钟，本次免费上麦已结束。",
          fromRoomUser.userInfo.nickName, returnTime);
      roomView.onCommentUpdated(new MemberEvent(1, fromRoomUser, roomTip));
    }
  }

  //免费上麦时间到，自动申请下麦
  public void autoApplyFreeDown() {
    // Argument 1 requests leaving the free seat; tryFreeUpLive sends 0 to take it.
    freeUpApi.execute(roomInfo, 1, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object code) {
        Logger.d("applyFreeDownLive", "自动下麦成功");

        // Local teardown happens only after the server confirms; on failure the user stays seated
        // locally.
        onFreeTimeUp();
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        Logger.d("applyFreeDownLive", "男嘉宾自动下麦失败：" + resultInfo.toString());

        String tipStr = "免费上麦时间已用尽，下麦失败，请重试";
        ConfirmDialog dialog = new ConfirmDialog(activity, tipStr, null, "好的");
        dialog.show();
      }
    });
  }

  // 免费上麦自动下麦
  public void onFreeTimeUp() {
    // Ends a free seat locally: a notice, then the view update and the role reset.
    String tipStr = "免费上麦时间已用尽，您已自动下麦\n本次上麦未扣除任何费用";
    ConfirmDialog dialog = new ConfirmDialog(activity, tipStr, null, "知道了");
    dialog.show();

    // The view hears of the seat loss (reason 5) while the member still holds the seat role;
    // setUserLiveStatus then clears it.
    roomView.onGuestUserOffLive(roomUser, 5);

    setUserLiveStatus(roomUser, 0);

    roomView.onFreeDownLive(); // 让UI进入下麦后的界面
  }

  // 其他用户下麦时，该用户标记为下麦，并重置该用户的上麦状态
  public void onOtherPushUp(RoomMember toUser) {
    // Applies only to other members; the current user's own seat changes go through the free-seat
    // or push-down paths.
    if (!roomUser.equals(toUser)) {
      Logger.d(TAG, "onPushUpLive " + toUser.uid);

      // The view is told that toUser went off mic, then its local status is reset.
      roomView.onGuestUserOffLive(toUser, 5);
      setUserLiveStatus(toUser, 0);
    }
  }

  /**
   * Only reports the gift; the roomUser parameter hides the field, so the tracker receives the
   * given member.
   */
  public void sendGiftLocal(com.ralrotia.eggplant.model.RoomMember roomUser, GiftItem item, int giftCnt) {
    //数据上报
    uiController.reportGift(roomUser, item, giftCnt);
  }

  /**
   * 收到主播邀请上麦的消息
   */
  public void onInvitedToLive(final com.ralrotia.eggplant.model.RoomMember fromRoomUser) {
    // The view is told first, then one of two dialogs is built; the wrapper below adds the report
    // for either choice.
    roomView.onGetInviteLive(fromRoomUser);

    ConfirmDialog dialog;
    ConfirmDialog.ConfirmCallback cb;
    // When a free seat is open, accepting tries the free seat instead of a paid agreement.
    boolean isFree = roomUser.isFreeSeat(roomInfo);
    if (isFree) {
      String tipStr = "现在有一个免费上麦机会，先到先得！";
      dialog = new ConfirmDialog(activity, tipStr, "取消", "免费上麦");
      cb = new ConfirmDialog.ConfirmCallback() {
        @Override
        public void onConfirm() {
          tryFreeUpLive();
        }

        @Override
        public void onCancel() {
          // Declining sends refuseType 0 in both variants.
          refuseInvitation(fromRoomUser, 0);
        }
      };
    } else {
      String tipStr = "红娘邀请你上麦，是否同意？";
      dialog = new ConfirmDialog(activity, tipStr, "再想想", "同意");
      cb = new ConfirmDialog.ConfirmCallback() {
        @Override
        public void onConfirm() {
          agreeInvitation(0);
        }

        @Override
        public void onCancel() {
          refuseInvitation(fromRoomUser, 0);
        }
      };
    }
    // cb is effectively final, so the wrapper can call whichever variant was chosen and report the
    // decision after it.
    dialog.show(new ConfirmDialog.ConfirmCallback() {
      @Override
      public void onConfirm() {
        cb.onConfirm();

        //数据上报
        uiController.reportWaitingListDecision(true);
      }

      @Override
      public void onCancel() {
        cb.onCancel();
        //数据上报
        uiController.reportWaitingListDecision(false);
      }
    });
  }

  /**
   * 用户自己申请上麦
   */
  public void applyLive(int applyLiveType) {
    // Blocks repeat requests: isAdmin shows "已在麦上" and role 4 shows "已在上麦列表中".
    if (roomUser.isAdmin()) {
      new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已在麦上").show();
      return;
    }

    if (roomUser.role == 4) {
      new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已在上麦列表中").show();

      return;
    }

    // The request goes out only after every check passes. The report below runs immediately, with
    // the balance cached before checkBalanceForLive refreshes it.
    applyForLive(REPLY_APPLY_LIVE, new ResultCallback() {
      @Override
      public void onResult(int code) {
        if (code == 0) {
          requestApplyLive(applyLiveType);
        }
      }
    });

    //数据上报
    uiController.reportApplyOnLive(BalanceManager.getInstance().getBalance());

  }

  /**
   * Only reports; code 0 and 1 send different events and any other code does nothing.
   */
  public void onRechargeResult(final int code, Object object) {
    switch (code) {
      case 0:
        uiController.reportViewWaitingList();
        break;

      case 1:
        uiController.reportViewProfile();
        break;

      default:
        break;
    }
  }

  // ----------------------------------------------------------------
  // 上下麦操作
  // ----------------------------------------------------------------
  public void onPushUpLive(final com.ralrotia.eggplant.model.RoomMember user) {
    // A null user is ignored.
    if (user == null) {
      return;
    }

    Logger.d("RoomButler", "onPushUpLive " + (user != null ? user.uid : ""));

    // For the current user the push is only a proposal. Accepting records pushUpTime and agrees
    // with type 1, which skips the checks; declining refuses with type 1.
    if (roomUser.equals(user)) {
      ConfirmDialog dialog = new ConfirmDialog(activity,
          "红娘要抱你上麦，去准备一下吗？", "一会儿再说", "好的");
      dialog.show(new ConfirmDialog.ConfirmCallback() {
        @Override
        public void onConfirm() {
          user.pushUpTime = System.currentTimeMillis(); // 记录上麦时间
          agreeInvitation(1);

          uiController.reportOnLiveDecision(true);
        }

        @Override
        public void onCancel() {
          // 拒绝上麦
          refuseInvitation(user, 1);

          uiController.reportOnLiveDecision(false);
        }
      });
    } else {
      // 找到本地用户，上麦
      com.ralrotia.eggplant.model.RoomMember local = userList.get(user.uid);
      // The local copy from userList is seated, so the seats refer to the cached member, not the
      // message object; unknown members are ignored.
      if (local != null) {
        setUserLiveStatus(local, 2);
      }
    }
  }

  /**
   * Records the leave time on the given object, then either resets the current user or the local
   * copy of another member.
   */
  public void onPushDownLive(RoomMember fromRoomUser, int type) {
    if (fromRoomUser == null) {
      return;
    }
    fromRoomUser.pushDownTime = System.currentTimeMillis(); // 记录下麦时间

    Logger.d(TAG, "push down " + fromRoomUser.uid);

    if (roomUser.equals(fromRoomUser)) {
      // The toast and view update run only for type 4 while isAdmin holds, checked before
      // setUserLiveStatus changes roomUser's role.
      if (type == 4 && roomUser.isAdmin()) {
        new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "你已被抱下麦", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ALERT).show();

        roomView.onGuestUserOffLive(fromRoomUser, type);
      }

      setUserLiveStatus(roomUser, 0);

      roomView.onGetPushDownLive(type);
    } else {

      // Only the owner sees the toast and view update for another member leaving, using reason 1.
      if (roomUser.isOwnerOf(roomInfo)) {
        com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "用户" + fromRoomUser.userInfo.nickName +
            "已下麦", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ALERT);
        msg.show();

        roomView.onGuestUserOffLive(fromRoomUser, 1);
      }

      // 找到本地用户，下麦
      com.ralrotia.eggplant.model.RoomMember local = userList.get(fromRoomUser.uid);
      // The local copy is reset, so an unknown uid changes nothing.
      if (local != null) {
        setUserLiveStatus(local, 0);
      }
    }
  }

  public void confirmKickDown(final com.ralrotia.eggplant.model.RoomMember user, final int role) {
    switch (role) {
      // Roles 2 and 5 leave the user's own seat after confirmation; role 5 later becomes push type
      // 2 in doPushDownLive.
      case 2:
      case 5:
        // 嘉宾下麦
        ConfirmDialog dialog = new ConfirmDialog(activity, "你确定要下麦吗？");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doPushDownLive(user, role);
          }

          @Override
          public void onCancel() {
          }
        });
        break;
      // Reuses the dialog variable declared in the case above, since one switch block shares its
      // scope.
      case 1:
        // 踢嘉宾下麦
        dialog = new ConfirmDialog(activity, "你确定要踢嘉宾下麦吗？");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
          @Override
          public void onConfirm() {
            doPushDownLive(user, role);
          }

          @Override
          public void onCancel() {
          }
        });
        break;

      // Role 3 is the owner removing the left-seat guest and needs a remaining daily chance.
      case 3:
        // 踢男嘉宾下麦（红娘操作）
        if (roomUser.canUseChance(roomInfo)) {
          // Gender 0 members take the left seat in setUserLiveStatus, so an empty left seat means
          // nobody to remove.
          if (!roomInfo.hasLeft()) {
            new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "当前没有男嘉宾").show();
          } else {
            SharedPreferences prefs = AppContext.getContext().getSharedPreferences("ROOM_STORE_KEY", 0);
            // With "MM_KICK_TIP" false the removal runs without a prompt.
            boolean needPrompt = prefs.getBoolean("MM_KICK_TIP", true);

            if (needPrompt) {
              String content = "和男嘉宾聊不下去了！踢他下麦！\n每天有三次机会";
              // The count shows the attempt number: 3 chances left show "第1次", 1 left shows "第3次".
              ConfirmWithCheckDialog dlg = new ConfirmWithCheckDialog(activity, content,
                  "不用再提醒我了（今天第" + (4 - roomUser.getChances()) + "次/3次）", "再聊聊看", "踢他下麦");
              dlg.show(new ConfirmWithCheckDialog.ConfirmWithCheckCallback() {
                @Override
                public void onConfirm(boolean isChecked) {
                  SharedPreferences.Editor editor = prefs.edit();
                  // Ticking the box stores false, ending the prompt.
                  editor.putBoolean("MM_KICK_TIP", !isChecked);
                  editor.commit();

                  doPushDownLive(user, role);
                }

                @Override
                public void onCancel() {
                }
              });
            } else {
              doPushDownLive(user, role);
            }
          }
        } else {
          new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "次数已用完", com.ralrotia.eggplant.room.dialog.ToastMessage.ToastType.ALERT).show();
        }
        break;
      // Other roles go straight to the request with no confirmation.
      default:
        doPushDownLive(user, role);
        break;
    }
  }

  /**
   * Sends the seat-removal request. On success or failure the member's local seat is reset and the
   * view told; the toast text depends on type.
   */
  public void doPushDownLive(final RoomMember user, int type) {
    if (user == null) {
      return;
    }

    Logger.d(TAG, "doPushDownLive " + user.uid);

    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put("toRoomUser", user);
    paramMap.put("pushType", type);

    // Types 1 and 3 (removal by another) are reported before the request is sent.
    if (type == 1 || type == 3) {
      uiController.reportPutOffLive(roomUser, user);
    } else if (type == 5) {
      // Type 5 goes to the server as pushType 2, but type keeps 5. The success branch therefore
      // shows the "未扣除任何费用" toast rather than the paid-exit price toast.
      paramMap.put("pushType", 2);
    }

    // type stays as passed, so the callbacks below still see 5 even though the server got 2.
    pushApi.execute(roomInfo, paramMap, new com.ralrotia.eggplant.room.command.ResultCallback() {
      @Override
      public void onSuccess(Object returnMap) {
        // Type 2: a gender 0 current user sees the charge, others see a plain message.
        if (type == 2) {

          if (roomUser.userInfo.gender == 0) { // 男嘉宾
            // Shows the stored price, or 20 when it is 0 or less.
            String tipStr = String.format("下麦成功，本次上麦花费%d金币", livePrice > 0 ? livePrice : 20);
            com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, tipStr);
            msg.show();
          } else { // 女嘉宾
            com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已下麦");
            msg.show();
          }

        } else if (type == 5) {
          com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已下麦，本次上麦未扣除任何费用");
          msg.show();
        } else {
          // A daily removal chance is consumed only when a type 3 request succeeds.
          if (type == 3) {
            roomUser.consumeChance(roomInfo);
          }

          com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "操作成功");
          msg.show();
        }
        // The view hears of the seat loss before the member's role is reset to 0.
        roomView.onGuestUserOffLive(user, type);
        setUserLiveStatus(user, 0);
        roomView.onPushDownLive(type);
      }

      @Override
      public void onError(ResultInfo resultInfo) {
        // Type 2 still reports "已下麦", and the local state below is reset even though the request
        // failed.
        if (type == 2) {
          com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "已下麦，服务器异常");
          msg.show();
        } else {
          com.ralrotia.eggplant.room.dialog.ToastMessage msg = new com.ralrotia.eggplant.room.dialog.ToastMessage(activity, "操作失败");
          msg.show();
        }
        setUserLiveStatus(user, 0);
        roomView.onPushDownLive(type);
      }
    });
  }

  /**
   * Only forwards the state to the tracker.
   */
  public void setMicEnabled(boolean enable) {
    uiController.startLive(enable);
  }

  /**
   * Only ends the tracker's live session; it is also called from setUserLiveStatus.
   */
  public void stopLive() {
    uiController.endLive();
  }

  // ----------------------------------------------------------------
  // 用户关注
  // ----------------------------------------------------------------
  public interface FollowCallback {
    void onFollowResult(boolean bSuccess, String info);
  }

  /**
   * Follows user, then posts a room comment whose wording depends on the target's role; the report
   * is sent immediately.
   */
  public void followUser(final RoomMember user, final FollowCallback cb) {
    RelationManager.getInstance().follow(user.uid, new FollowApi.FollowCallback() {
      @Override
      public void onSuccess() {
        if (cb != null) {
          cb.onFollowResult(true, "");
        }

        // Role 1 is named as the matchmaker, ROLE_RIGHT as the female guest, and ROLE_LEFT as the
        // male guest; other roles get no comment.
        if (user.role == 1) {
          sendComment(new MemberEvent(1, roomUser, roomUser.userInfo.nickName + "关注了红娘" + user.userInfo.nickName));
        } else if (user.role == ROLE_RIGHT) {
          sendComment(new MemberEvent(1, roomUser, roomUser.userInfo.nickName + "关注了女嘉宾" + user.userInfo.nickName));
        } else if (user.role == ROLE_LEFT) {
          sendComment(new MemberEvent(1, roomUser, roomUser.userInfo.nickName + "关注了男嘉宾" + user.userInfo.nickName));
        }
      }

      @Override
      public void onFailure(int code, String info) {
        if (cb != null) {
          cb.onFollowResult(false, info);
        }
      }
    });

    // 点击关注，数据上报
    uiController.reportFollow(roomUser, user);
  }

  // ----------------------------------------------------------------
  // 分享
  // ----------------------------------------------------------------
  public void shareRoom() {
    // Sharing needs roomInfo and its owner; without them nothing happens.
    if (roomInfo != null && roomInfo.owner != null) {

      ShareInfo shareInfo = new ShareInfo();
      shareInfo.roomId = roomInfo.roomId;
      shareInfo.coverUrl = roomInfo.owner.userInfo.iconUrl;
      shareInfo.nickName = roomInfo.owner.userInfo.nickName;

      shareInfo.title = AppContext.getContext().getResources().getString(R.string.share_title);

      String shareContent = AppContext.getContext().getString(R.string.share_channel_content);
      shareInfo.content = String.format(shareContent, shareInfo.nickName);

      // The right-seat guest takes the first avatar slot; the left-seat guest takes it only when
      // the right seat is empty, else takes the second.
      UserInfo left = null;
      UserInfo right = null;
      if (roomInfo.hasRight()) {
        right = roomInfo.right.userInfo;
      }

      if (roomInfo.hasLeft()) {
        if (right == null) {
          right = roomInfo.left.userInfo;
        } else {
          left = roomInfo.left.userInfo;
        }
      }

      // Empty slots are filled from userList. Example: no seats and members [A, B, C] give right =
      // B and left = C, because index 0 is skipped.
      if (left == null || right == null) {
        List<com.ralrotia.eggplant.model.RoomMember> rooms = userList.getAll();
        for (int i = 1; i < rooms.size(); i++) {
          // This local hides the roomUser field only inside the loop; the share listener below
          // still uses the field.
          com.ralrotia.eggplant.model.RoomMember roomUser = rooms.get(i);
          if (right == null) {
            right = roomUser.userInfo;
          } else if (right.userId != roomUser.uid) {
            left = roomUser.userInfo;
            break;
          }
        }
      }

      shareInfo.firstAvatarUrl = right != null ? right.iconUrl : null;
      shareInfo.secondAvatarUrl = left != null ? left.iconUrl : null;

      new ShareDialogBuilder().setShareInfo(shareInfo)
          .setResultListener(new ShareResultListener() {
            @Override
            public void onShareResult(ShareResultListener.ShareResultInfo info) {
              // Status 0 is treated as success; only then is the share comment sent and reported.
              if (info.status == 0) {
                // 分享成功后发送评论
                sendComment(new MemberEvent(1, roomUser, roomUser.userInfo.nickName +
                    "分享了直播间"));

                roomView.onShare();

                uiController.reportShare(info.type, info.userId);
              }
            }
          })
          .createChannelDialog(activity)
          .show();
    }
  }

}
