/*
 * Bottom-sheet gift picker for a room: a spinner picks the receiver, a ViewPager of GiftPageViews
 * with eight gifts per page picks the gift, and send or combo clicks pass through sendGift
 * (network, balance and confirmation checks) into deliverGift. deliverGift reports to the
 * GiftPanelCallback and deducts the price from the local balance. A three-value state field drives
 * the buttons: a small gift moves from normal to combo-wait, later combo clicks move to
 * combo-send, and a return to normal with a gift selected reports onComboFinished. show() resets
 * the state and refreshes the balance. hide() slides the panel out and clears receivers, gifts and
 * selection once its animation ends.
 */
package com.ralrotia.eggplant.room.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.eggplant.Pay.BalanceManager;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.room.dialog.ConfirmWithCheckDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.button.UIButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GiftPanel extends FrameLayout implements View.OnClickListener
{
    private static final String TAG = "GiftPanel";

    /**
     * Pixel height of 328dp, the distance that show, hide and animateHide slide mainLayout.
     */
    private int panelHeight;
    private ViewGroup mainLayout, extraLayout;
    private Spinner spinner;
    private GiftPageIndicatorView indicator;
    private TextView loadingView;
    private ViewPager viewPager;
    private TextView balanceView, rechargeView;
    private UIButton sendButton;
    private ComboButton comboButton;

    /**
     * Changed only through setState, which ignores a request for the value it already holds.
     */
    private int state; // 0:normal 1:combo_wait 2:combo_send
    /**
     * Set by hide() and cleared by show(); while it is true, deliverGift does not enter state 2.
     */
    private boolean closing = false;

    private List<RoomMember> receivers;
    private List<GiftItem> gifts;
    /**
     * Never negative. deliverGift lowers it on each send, and refreshBalance replaces it when
     * BalanceManager reports.
     */
    private long balance = 0;

    /**
     * Number of pages built by the last setGifts; GiftPagerAdapter returns it as its count.
     */
    private int pageCount;
    private List<GiftPageView> pageViews;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Highlight view of the selected gift item, kept VISIBLE while that gift is selected.
     */
    private View selectedView;
    private GiftItem selectedGift;
    /**
     * Read from the spinner on a send click and kept, so later combo sends go to the same
     * receiver.
     */
    private RoomMember selectedReceiver;

    public GiftPanel(@NonNull Context context)
    {
        this(context, null);
    }

    public GiftPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GiftPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_room_panel_gift, this);
        spinner = findViewById(R.id.room_gift_panel_spinner);
        try {
            // Reaches the Spinner's private popup field by reflection to cap the drop-down at
            // 100dp; if that fails, the exception is logged and the default popup stays.
            Field field = Spinner.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            ListPopupWindow window = (ListPopupWindow) field.get(spinner);
            window.setHeight(DensityUtils.dp2px(getContext(), 100.0F));
            spinner.setDropDownVerticalOffset(0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        indicator = findViewById(R.id.room_gif_panel_indicator);
        loadingView = findViewById(R.id.room_gif_panel_loading);
        viewPager = findViewById(R.id.room_gift_panel_view_pager);
        balanceView = findViewById(R.id.room_gift_panel_balance);
        rechargeView = findViewById(R.id.room_gift_panel_recharge);
        rechargeView.setOnClickListener(this);
        sendButton = findViewById(R.id.room_gift_panel_send);
        sendButton.setOnClickListener(this);
        mainLayout = findViewById(R.id.room_gift_panel_main_layout);
        extraLayout = findViewById(R.id.room_gift_panel_extra_layout);
        extraLayout.setOnClickListener(this);
        comboButton = findViewById(R.id.room_gift_panel_combo_btn);
        // onComboClick sends again with the button's click count while a combo is active; onEnd
        // closes the combo and hides the panel if it was in combo-send.
        comboButton.setListener(new ComboButton.ComboListener() {
            @Override
            public void onStart(int count) {
                // do nothing
            }

            @Override
            public void onComboClick(int count) {
                if (state == 0) {
                    // should not happen
                    return;
                }
                // send gift
                sendGift(count);
            }

            @Override
            public void onEnd(int count) {
                // hide() calls setState(0) itself, so the setState(0) that follows is then a
                // no-op.
                if (state == 2) {
                    hide();
                }
                // reset to normal state
                setState(0);
            }
        });

        panelHeight = DensityUtils.dp2px(getContext(), 328.0F);
    }

    /**
     * Going to 0 reports the GiftItem.copyOf result of the selected gift, carrying the combo
     * button's click count, as onComboFinished, and restores the send button. States 1 and 2 swap
     * in the combo button, and 2 also slides mainLayout away. Calling setState(0) while already
     * normal reports nothing.
     */
    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        // switching to "normal" state
        if (state == 0) {
            if (callback != null) {
                if (selectedGift != null && comboButton != null) {
                    final GiftItem item = GiftItem.copyOf(selectedGift);
                    item.comboCount = comboButton.getClickCount();
                    if (callback != null) {
                        callback.onComboFinished(selectedReceiver, item);
                    }
                }
            }
            updateButtons(false);
        } else if (state == 1) {
            updateButtons(true);
        } else if (state == 2) {
            updateButtons(true);
            animateHide();
        }
        this.state = state;

    }

    /**
     * Unlike hide(), this moves only mainLayout and leaves the panel itself visible with its state
     * kept; onPanelHidden fires at once, not when the slide ends.
     */
    private void animateHide() {
        if (mainLayout != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mainLayout, "translationY", 0f, panelHeight);
            animator.setDuration(150);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mainLayout != null) {
                        mainLayout.setVisibility(GONE);
                        // reset translationY
                        mainLayout.setTranslationY(0);
                    }
                }
            });
            animator.start();
        }
        if (callback != null) {
            callback.onPanelHidden();
        }
    }

    /**
     * Cross-fades the buttons over 150ms after cancelling fades still running on either one. In
     * combo mode the send button ends INVISIBLE and the combo button starts its loading animation;
     * otherwise the combo button is reset and made GONE.
     */
    private void updateButtons(boolean isCombo) {
        if(comboButton == null || sendButton == null){
            return;
        }
        sendButton.animate().cancel();
        comboButton.animate().cancel();
        if (isCombo) {
            sendButton.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sendButton.setVisibility(INVISIBLE);
                }
            }).start();
            comboButton.setVisibility(View.VISIBLE);
            comboButton.animate().alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    comboButton.startLoadingAnimation();
                }
            }).start();

        } else {
            sendButton.setVisibility(View.VISIBLE);
            // setListener(null) drops the listener from the earlier fade-out, which would
            // otherwise set the send button INVISIBLE at the end of this fade-in.
            sendButton.animate().alpha(1).setDuration(150).setListener(null).start();
            comboButton.animate().alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    comboButton.reset();
                    comboButton.setVisibility(GONE);
                }
            }).start();
        }
    }

    public void setBalance(long balance) {
        // Negative input is clamped, so -5 stores and shows 0.
        if (balance < 0) balance = 0;
        this.balance = balance;
        balanceView.setText("余额:" + balance);
    }

    /**
     * Shows 0 until BalanceManager reports, then shows its balance cast to long; on error the
     * display stays 0.
     */
    private void refreshBalance(){
        setBalance(0);
        BalanceManager.getInstance().refreshBalance(new BalanceManager.BalanceListener() {
            @Override
            public void onUpdated() {
                setBalance((long) BalanceManager.getInstance().getBalance());
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Runs when the hide animation ends and clears lists, receiver, gift selection flag, dots and
     * the spinner adapter, so the next setGifts starts empty.
     */
    private void resetState(){
        receivers = null;
        gifts = null;
        selectedReceiver = null;
        if(indicator != null)
            indicator.clearDots();
        if(spinner != null)
            spinner.setAdapter(null);
        if(selectedGift != null) {
            selectedGift.selected = false;
            selectedGift = null;
        }
    }

    /**
     * Builds the receiver spinner and the gift pages. If me is not in members, it is appended to
     * the passed list itself and preselected. A null gifts list shows the load-failure text
     * instead of pages.
     */
    public void setGifts(RoomMember me, List<RoomMember> members, GiftItem lastGift, List<GiftItem> gifts) {
        if(spinner == null || loadingView == null){
            return;
        }
        if (members == null) {
            members = new ArrayList<>();
        }
        int selectedUserIndex = -1;

        if(me != null) {
            // make sure myself exists
            selectedUserIndex = members.indexOf(me);
            if (selectedUserIndex < 0) {
                members.add(me);
                selectedUserIndex = members.size() - 1;
            }
        }
        if (spinner != null) {
            GiftUserAdapter adapter = new GiftUserAdapter(getContext(), members);
            spinner.setAdapter(adapter);
            if (selectedUserIndex >= 0) {
                spinner.setSelection(selectedUserIndex);
            }
        }

        if (gifts != null) {
            loadingView.setVisibility(GONE);

            pageViews = new ArrayList<>();
            // Rounds size/8 up: 17 gifts give 16/8+1 = 3 pages holding 8, 8 and 1; an empty list
            // gives -1/8+1 = 1, a single empty page.
            pageCount = (gifts.size() - 1) / 8 + 1;
            for (int i = 0; i < pageCount; i++) {
                final List<GiftItem> pageItems;
                // last page
                if (i == pageCount - 1) {
                    // Pages hold subList views of gifts, so they share item objects with the list.
                    pageItems = gifts.subList(8 * i, gifts.size());
                } else {
                    pageItems = gifts.subList(8 * i, 8 * (i + 1));
                }
                GiftPageView pageView = new GiftPageView(getContext(), new GiftPageView.ItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, GiftItem item) {
                        // Tapping the selected gift again deselects it. Picking another gift
                        // clears the old gift's flag and hides its highlight view. The setState(0)
                        // before the selection changes closes a waiting combo.
                        if (state == 2) {
                            // sending, do nothing
                            return;
                        }
                        if(itemView == null || item == null){
                            return;
                        }
                        setState(0);
                        if (selectedView != null && selectedView != itemView)  {
                            selectedView.setVisibility(GONE);
                        }
                        if(selectedGift != null && selectedGift != item){
                            selectedGift.selected = false;
                        }
                        item.selected = !item.selected;
                        if (item.selected) {
                            itemView.setVisibility(VISIBLE);
                            selectedView = itemView;
                            selectedGift = item;
                        } else {
                            itemView.setVisibility(GONE);
                            selectedView = null;
                            selectedGift = null;
                        }
                        setState(0);
                    }
                });
                pageView.setItems(pageItems);
                pageViews.add(pageView);
                // The first dot is marked selected to match page 0, which the pager shows when its
                // adapter is set.
                indicator.addDot(i == 0);
            }
            viewPager.setAdapter(new GiftPagerAdapter());
            // Removing the previous listener keeps repeated setGifts calls from stacking listeners
            // on the pager.
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            viewPager.addOnPageChangeListener(pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // do nothing
                }

                @Override
                public void onPageSelected(int i) {
                    indicator.selectDot(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // do nothing
                }
            });
        }else {
            loadingView.setVisibility(VISIBLE);
            loadingView.setText("礼物加载失败");
        }
    }


    @Override
    public void onClick(View v) {
        // All three buttons are ignored while no callback is set.
        if (callback == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.room_gift_panel_recharge: // recharge clicked
                callback.onRecharge();
                break;
            case R.id.room_gift_panel_send: // send clicked
                // The receiver is taken from the spinner at click time, so a spinner change
                // applies from the next send click.
                if(spinner.getSelectedItem() != null) {
                    selectedReceiver = (RoomMember) spinner.getSelectedItem();
                }else{
                    selectedReceiver = null;
                }
                if(selectedReceiver == null){
                    new ToastMessage(getContext(), "没有选择对象").show();
                    break;
                }
                if(selectedGift == null){
                    new ToastMessage(getContext(), "没有选择礼物").show();
                    break;
                }

                // This button sends only in the normal state; count 0 marks a first send, the only
                // kind that may show the confirmation dialog.
                if(state == 0) {//normal
                    sendGift(0);
                }
                break;
            case R.id.room_gift_panel_extra_layout: // extra layout clicked
                hide();
                break;
        }
    }

    /**
     * Checks before delivery: with no network the network dialog shows, with no gift or receiver
     * nothing happens, and a price above the balance reports onBalanceInsufficient. Example:
     * balance 50 and price 80 is refused; balance 80 and price 80 passes.
     */
    public void sendGift(int count){
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            NetworkAlert.showNetworkErrorDialog(getContext());
            return;
        }
        if (selectedGift == null || selectedReceiver == null) {
            return;
        }
        if (selectedGift.price > balance) {
            // In a combo, the refused click is taken off the button's count before setState(0)
            // reports it through onComboFinished.
            if(state != 0 && comboButton != null){
                comboButton.decrementClickCount();
            }
            setState(0);
            if (callback != null) {
                callback.onBalanceInsufficient();
            }
            return;
        }

        SharedPreferences SP = AppContext.getContext().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE);
        // Defaults to true, so the dialog appears until the user opts out.
        boolean shouldShowConfirmDialog = SP.getBoolean("SEND_GIFT_TIP", true);
        if (shouldShowConfirmDialog && count == 0){
            String msg = String.format("你确定要送%s%s吗？\n需要花费%d金币）", selectedReceiver.userInfo.nickName, selectedGift.name, selectedGift.price);
            ConfirmWithCheckDialog dialog = new ConfirmWithCheckDialog(getContext(), msg, "以后不用再提醒我了！", "算了", "确定");
            dialog.show(new ConfirmWithCheckDialog.ConfirmWithCheckCallback() {
                @Override
                public void onCancel() {
                    if(count > 0) {
                        setState(0);
                    }
                }

                @Override
                public void onConfirm(boolean isChecked) {
                    SharedPreferences.Editor edit = SP.edit();
                    // Ticking the box stores false, so later first sends skip the dialog; commit
                    // writes synchronously before the gift is delivered.
                    edit.putBoolean("SEND_GIFT_TIP", !isChecked);
                    edit.commit();
                    deliverGift(count);
                }
            });
        }else{
            deliverGift(count);
        }
    }

    /**
     * Reports the GiftItem.copyOf result of the selected gift with comboCount = count through
     * onGiftSent, then deducts its price locally, e.g. 100 − 30 leaves 70. A first send of a small
     * gift (resType 0, no anim effect) opens combo-wait; other gifts report onComboFinished at
     * once and hide.
     */
    public void deliverGift(int count){
        if (selectedGift == null) {
            return;
        }
        final GiftItem item = GiftItem.copyOf(selectedGift);
        item.comboCount = count;
        if (callback != null) {
            callback.onGiftSent(selectedReceiver, item);
        }

        setBalance(balance - item.price);
        if (state == 0) {
            // first click
            if (selectedGift.resType == 0 && !selectedGift.hasAnimEffect) {
                // small gift, enter COMBO_Wait_mode
                setState(1);
            } else {
                // big gift, hide panel immediately
                if (callback != null) {
                    callback.onComboFinished(selectedReceiver, item);
                }
                hide();
            }
        } else {
            // not first click
            if (!closing) {
                setState(2); // COMBO_SEND_MODE
            }
        }

    }

    /**
     * Clears closing, restores the normal buttons, zeroes then refreshes the balance, and slides
     * mainLayout up from panelHeight to 0 in 150ms.
     */
    public void show() {
        closing = false;
        setVisibility(VISIBLE);
        sendButton.setVisibility(VISIBLE);
        mainLayout.setVisibility(VISIBLE);
        setState(0);
        refreshBalance();
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainLayout, "translationY", panelHeight, 0);
        animator.setDuration(150);
        animator.start();
    }

    public void hide() {
        // Set before the slide starts, so a combo send that arrives during the 150ms slide-out
        // stays out of state 2.
        closing = true;
        setState(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainLayout, "translationY", 0, panelHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (GiftPanel.this != null) {
                    GiftPanel.this.setVisibility(GONE);
                }
                resetState();
            }
        });
        animator.setDuration(150);
        animator.start();
    }

    //-----------------------core logic above -------------------------------


    private class GiftPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are built once in setGifts and reused; the adapter only attaches and detaches
            // them, and each page view is also its key object.
            GiftPageView pageView = (GiftPageView) pageViews.get(position);
            container.removeView(pageView);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            GiftPageView view = (GiftPageView) pageViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

    }

    /**
     * Events the panel reports; each call is skipped while no callback is set.
     */
    public interface GiftPanelCallback {
        void onRecharge();
        void onGiftSent(RoomMember receiver, GiftItem item);
        void onBalanceInsufficient();
        void onComboFinished(RoomMember receiver, GiftItem item);
        void onPanelHidden();
    }

    private GiftPanelCallback callback;
    public void setCallback(GiftPanelCallback callback) {
        this.callback = callback;
    }
}
