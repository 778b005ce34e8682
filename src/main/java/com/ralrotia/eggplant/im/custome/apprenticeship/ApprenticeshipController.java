/*
 * Runs the mentee side of a mentorship invite that arrives as a custom chat message, using the
 * message's custom int as the state. A value of 0 starts the invite flow, and any other value is
 * routed to a result dialog. The invite flow first loads the mentor's profile and shows a dialog
 * where the mentee types the mentor's ID. After a 500 ms pause it shows a confirmation dialog with
 * both users, then sends the recruit request. On success it shows a success dialog, posts a
 * congratulation text into the chat and sets the message's custom int to 100. The context and chat
 * layout are held weakly, and the dialog steps return early once the context is gone. Each user
 * step is reported with a mentor_id parameter.
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import android.content.Context;
import android.text.TextUtils;

import com.ralrotia.commonutils.ResourceUtil;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.im.DMChatLayout;
import com.ralrotia.eggplant.im.MasterRecruitRequest;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.loading.StandardDialog;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfoUtil;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收 徒、拜 师处理逻辑
 */
public class ApprenticeshipController {
    /**
     * Mentor whose profile the invite flow loads; the typed ID is checked against the userId of
     * that loaded profile.
     */
    private long mentorId = 0;

    // 用于内存安全考虑
    private WeakReference<Context> contextRef;
    /**
     * Stays null when no layout is passed to the constructor, and sendSuccessMessage then sends
     * nothing.
     */
    private WeakReference<DMChatLayout> chatLayoutRef;

    /**
     * Its custom int is the status that handleMessage reads and that showSuccessDialog overwrites
     * with 100.
     */
    private MessageInfo message;

    public ApprenticeshipController(long mentorId, MessageInfo message, Context context, DMChatLayout chatLayout) {
        this.mentorId = mentorId;
        this.message = message;
        contextRef = new WeakReference<>(context);
        if (chatLayout != null) {
            chatLayoutRef = new WeakReference<>(chatLayout);
        }
    }

    /**
     * Does nothing for a null message. Status 0 starts the invite; every other value, including
     * the 100 written after success, goes to handleResult, so a handled message never restarts the
     * invite.
     */
    public void handleMessage() {
        if (message == null) {
            return;
        }

        int status = message.getCustomInt();
        if (status == 0) {
            inviteMentor();
        } else {
            handleResult(status);
        }
    }

    /**
     * Also receives error codes from the recruit request, so one table serves stored statuses and
     * server errors: 100 shows the fail dialog, 3 or 5 show the not-again dialog, 1 or 2 show the
     * not-qualified dialog, and any other value such as 7 only shows a toast.
     */
    private void handleResult(int status) {
        if (status == 100) {
            showFailDialog();
        } else if (status == 3 || status == 5) {
            showNotAgainDialog();
        } else if (status == 1 || status == 2) {
            showNotQualifiedDialog();
        } else {
            // 其他错误码直接弹拜师失败
            ToastUtil.toastShortMessage("拜师失败，请重试");
        }
    }

    /**
     * A single-button notice: the cancel text is empty and the callback is null, so pressing the
     * button only dismisses the dialog.
     */
    private void showFailDialog() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
        dialogParams.dismissOnButton = true;
        dialogParams.contentView = null;
        dialogParams.icon = null;
        dialogParams.title = ResourceUtil.getString(R.string.ship_fail_message_title);
        dialogParams.message = ResourceUtil.getString(R.string.ship_fail_message_desc);
        dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_fine);
        dialogParams.cancelText = "";
        StandardDialog.show(contextRef.get(), dialogParams, null);
    }

    private void showNotAgainDialog() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
        dialogParams.dismissOnButton = true;
        dialogParams.contentView = null;
        dialogParams.icon = null;
        dialogParams.title = ResourceUtil.getString(R.string.ship_fail_message_title);
        dialogParams.message = ResourceUtil.getString(R.string.ship_fail_message_not_again);
        dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_fine);
        dialogParams.cancelText = "";
        StandardDialog.show(contextRef.get(), dialogParams, null);
    }

    /**
     * Unlike the other two notices, this one has an icon and no title, and its button uses the
     * "known" text.
     */
    private void showNotQualifiedDialog() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
        dialogParams.dismissOnButton = true;
        dialogParams.contentView = null;
        dialogParams.icon = ResourceUtil.getDrawable(R.drawable.ship_not_qualified);
        dialogParams.title = "";
        dialogParams.message = ResourceUtil.getString(R.string.ship_fail_message_not_qualified);
        dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_known);
        dialogParams.cancelText = "";
        StandardDialog.show(contextRef.get(), dialogParams, null);
    }

    /**
     * The local mentorId copies the field so that the report and the lookup use the same value.
     */
    private void inviteMentor() {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }
        if (message == null) {
            return;
        }
        long mentorId = this.mentorId;

        Map<String, String> paramsTemp = new HashMap<String, String>();
        paramsTemp.put("mentor_id", "" + mentorId);
        // The prompt is reported before the profile loads, so it is counted even when the load
        // later fails.
        ReportSender.send("mentee_invite_dialog_prompt", paramsTemp);

        List<Long> ids = new ArrayList<>();
        ids.add(mentorId);
        // Asks for exactly one user, so only the first entry of the result is used; an empty or
        // null list, a null entry or a load error all end in the same failure toast.
        UserInfoCache.getInstance().loadUsers(ids, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> userInfos) {
                if (userInfos != null && userInfos.size() > 0) {
                    UserInfo info = userInfos.get(0);
                    if (info == null) {
                        ToastUtil.toastShortMessage("拜师失败，请重试");
                        return;
                    }

                    // Re-read after the asynchronous load, because the context may have been
                    // collected while it ran.
                    Context context = contextRef.get();
                    if (context == null) {
                        return;
                    }

                    // The input view is fed the same data type as the success view: the mentor's
                    // icon, id and name.
                    ShipInputView inputView = new ShipInputView(context);
                    ShipSuccessView.ShipSuccessData data = new ShipSuccessView.ShipSuccessData();
                    data.iconUrl = info.iconUrl;
                    data.id = info.userId;
                    data.name = info.nickName;
                    inputView.setData(data);

                    StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
                    // The dialog must stay open on bad input, so it is closed explicitly by
                    // hideDialog on a valid confirm and on cancel.
                    dialogParams.dismissOnButton = false;
                    dialogParams.contentView = inputView;
                    dialogParams.icon = null;
                    dialogParams.title = "";
                    dialogParams.message = "";
                    dialogParams.loading = false;
                    dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_confirm);
                    dialogParams.cancelText = ResourceUtil.getString(R.string.dialog_cancel);
                    StandardDialog.show(context, dialogParams, new StandardDialog.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            // Empty input shows a toast and keeps the dialog open for another try.
                            if (TextUtils.isEmpty(inputView.getMasterId())) {
                                ToastUtil.toastShortMessage("请输入师傅的ID");
                                return;
                            }

                            // ID与邀请人id不相等
                            try {
                                // A mismatch, or input that is no number, shows the error tip and
                                // keeps the dialog open.
                                if (Long.valueOf(inputView.getMasterId()).longValue() != info.userId) {
                                    inputView.showIdError();
                                    return;
                                }
                            } catch (Exception e) {
                                inputView.showIdError();
                                return;
                            }

                            // For example, typing "12345" when the loaded userId is 12345 closes
                            // this dialog and shows the confirmation 500 ms later.
                            StandardDialog.hideDialog();
                            // 稍微延迟吊起确认框
                            ThreadUtils.postDelayed(() -> delayShowConfirm(info), 500);

                            Map<String, String> paramsTemp = new HashMap<String, String>();
                            paramsTemp.put("mentor_id", "" + info.userId);
                            ReportSender.send("mentee_invite_submit_click", paramsTemp);
                        }

                        // showConfirmDialog checks the context again, so nothing appears if the
                        // context was collected during the delay.
                        private void delayShowConfirm(UserInfo info) {
                            showConfirmDialog(info);
                        }

                        @Override
                        public void onCancel() {
                            StandardDialog.hideDialog();

                            Map<String, String> paramsTemp = new HashMap<String, String>();
                            paramsTemp.put("mentor_id", "" + info.userId);
                            ReportSender.send("mentee_invite_cancel_click", paramsTemp);
                        }
                    });
                } else {
                    ToastUtil.toastShortMessage("拜师失败，请重试");
                }
            }

            @Override
            public void onLoadError(int code, String msg) {
                ToastUtil.toastShortMessage("拜师失败，请重试");
            }
        });
    }

    private void showConfirmDialog(UserInfo info) {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        // Pairs the loaded mentor with the signed-in user from UserManager, who is shown as the
        // apprentice.
        ShipCheckView view = new ShipCheckView(contextRef.get());
        ShipCheckView.ShipCheckData data = new ShipCheckView.ShipCheckData();
        data.masterIconUrl = info.iconUrl;
        data.masterId = info.userId;
        data.masterName = info.nickName;
        data.apprenticeName = UserManager.getInstance().userInfo.nickName;
        data.apprenticeId = UserManager.getInstance().userId;
        data.apprenticeIconUrl = UserManager.getInstance().userInfo.iconUrl;
        view.setData(data);

        StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
        // Both buttons close this dialog. acceptInvite also calls hideDialog itself before it
        // sends the request.
        dialogParams.dismissOnButton = true;
        dialogParams.contentView = view;
        dialogParams.icon = null;
        dialogParams.title = "";
        dialogParams.message = "";
        dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_confirm);
        dialogParams.cancelText = ResourceUtil.getString(R.string.dialog_cancel);
        StandardDialog.show(contextRef.get(), dialogParams, new StandardDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                // The request is sent before the confirm click is reported; the report does not
                // wait for the result.
                acceptInvite(info);

                Map<String, String> paramsTemp = new HashMap<String, String>();
                paramsTemp.put("mentor_id", "" + info.userId);
                ReportSender.send("mentee_invite_confirm_submit_click", paramsTemp);
            }

            @Override
            public void onCancel() {
                StandardDialog.hideDialog();

                Map<String, String> paramsTemp = new HashMap<String, String>();
                paramsTemp.put("mentor_id", "" + info.userId);
                ReportSender.send("mentee_invite_confirm_cancel_click", paramsTemp);
            }
        });
    }

    /**
     * Sends the loaded mentor's id together with the current user's id. Success and failure both
     * send a report, with different event names.
     */
    private void acceptInvite(UserInfo info) {
        StandardDialog.hideDialog();

        MasterRecruitRequest.recruitApprentice(info.userId, UserManager.getInstance().userId, new MasterRecruitRequest.MasterRecruitCallback() {
            @Override
            public void onSuccess(long masterId, long appentId) {
                // The ids returned with the success must match those sent. If either one differs,
                // the result counts as a failure, with the same toast and fail report as an error.
                if ((masterId != info.userId) || (appentId != UserManager.getInstance().userId)) {
                    ToastUtil.toastShortMessage("拜师失败，请重试");
                    Map<String, String> paramsTemp = new HashMap<String, String>();
                    paramsTemp.put("mentor_id", "" + info.userId);
                    ReportSender.send("mentee_invite_accept_fail", paramsTemp);
                    return;
                }

                // The success dialog is shown before the chat message is sent. Both use the same
                // loaded profile.
                showSuccessDialog(info);
                sendSuccessMessage(info);

                Map<String, String> paramsTemp = new HashMap<String, String>();
                paramsTemp.put("mentor_id", "" + info.userId);
                ReportSender.send("mentee_invite_accept_success", paramsTemp);
            }

            @Override
            public void onError(int code, String msg) {
                // The server's error code picks the dialog, using the table in handleResult.
                handleResult(code);

                Map<String, String> paramsTemp = new HashMap<String, String>();
                paramsTemp.put("mentor_id", "" + info.userId);
                ReportSender.send("mentee_invite_accept_fail", paramsTemp);
            }
        });
    }

    /**
     * Only the null check uses the built MessageInfo; the plain text goes to the chat layout with
     * the mentor's id. For example, a mentor named "Ann" with id 42 gets a congratulation that
     * reads "Ann(ID:42)".
     */
    public void sendSuccessMessage(UserInfo info) {
        // 发送拜师成功消息
        if (chatLayoutRef != null && chatLayoutRef.get() != null) {
            String text = String.format("恭喜你拜师成功！你已经成为%s(ID:%d)的徒弟！", info.nickName, info.userId);
            MessageInfo messageInfo = MessageInfoUtil.buildTextMessage(text);
            if (messageInfo != null) {
                chatLayoutRef.get().sendTextMessage(info.userId, text);
            }
        }
    }

    /**
     * The context check comes before the null check on info, so either condition skips both the
     * dialog and the status update below.
     */
    private void showSuccessDialog(UserInfo info) {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }

        if (info == null) {
            return;
        }

        ShipSuccessView view = new ShipSuccessView(contextRef.get());
        ShipSuccessView.ShipSuccessData data = new ShipSuccessView.ShipSuccessData();
        data.iconUrl = info.iconUrl;
        data.id = info.userId;
        data.name = info.nickName;
        view.setData(data);

        StandardDialog.DialogParams dialogParams = new StandardDialog.DialogParams();
        dialogParams.dismissOnButton = true;
        dialogParams.contentView = view;
        dialogParams.icon = null;
        dialogParams.title = "";
        dialogParams.message = ResourceUtil.getString(R.string.ship_success_message);
        dialogParams.confirmText = ResourceUtil.getString(R.string.dialog_known);
        dialogParams.cancelText = "";
        StandardDialog.show(contextRef.get(), dialogParams, null);

        // Setting the status after the dialog is shown means that a later handleMessage on this
        // message takes the status-100 branch of handleResult.
        if (message != null) {
            message.setCustomInt(100); // 自定义100，表示拜师成功。
        }
    }
}
