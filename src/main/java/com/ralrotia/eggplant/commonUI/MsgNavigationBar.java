package com.ralrotia.eggplant.commonUI;

import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.ugc.UgcBadgeStore;
import com.ralrotia.report.EventReporter;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

/**
 * Message page header with a chat tab at index 0 and a post tab at index 1. The left link's label
 * and target depend on the selected tab. Badges are fed by event-bus counts and UgcBadgeStore.
 */
public class MsgNavigationBar extends FrameLayout {

    private TabLayout tabLayout;
    private View likeRedDot, postRedDot;
    private TextView chatRedNum;
    private TextView leftText;

    private TabCallback callBack;

    public MsgNavigationBar(Context context) {
        this(context, null);
    }

    public MsgNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_chat_navigation_bar, this);
        tabLayout = findViewById(R.id.tab_layout);
        likeRedDot = findViewById(R.id.v_like_red_dot);
        leftText = findViewById(R.id.msg_navigation_left_text_view);

        leftText.setOnClickListener(view -> { onLeftClick(view);});

        // The tabs create chatRedNum and postRedDot. The badge handlers skip while these are null,
        // so tabs must exist before events are observed.
        addTabs();
        observeEvents();
        CornerBackground.ofColor(R.color.read_dot_bg).applyTo(likeRedDot);
    }

    private void onLeftClick(View v) {
        openLeftPage();
    }

    private void observeEvents() {
        // The context must be a LifecycleOwner or the cast throws. Sticky observation also
        // delivers the last count posted before this view existed.
        LiveEventBus.get("msg_chat", Integer.class).observeSticky((LifecycleOwner) getContext(),
                num -> updateChatBadge(num));
        LiveEventBus.get("msg_all_post", Integer.class).observeSticky((LifecycleOwner) getContext(),
                num -> updatePostDot(num));
        LiveEventBus.get("msg_post_like", Integer.class).observeSticky((LifecycleOwner) getContext(),
                num -> updateLikeDot(num));
    }

    private void updateChatBadge(Integer integer) {
        // A null count is ignored. Zero or below hides the badge; a positive count is shown.
        if (chatRedNum != null && integer != null){
            if (integer > 0) setChatRedNum(integer);
            else chatRedNum.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePostDot(Integer integer) {
        if (postRedDot != null && integer != null)
            postRedDot.setVisibility(integer > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateLikeDot(Integer integer) {
        if (likeRedDot != null && integer != null){
            // The like dot changes only while the left link shows the label that setTabSelected
            // sets for the post tab. On the chat tab it stays hidden.
            if ("收到的赞".equals(leftText.getText())) {
                likeRedDot.setVisibility(integer > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void setCallBack(TabCallback callBack) {
        this.callBack = callBack;
    }

    private void addTabs() {
        addChatTab();
        addPostTab();

        // The listener is added after the tabs, so the automatic selection of the first tab fires
        // no callback. This is why the chat tab is styled as selected by hand.
        addTabListener();
    }

    private void addChatTab() {
        TabLayout.Tab tab = tabLayout.newTab();
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_msg_tab, null, false);
        TextView tvText = tabView.findViewById(R.id.tv_text);
        tvText.setText("聊天");
        styleTab(tvText, true);
        chatRedNum = tabView.findViewById(R.id.tv_chat_red_num);
        // Seeds the badge from the store before any event arrives.
        if (UgcBadgeStore.getInstance().getChatUnreadCount() > 0)
            setChatRedNum(UgcBadgeStore.getInstance().getChatUnreadCount());
        else chatRedNum.setVisibility(View.INVISIBLE);
        CornerBackground.ofColorRadii(R.color.read_dot_bg, new float[]{7}).applyTo(chatRedNum);
        tab.setCustomView(tabView);
        tabLayout.addTab(tab);
    }

    private void setChatRedNum(int num) {
        chatRedNum.setVisibility(View.VISIBLE);
        String tmp = String.valueOf(num);
        // Counts above 99 are capped, e.g. 150 → "99+", while 99 stays "99".
        if (num > 99) tmp = "99+";
        chatRedNum.setText(tmp);
    }

    private void addPostTab() {
        TabLayout.Tab tab = tabLayout.newTab();
        View tabView = LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_post_tab, null, false);
        TextView tvText = tabView.findViewById(R.id.tv_text);
        tvText.setText("动态");
        styleTab(tvText, false);
        postRedDot = tabView.findViewById(R.id.v_post_red_dot);
        postRedDot.setVisibility((UgcBadgeStore.getInstance().getPostUnreadCount()) > 0 ? VISIBLE : INVISIBLE);
        CornerBackground.ofColor(R.color.read_dot_bg).applyTo(postRedDot);
        tab.setCustomView(tabView);
        tabLayout.addTab(tab);
    }

    private void styleTab(TextView view, boolean selected) {
        if (selected) {
            view.setTextColor(getResources().getColor(R.color.black));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            view.setTextColor(getResources().getColor(R.color.cfg_common_tc3));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            view.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    /**
     * The label decides the target: the friends page at tabIndex 0, or otherwise the likes list
     * after zeroing a positive like count.
     */
    public void openLeftPage() {
        if ("我的好友".equals(leftText.getText())) {
            DMRouter.getInstance()
                    .build("my_friends")
                    .withValue("tabIndex", 0)
                    .jump();
        } else {
            if (UgcBadgeStore.getInstance().getLikeUnreadCount() > 0)
                UgcBadgeStore.getInstance().setLikeUnreadCount(0);
            DMRouter.getInstance().build("prise_list")
                    .jump();
            EventReporter.report("post_feed_message_click", null);
        }
    }

    public void setTabSelected(int index) {
        // getTabAt returns null outside 0 and 1. Any non-zero index is treated as the post tab.
        // Selecting a different tab runs the listener, which restyles the tabs and notifies the
        // callback.
        tabLayout.getTabAt(index).select();

        if (index == 0) {
            likeRedDot.setVisibility(INVISIBLE);
            leftText.setText("我的好友");
            EventReporter.report("chat_message_tab_click", null);
        } else {
            likeRedDot.setVisibility((UgcBadgeStore.getInstance().getLikeUnreadCount()) > 0 ? VISIBLE : INVISIBLE);
            leftText.setText("收到的赞");
            EventReporter.report("post_feed_tab_click", null);
        }
    }

    public void clearLikeRedDot() {
        UgcBadgeStore.getInstance().setLikeUnreadCount(0);
        likeRedDot.setVisibility((UgcBadgeStore.getInstance().getLikeUnreadCount()) > 0 ? VISIBLE : INVISIBLE);
    }

    private void highlightTab(int index) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View customView = tabLayout.getTabAt(i).getCustomView();
            // Stops at the first tab without a custom view; every tab added here has one.
            if (customView == null) return;
            TextView tvText = customView.findViewById(R.id.tv_text);
            styleTab(tvText, i == index);
        }
    }

    private void addTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Only a change of tab acts. Reselecting the current tab does nothing.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                highlightTab(tab.getPosition());
                if (callBack != null) {
                    callBack.onTabChanged(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public interface TabCallback {
        void onTabChanged(int index);
    }
}
