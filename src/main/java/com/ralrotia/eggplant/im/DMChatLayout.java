/*
 * Chat layout on the IM UI kit's ChatLayout that installs ChatMessageAdapter, sends messages with
 * local recording and event reporting, and loads history with an offline fallback. The DMChatInfo
 * from setDMChatInfo is handed to the adapter in initDefault and adds the chat type to send
 * reports, so it should be set before initDefault. Sends go through getChatManager, and results
 * are reported as chat_message_send_success or chat_message_send_fail. History is loaded from the
 * server only when the network is up and an IM user is logged in; otherwise the local cache is
 * used.
 */
package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.ralrotia.eggplant.ThisApplication;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.im.custome.CustomMessageHelper;
import com.ralrotia.report.EventReporter;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.component.face.FaceManager;
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatProvider;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.utils.BackgroundTasks;
import com.tencent.qcloud.tim.uikit.utils.NetWorkUtils;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过 ChatMessageAdapter 进行内部逻辑拆分的聊天布局
 */
public class DMChatLayout extends ChatLayout {

    private DMChatInfo chatInfo;


    public DMChatLayout(Context context) {
        super(context);
    }

    public DMChatLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DMChatLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initDefault() {
        // An adapter that is already set is kept, so repeated calls do not replace it.
        if (getMessageLayout().getAdapter() == null) {
            ChatMessageAdapter chatAdapter = new ChatMessageAdapter();
            // The adapter receives whatever chatInfo holds at this moment, so it gets null unless
            // setDMChatInfo ran first.
            chatAdapter.setChatInfo(chatInfo);
            chatAdapter.setChatLayout(this);
            mAdapter = chatAdapter;
            getMessageLayout().setAdapter(mAdapter);
        }
        super.initDefault();
    }

    public void setDMChatInfo(DMChatInfo chatInfo) {
        this.chatInfo = chatInfo;
    }

    public DMChatInfo getChatInfo() {
        return chatInfo;
    }

    /**
     * 传递Activity对象给Adapter
     */
    public void setActivity(Activity activity) {
        ((ChatMessageAdapter)mAdapter).setActivity(activity);
    }

    /**
     * 构造纯文本消息并加入与指定用户的会话
     */
    public void sendTextMessage(long targetId, String text) {
        TIMMessage timMessage = new TIMMessage();

        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        timMessage.addElement(elem);

        // The C2C conversation is keyed by the target id as a string; if none is returned, the
        // message is dropped without notice.
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, targetId + "");
        if (conversation == null) {
            return;
        }

        getChatManager().addMessage(conversation, timMessage);
    }

    /**
     * 发送消息
     */
    @Override
    public void sendMessage(MessageInfo info, boolean isResend) {
        // Records the outgoing message under the user's own nickname with its text, or the
        // placeholder label for non-text elements; this is skipped when no user info is held.
        if (UserManager.getInstance().userInfo != null) {
            CustomMessageHelper.recordOutgoingMessage(info.getTIMMessage(),
                    UserManager.getInstance().userInfo.nickName,
                    (info.getElement().getType() == TIMElemType.Text) ? ((TIMTextElem) info.getElement()).getText() : "自定义");
        }

        getChatManager().sendMessage(info, isResend, new IUIKitCallBack() {
            @Override
            public void onSuccess(Object data) {
                // The scroll is posted to the UI thread before the view is touched.
                BackgroundTasks.getInstance().runOnUiThread(() -> scrollToEnd());

                Map<String, String> params = new HashMap<>();
                // message_type is 1 when FaceManager finds a face in the extra text and 0
                // otherwise; chat_type is added only when chatInfo is set.
                if (FaceManager.hasFace(info.getExtra().toString())) {
                   params.put("message_type", "1");
                } else {
                    params.put("message_type", "0");
                }
                if (chatInfo != null) {
                    params.put("chat_type", chatInfo.getChatTypeName());
                }
                EventReporter.report("chat_message_send_success", params);
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                // These two codes are stored on the message through setCustomInt, and no toast is
                // shown.
                if (errCode == 80001 || errCode == 20006) {
                    info.setCustomInt(errCode);
                } else {
                    String showMsg = "消息发送失败";
                    try {
                        // errMsg is parsed as JSON for a Msg field; text that is not JSON, or a
                        // missing or empty Msg, keeps the generic failure text.
                        JSONObject jsonObject = new JSONObject(errMsg);
                        String msg = jsonObject.getString("Msg");
                        if (!TextUtils.isEmpty(msg)) {
                            showMsg = msg;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastUtil.toastLongMessage(showMsg);
                }

                Map<String, String> params = new HashMap<>();
                // Failure reports always use message_type 0, whatever was sent.
                params.put("message_type", "0");
                EventReporter.report("chat_message_send_fail", params);
            }
        });
    }

    public void sendNewMessage(MessageInfo messageInfo) {
        sendMessage(messageInfo, false);
    }

    /**
     * 支持离线加载
     */
    @Override
    public void loadChatMessages(MessageInfo messageInfo) {
        // With no network the local cache is used and the server is not tried.
        if (!NetWorkUtils.IsNetWorkEnable(ThisApplication.getInstance().getApplicationContext())) {
            // 离线情况下，直接拉取本地缓存
            loadLocalMessages(messageInfo);
            return;
        }

        // A remote load needs a non-empty IM login user; without one it also falls back to local
        // messages.
        if (!TextUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
            getChatManager().loadChatMessages(messageInfo, new IUIKitCallBack() {
                @Override
                public void onSuccess(Object data) {
                    // Only a first load (messageInfo null) replaces the data provider; loads with
                    // a message leave the provider unchanged.
                    if (messageInfo == null && data != null) {
                        setDataProvider((ChatProvider) data);
                    }
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    ToastUtil.toastLongMessage("拉取失败，请稍后重试");
                    // A failed first load sets the provider to null; later loads only show the
                    // toast.
                    if (messageInfo == null) {
                        setDataProvider(null);
                    }
                }
            });
        } else {
            loadLocalMessages(messageInfo);
        }
    }

    private void loadLocalMessages(MessageInfo messageInfo) {
        getChatManager().loadLocalChatMessages(messageInfo, new IUIKitCallBack() {
            @Override
            public void onSuccess(Object data) {
                if (messageInfo == null && data != null) {
                    setDataProvider((ChatProvider) data);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastLongMessage("拉取失败，请稍后重试");
                if (messageInfo == null) {
                    setDataProvider(null);
                }
            }
        });
    }
}
