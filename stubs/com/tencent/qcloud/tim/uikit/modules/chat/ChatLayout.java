// Stand-in for the Tencent IM UI kit (TUIKit, com.tencent.qcloud.tim.uikit), which no registry serves:
// the chat view: title bar, notice, message list and input. setChatInfo opens the chat and loads
// its messages; exitChat keeps unsent text as the conversation's draft and closes it.
package com.tencent.qcloud.tim.uikit.modules.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatManagerKit;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatProvider;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.message.MessageListAdapter;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

public class ChatLayout extends LinearLayout {
    protected MessageListAdapter mAdapter;
    private final ChatManagerKit chatManager = new ChatManagerKit();
    private final TitleBarLayout titleBar;
    private final TextView noticeLayout;
    private final MessageLayout messageLayout;
    private final InputLayout inputLayout;
    private ChatInfo mChatInfo;

    public ChatLayout(Context context) {
        this(context, null);
    }

    public ChatLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The child views are built in code here, while the real kit inflates them from a layout
     * resource.
     */
    public ChatLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        titleBar = new TitleBarLayout(context);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        noticeLayout = new TextView(context);
        noticeLayout.setVisibility(View.GONE);
        addView(noticeLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageLayout = new MessageLayout(context);
        addView(messageLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        inputLayout = new InputLayout(context);
        addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Gives the list its adapter (unless one is set) and the input its sender. */
    public void initDefault() {
        if (messageLayout.getAdapter() == null) {
            mAdapter = new MessageListAdapter();
            messageLayout.setAdapter(mAdapter);
        }
        inputLayout.setMessageHandler(msg -> sendMessage(msg, false));
    }

    public void setChatInfo(ChatInfo chatInfo) {
        mChatInfo = chatInfo;
        titleBar.setTitle(chatInfo.getChatName());
        chatManager.setCurrentChatInfo(chatInfo);
        TIMMessageDraft draft = TIMManager.getInstance().getConversation(chatInfo.getType(), chatInfo.getId()).getDraft();
        if (draft != null && !draft.getElems().isEmpty() && draft.getElems().get(0) instanceof TIMTextElem) {
            inputLayout.getInputText().setText(((TIMTextElem) draft.getElems().get(0)).getText());
        }
        loadChatMessages(null);
    }

    public TitleBarLayout getTitleBar() {
        return titleBar;
    }

    public View getNoticeLayout() {
        return noticeLayout;
    }

    public MessageLayout getMessageLayout() {
        return messageLayout;
    }

    public InputLayout getInputLayout() {
        return inputLayout;
    }

    public ChatManagerKit getChatManager() {
        return chatManager;
    }

    /** Loads the messages before messageInfo, or the latest ones when it is null. */
    public void loadChatMessages(MessageInfo messageInfo) {
        chatManager.loadChatMessages(messageInfo, new IUIKitCallBack() {
            @Override
            public void onSuccess(Object data) {
                if (messageInfo == null && data != null) {
                    setDataProvider((ChatProvider) data);
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastLongMessage(errMsg);
            }
        });
    }

    public void setDataProvider(ChatProvider provider) {
        MessageListAdapter adapter = (MessageListAdapter) messageLayout.getAdapter();
        if (adapter != null) {
            adapter.setDataSource(provider);
        }
    }

    public void sendMessage(MessageInfo msg, boolean isResend) {
        chatManager.sendMessage(msg, isResend, new IUIKitCallBack() {
            @Override
            public void onSuccess(Object data) {
                scrollToEnd();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                ToastUtil.toastLongMessage(errMsg);
            }
        });
    }

    public void scrollToEnd() {
        messageLayout.scrollToEnd();
    }

    public void exitChat() {
        if (mChatInfo != null) {
            String text = inputLayout.getInputText().getText().toString();
            TIMMessageDraft draft = null;
            if (!TextUtils.isEmpty(text)) {
                draft = new TIMMessageDraft();
                TIMTextElem elem = new TIMTextElem();
                elem.setText(text);
                draft.addElem(elem);
                draft.setTimestamp(System.currentTimeMillis());
            }
            TIMManager.getInstance().getConversation(mChatInfo.getType(), mChatInfo.getId()).setDraft(draft);
        }
        chatManager.destroyChat();
        mChatInfo = null;
    }
}
