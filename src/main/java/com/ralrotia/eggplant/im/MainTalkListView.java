package com.ralrotia.eggplant.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.im.custome.CustomeMessageBase;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.mineTab.FriendEmptyView;
import com.ralrotia.eggplant.mineTab.MyFriendsActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageDraft;
import com.tencent.qcloud.tim.uikit.utils.NetWorkUtils;
import com.tencent.qcloud.tim.uikit.utils.PopWindowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation list tab. The loading flag lets only one guarded fetch run at a time. Every path
 * that ends a fetch must reset it, or later onShow and refreshData calls are ignored.
 */
public class MainTalkListView extends LinearLayout {

    private static final String TAG = "MainTalkListView";
    private NavigationBar navigationBar;
    private ListView listView = null;
    private TalkListAdapter adapter = null;
    private FriendEmptyView emptyView;
    private boolean loading = false;
    private boolean visible = false;
    private PopupWindow popupWindow;

    //消息更新的时候刷新
    private MessageUpdateNotifier.MessageUpdateListener refreshCallback = null;

    public MainTalkListView(Context context) {
        super(context);
        initView(context);
    }

    public MainTalkListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Joins a summary of all elements in order. Images and faces become placeholders, and custom
     * elements use their summary or "[自定义]". Other types add nothing, and a null list gives "".
     * E.g. text "hi" followed by an image gives "hi[图片]".
     */
    private String buildSummary(List<TIMElem> elements) {
        if (elements == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            TIMElem elem = elements.get(i);
            TIMElemType type = elem.getType();

            if (type == TIMElemType.Image) {
                sb.append("[图片]");
            } else if (type == TIMElemType.Face) {
                sb.append("[表情]");
            } else if (type == TIMElemType.Text) {
                sb.append(((TIMTextElem) elem).getText());
            } else if (type == TIMElemType.Custom) {
                TIMCustomElem timCustomElem = (TIMCustomElem) elem;
                String summary = customElemSummary(timCustomElem);
                if (TextUtils.isEmpty(summary)) {
                    summary = "[自定义]";
                }
                sb.append(summary);
            }
        }
        return sb.toString();
    }

    private String customElemSummary(TIMCustomElem customElem) {
        byte[] data = customElem.getData();
        if (data == null) {
            return "";
        }

        // The payload is tried as JSON first. It is deserialized as a ShareInfo only when
        // parseJson returns null. Failures are logged and give "", so the caller falls back to
        // "[自定义]".
        String raw = new String(data);
        JSONObject jobj = CustomeMessageBase.parseJson(raw);
        if (jobj == null) {
            try {
                ShareMessageSender.ShareInfo info = ShareMessageSender.ShareInfo.deserialize(data);
                if (info != null) {
                    return info.message;
                }
            } catch (Exception ex) {
                Logger.e(TAG, ex.toString());
            }
            return "";
        }

        try {
            // JSON without a "message" field also gives "".
            String summary = jobj.getString("message");
            return summary;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Starts a fetch unless one is already running.
     */
    public void onShow() {
        visible = true;
        if (loading) {
            return;
        }
        loading = true;

        getConverstationData();
    }

    public void onHide() {
        visible = false;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_im_talk_list_view, this);
        listView = findViewById(R.id.im_chat_talk_list);
        initNavigationBar();
        initListView();

        // The first fetch starts as soon as the view is built.
        onShow();
    }

    private void initNavigationBar() {
        final UIButton imageButton = new UIButton(getContext());
        imageButton.setContentMode(2);
        imageButton.setBackgroundResource(R.drawable.im_list_group);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = AppContext.getTopActivity();
                Intent intent = new Intent(activity, MyFriendsActivity.class);
                intent.putExtra("tabIndex", 0);
                activity.startActivity(intent);
            }
        });

        navigationBar = findViewById(R.id.im_chat_main_list_bar);
        // A 24 dp square, e.g. 72 px at density 3.0.
        int width = DensityUtils.dp2px(getContext(), 24);
        LayoutParams params = new LayoutParams(width, width);
        navigationBar.setRightView(imageButton, params);
    }

    private void initListView() {
        emptyView = findViewById(R.id.main_talk_list_empty);
        FriendEmptyView.EmptyViewAttr attr = new FriendEmptyView.EmptyViewAttr();
        attr.iconRes = R.drawable.talk_empty_icon;
        attr.title = getResources().getString(R.string.main_talk_empty_title);
        attr.desc = getResources().getString(R.string.main_talk_empty_desc);
        attr.buttonText = getResources().getString(R.string.main_talk_empty_button);
        emptyView.setEmpytAttr(attr);

        // The status starts as LOADING. It changes only on fetch outcomes or when the last item is
        // deleted. A successful load fills the adapter, and the ListView then hides emptyView.
        emptyView.setStatus(FriendEmptyView.LoadState.LOADING);
        emptyView.setButtonCallBack(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens the live tab when the list is empty and retries when
                // offline. Other states ignore the click.
                if (emptyView.getStatus() == FriendEmptyView.LoadState.EMPTY) {
                    openLiveTab();
                } else if (emptyView.getStatus() == FriendEmptyView.LoadState.NETWORK_ERROR) {
                    onShow();
                }
            }
        });
        // The ListView shows emptyView whenever the adapter has no items.
        listView.setEmptyView(emptyView);

        adapter = new TalkListAdapter(getContext());
        listView.setAdapter(adapter);
        initItemClick();
        initItemLongClick();
    }

    public void refreshData() {
        loadConversationsOnce();
    }

    private void openLiveTab() {
        MainActivity.switchToTabView(MainActivity.Tab.LIVE);
    }

    /**
     * Uses the same guard as onShow, but leaves visible unchanged.
     */
    private void loadConversationsOnce() {
        if (loading) {
            return;
        }
        loading = true;
        getConverstationData();
    }

    private void getConverstationData() {
        // Offline ends the fetch here, clears loading and reports error code "9002".
        if (!NetWorkUtils.IsNetWorkEnable(getContext())) {
            loading = false;
            emptyView.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);

            HashMap<String, String> params = new HashMap<>();
            params.put("error_code", "9002");
            ReportSender.send("chatroom_loaded_fail", params);
            return;
        }

        List<TIMConversation> conversationList = TIMManager.getInstance().getConversationList();
        // The size is only a capacity hint. Conversations without a last message or with a
        // non-numeric peer are skipped.
        final List<TalkListData> items = new ArrayList<TalkListData>(conversationList.size());
        String draftPrefix = "";

        for (TIMConversation conversation : conversationList) {

            TIMMessage message = conversation.getLastMsg();
            if (message == null) {
                continue;
            }

            TalkListData item = new TalkListData();
            try {
                // Peers must parse as numeric user ids; any other peer is skipped.
                item.userId = Long.valueOf(conversation.getPeer());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                continue;
            }
            item.conversationType = conversation.getType();
            item.itemType = TalkListData.ItemType.ITEM_NORMAL;
            // seq holds the unread count, which TalkListItem shows as the badge.
            item.seq = conversation.getUnreadMessageNum();
            // timestamp() is in seconds and is stored in milliseconds, e.g. 1,700,000,000 becomes
            // 1,700,000,000,000.
            item.timestamp = message.timestamp() * 1000;

            List<TIMElem> timElems = null;
            TIMMessageDraft draft = conversation.getDraft();
            // A draft replaces the last message in both the summary and the time, and its summary
            // gets the "[草稿] " prefix.
            if (draft != null) {
                item.timestamp = draft.getTimestamp();
                timElems = draft.getElems();
                draftPrefix = "[草稿] ";
            } else {
                timElems = new ArrayList<TIMElem>(message.getElementCount());
                for (int i = 0; i < message.getElementCount(); i++) {
                    timElems.add(message.getElement(i));
                }
            }
            item.draft = draftPrefix + buildSummary(timElems);
            items.add(item);
            // Reset so the prefix does not carry over to the next conversation.
            draftPrefix = "";
        }

        // No usable conversations: report a count of 0 and show EMPTY. The adapter keeps whatever
        // items it already had.
        if (items.size() == 0) {
            emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
            loading = false;

            HashMap<String, String> params = new HashMap<>();
            params.put("chat_thread_cnt", "0");
            ReportSender.send("chatroom_loaded", params);
            return;
        }

        // 上报会话列表读取成功
        HashMap<String, String> params = new HashMap<>();
        params.put("chat_thread_cnt", "" + items.size());
        ReportSender.send("chatroom_loaded", params);

        List<Long> userIds = new ArrayList<>();
        for (TalkListData item : items) {
            userIds.add(item.userId);
        }

        // 加载用户数据后刷新
        UserInfoCache.getInstance().loadUsers(userIds, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> users) {
                loading = false;
                // An empty user result keeps an already filled list instead of showing EMPTY. The
                // freshly built items are then dropped.
                if (users == null || users.size() == 0) {
                    if (adapter.getCount() > 0) {
                        return;
                    }

                    emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
                    return;
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoadError(int errCode, String errMsg) {
                loading = false;
                emptyView.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);

                HashMap<String, String> params = new HashMap<>();
                params.put("error_code", ("" + errCode));
                ReportSender.send("chatroom_loaded_fail", params);
            }
        });
    }

    private void initItemClick() {
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on rows that are not TalkListItem are ignored.
        if (!(view instanceof TalkListItem)) {
            return;
        }

        TalkListItem listItem = (TalkListItem) view;
        // The badge is cleared locally before the chat opens, even if no chat then opens.
        listItem.clearUnread();
        TalkListData listData = listItem.getItemData();
        // userId 0 opens nothing.
        if (listData == null || listData.userId == 0) {
            return;
        }

        String chatUserId = ("" + listData.userId);
        DMChatInfo chatInfo = new DMChatInfo();
        chatInfo.setType(TIMConversationType.C2C);
        chatInfo.setChatName(listData.getName());
        chatInfo.setId(chatUserId);
        UserInfo cur = UserManager.getInstance().userInfo;
        chatInfo.selfFaceUrl = cur.iconUrl;
        chatInfo.targetFaceUrl = listData.getSignature();
        chatInfo.selfId = cur.userId;
        chatInfo.targetId = listData.userId;
        chatInfo.selfName = cur.nickName;
        chatInfo.targetName = listData.getName();

        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra("chatInfo", chatInfo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        // Opening a chat arms a one-shot listener, so the list is rebuilt after the next message
        // update.
        registerRefreshListener();

        HashMap<String, String> params = new HashMap<>();
        params.put("receiver_id", chatUserId);
        ReportSender.send("chatroom_thread_click", params);
    }

    private static boolean noLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    private void initItemLongClick() {
        listView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> noLongClick(parent, view, position, id));

        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true for every row, so the long press is always consumed.
        TalkListData listData = (TalkListData) adapter.getItem(position);
        if (listData == null || listData.itemType != TalkListData.ItemType.ITEM_NORMAL) {
            return true;
        }

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.custome_menu, null);
        View deleteBtn = contentView.findViewById(R.id.delete_talk);
        deleteBtn.setOnClickListener((v) -> deleteItem(listData, v));
        // The menu is anchored at the row's position, 90 dp lower.
        popupWindow = PopWindowUtil.popupWindow(contentView, listView, (int) view.getX(), (int) view.getY() + DensityUtils.dp2px(getContext(), 90));
        return true;
    }

    private void deleteItem(TalkListData listData, View v) {
        // The item is removed from the adapter's own list. The SDK then deletes the conversation
        // and its local messages.
        List<TalkListData> list = adapter.getItems();
        list.remove(listData);
        adapter.notifyDataSetChanged();
        if (adapter.getItems().size() == 0) {
            emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
        }
        TIMManager.getInstance().deleteConversationAndLocalMsgs(listData.conversationType, ("" + listData.userId));
        popupWindow.dismiss();
    }

    /**
     * At most one listener is registered. It removes itself after the first reload, so each opened
     * chat triggers one refresh.
     */
    private void registerRefreshListener() {
        if (refreshCallback == null) {
            refreshCallback = () -> onConversationChanged();
            MessageUpdateNotifier.getInstance().addListener(refreshCallback);
        }
    }

    private void onConversationChanged() {
        postDelayed(() -> reloadConversations(), 10);
    }

    private void reloadConversations() {
        // Calls getConverstationData directly, so the loading guard is neither checked nor set
        // here.
        getConverstationData();
        MessageUpdateNotifier.getInstance().removeListener(refreshCallback);
        refreshCallback = null;
    }
}
