/*
 * Builds the live room list screen: a swipe-to-refresh two-column grid whose first cell is a
 * full-width banner, plus an empty view shown when there are no rooms. refresh loads the
 * recommended feed through RoomFeedsLoader, replaces the shared items list that RoomListAdapter
 * reads, resets exposure tracking, and sends load reports. An ExposeDetector watching the
 * RecyclerView sends back list indices, and buildRoomParams turns them into room report fields. A
 * local broadcast for a missing room removes it from the list; the receiver is registered in the
 * constructor and on attach, and unregistered on detach.
 */
package com.ralrotia.eggplant.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.click.DebouncedClickListener;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.banner.BannerItem;
import com.ralrotia.eggplant.banner.BannerItemView;
import com.ralrotia.eggplant.banner.BannerLoader;
import com.ralrotia.eggplant.banner.BannerView;
import com.ralrotia.eggplant.debug.DebugSettings;
import com.ralrotia.eggplant.image.NetworkAlert;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.jump.UrlRouter;
import com.ralrotia.eggplant.mineTab.FriendEmptyView;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.RoomFeedsLoader;
import com.ralrotia.report.ReportSender;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.ui.layout.UILinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播间列表页
 */
public class RoomListView extends LinearLayout {
    public String  tag = "RoomListView";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RoomListAdapter adapter;
    private List<RoomItem> items;
    private ItemClickListener callback;
    private BannerView bannerView;
    /**
     * Milliseconds of the last refresh call; 0 until the first refresh, which the constructor
     * triggers.
     */
    private long lastRefreshTime;
    private ExposeDetector exposeDetector;

    //专用的空视图
    private FriendEmptyView emptyView;

    /**
     * getLongExtra's default of 0 stands for a missing extra, and the roomID > 0 check ignores it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long roomID = intent.getLongExtra("roomID", 0);
            if (roomID != null && roomID > 0) {
                removeRoom(roomID);
            }
        }
    };

    private HeaderSpanLayoutManager layoutManager;
    public RoomListView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.layout_live_room_list, this);

        refreshLayout = findViewById(R.id.layout_live_room_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { refresh(); }
        });

        recyclerView = findViewById(R.id.layout_live_room_recycler_view);
        recyclerView.setClipToPadding(false);
        // Bottom padding the height of cfg_live_bar_height, with clipToPadding off, so the last
        // row can scroll out from under that bar.
        recyclerView.setPadding(0, 0, 0, (int)getResources().getDimension(R.dimen.cfg_live_bar_height));
        // Two columns, matching setSpanCount(2) in initExposeDetector.
        layoutManager = new HeaderSpanLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        items = new ArrayList<>();
        // The adapter gets the same list instance that setRooms and removeRoom change.
        adapter = new RoomListAdapter(items, new RoomListAdapter.AdapterListener() {
            @Override
            public void onBannerBound(RoomListAdapter.RoomViewHolder holder) {
                bannerView = (BannerView) holder.findView(R.id.live_room_banner);
                // Marks adapter position 0 as a header for exposure math; this only takes effect
                // once exposeDetector exists, which is already true by the time any bind happens.
                setHasHeader();
                // The click callback and banner load are set up only while this BannerView has no
                // callback, so rebinding the same banner does not load banners again.
                if (bannerView.getCallback() == null){
                    bannerView.setCallback(new BannerView.OnBannerClickListener() {
                        @Override
                        public void onBannerClick(@NonNull BannerItem item) {
                            HashMap<String,String> attr = new HashMap<>();
                            attr.put("promotion_id", item.status);

                            ReportSender.send("promotion_banner_click", attr);

                            UrlRouter.route(item.linkUrl);
                        }
                    });
                    BannerLoader.getInstance().loadBanners(new BannerLoader.BannersCallback() {
                        @Override public void onLoaded(final List<BannerItem> banners) {
                            // The banner list is applied in a Runnable given to ThreadUtils.post,
                            // and skipped if bannerView has gone null.
                            ThreadUtils.post(new Runnable() {
                                @Override public void run() {
                                    if (bannerView == null) return;
                                    bannerView.setBanners(banners);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onItemBound(RoomListAdapter.RoomViewHolder holder, RoomItem item, final int position) {   //当房间 被 绑定时
                UserInfo owner   = item.ownerInfo;
                UserInfo partner = item.partnerInfo;

                // Rooms without an owner are skipped before any view in the holder is touched.
                if (owner == null) return;

                UILinearLayout tipLayout = (UILinearLayout) holder.findView(R.id.live_room_item_tip);
                TextView tipView = (TextView) holder.findView(R.id.live_room_item_tip_title);
                TextView mainTitleView = (TextView) holder.findView(R.id.live_room_item_title); //主标题
                TextView titleView = (TextView) holder.findView(R.id.live_room_item_title_small);   //副标题

                // With a partner, the tip, titles and nickname describe the partner; otherwise
                // they describe the owner.
                if (partner != null)  {
                    tipView.setText("正在相亲");
                    tipLayout.setBackgroundColor(Color.parseColor("#99ED2D6A"));
                    tipLayout.setGradient_backgroundColor(Color.parseColor("#99FF4A7F"));
                    mainTitleView.setText(RoomHelper.getInstance().describeUser(partner, " "));
                    titleView.setText(partner.nickName);
                }
                else {
                    tipView.setText("等待相亲");
                    tipLayout.setBackgroundColor(Color.parseColor("#33000000"));
                    mainTitleView.setText(item.roomName);
                    mainTitleView.setText(RoomHelper.getInstance().describeUser(owner, " "));
                    titleView.setText(owner.nickName);
                }

                //调试模式下展示房间Id
                {
                    TextView debugTitleView = (TextView) holder.findView(R.id.live_room_item_debug_title);
                    debugTitleView.setText("房间ID：" + item.roomId);
                    // The room id text is always set, but shown only when DebugSettings
                    // networkDebug is on.
                    if (DebugSettings.getInstance().networkDebug) {
                        debugTitleView.setVisibility(VISIBLE);
                    } else {
                        debugTitleView.setVisibility(GONE);
                    }
                }

                TextView usernameView = (TextView) holder.findView(R.id.live_room_item_username);
                usernameView.setText(owner.nickName);

                /* Update room thumb */
                ImageView thumbView = (ImageView) holder.findView(R.id.live_room_item_cover);
                SafeImageLoader.loadImage(getContext(), item.groupId, thumbView);

                /* User profile photo */
                ImageView centerImage = (ImageView) holder.findView(R.id.live_room_item_usericon);
                SafeImageLoader.loadImage(getContext(), owner.iconUrl, centerImage);

                // The listener is replaced on every bind, so the captured item and list index
                // always match the current binding; only onDebouncedClick forwards to the
                // callback.
                holder.getItemView().setOnClickListener(new DebouncedClickListener() {   //房间列表中某个房间被点击了
                    @Override
                    protected void onFastClick(View view) {
                    }

                    @Override
                    protected void onDebouncedClick(View view) {
                        if (callback != null) {
                            callback.onItemClick(view, item, position);
                        }
                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);

        //   初始化 emptyview
        initEmptyView();
        //   设置空白
        updateEmptyView();

        refresh();

        registerRoomGoneReceiver();

        // refresh has already been called at this point, so its callbacks check exposeDetector for
        // null.
        initExposeDetector();

        initScrollListener();
    }

    public void setHasHeader() {
        if (exposeDetector != null) {
            exposeDetector.hasHeader = true;
        }
    }

    public void registerRoomGoneReceiver() {
        // Unregistering first keeps one registration when this runs again from onAttachedToWindow.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("ROOM_NOT_EXIST"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerRoomGoneReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }

    private void removeRoom(long roomId) {
        for (RoomItem item : items) {
            if (item == null) continue;
            if (item.roomId == roomId) {
                // The loop breaks right after the removal, which keeps the for-each iterator from
                // failing on the changed list; only the first matching room is removed.
                items.remove(item);
                break;
            }
        }

        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * 获取直播间的数目
     */
    public int getRoomCount() {
        return items.size();
    }

    /**
     * 仅在List为空的时候才刷新
     */
    public void refreshIfEmpty() {
        if (getRoomCount() <= 0) {
            refresh();
        }
    }

    /**
     * 在超过一段时间未刷新后进行刷新
     */
    public void refreshIfStale() {
        // 120 * 1000 ms is two minutes since the last refresh call, whether that call succeeded or
        // not.
        if (System.currentTimeMillis() - lastRefreshTime > 120 * 1000) {
            refresh();
        }
    }

    /**
     * 刷新直播间列表
     */
    public void refresh() {
        long now = System.currentTimeMillis();
        // The first refresh has no previous time, so browse_duration is reported only from the
        // second refresh on, as milliseconds since the one before.
        if (lastRefreshTime != 0) {
            HashMap<String, String> params = new HashMap<>();
            long browseDuration = now - lastRefreshTime;
            params.put("browse_duration", "" + browseDuration);
            ReportSender.send("feed_p2r", params);
        }
        lastRefreshTime = now;

        refreshLayout.setRefreshing(true);
        RoomFeedsLoader.loadRecommendFeeds(new RoomFeedsLoader.ListCallback<RoomItem>() {
            @Override
            public void onSuccess(List<RoomItem> data) {
                setRooms(data);
                refreshLayout.setRefreshing(false);
                if (exposeDetector != null) {
                    // The list now holds new data, so exposure records are cleared before the
                    // delayed pass runs.
                    exposeDetector.resetAndDetect(true);
                }
                updateEmptyView();

                if (getRoomCount() <= 0) {
                    emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
                } else {
                    new ToastMessage(getContext(), "刷新成功", ToastMessage.ToastType.OK).show();
                }

                HashMap params = new HashMap<>();
                int roomCount = RoomListView.this.getRoomCount();
                params.put("feed_live_room_cnt", String.valueOf(roomCount));

                // Counts rooms from the loaded data that have a partnerInfo, using the same test
                // onItemBound uses to show a room as paired.
                int oppositeSexRoomCount = countOppositeSexRooms(data);
                params.put("feed_oppositesex_room_cnt", String.valueOf(oppositeSexRoomCount));

                ReportSender.send("feed_loaded", params);
            }

            @Override
            public void onError(RpcError e) {
                Context context = RoomListView.this.getContext();

                if (!NetworkUtils.isNetworkAvailable(context)) {
                    NetworkAlert.showNetworkErrorDialog(context);
                } else {
                    new ToastMessage(RoomListView.this.getContext(), "刷新失败：" + e, ToastMessage.ToastType.ERROR).show();
                }
                // A failed load empties the list, and exposure records are kept rather than
                // cleared.
                setRooms(null);
                if (exposeDetector != null) {
                    exposeDetector.resetAndDetect(false);
                }
                refreshLayout.setRefreshing(false);
                updateEmptyView();

                if (getRoomCount() <= 0) {
                    emptyView.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);
                } else {
                    new ToastMessage(RoomListView.this.getContext(), "刷新失败：" + e, ToastMessage.ToastType.ERROR).show();
                }

                HashMap params = new HashMap<>();
                params.put("error_code", "" + e.code);
                ReportSender.send("feed_loaded_fail", params);
            }
        });
    }

    private int countOppositeSexRooms(List<RoomItem> rooms) {
        int count = 0;
        // Example: three rooms where one has a partnerInfo gives 1.
        for (RoomItem r : rooms) {
            if (r.partnerInfo != null) count++;
        }
        return count;
    }

    /**
     * 设置需要展示的房间
     */
    public void setRooms(List<RoomItem> rooms) {
        // Clears and refills the same list instance instead of replacing it, because the adapter
        // reads that instance.
        items.clear();
        if (rooms != null) {
            items.addAll(rooms);
        }
        adapter.notifyDataSetChanged();
    }

    public void setCallback(ItemClickListener callback) {
        this.callback = callback;
    }

    private void initEmptyView() {
        emptyView = findViewById(R.id.layout_live_room_empty);
        FriendEmptyView.EmptyViewAttr attr = new FriendEmptyView.EmptyViewAttr();
        attr.iconRes = R.drawable.room_empty_icon; //设置图标
        attr.title = getResources().getString(R.string.room_empty_title);
        attr.desc = getResources().getString(R.string.room_empty_desc);
        attr.buttonText = getResources().getString(R.string.room_empyt_retry);
        emptyView.setEmpytAttr(attr);
        emptyView.setStatus(FriendEmptyView.LoadState.LOADING);
        emptyView.setButtonCallBack(new OnClickListener() { //设置按钮点击的事件. 刷新页面
            @Override
            public void onClick(View v) {
                emptyView.setStatus(FriendEmptyView.LoadState.LOADING);
                refresh();
            }
        });
    }

    private void updateEmptyView() {
        boolean hasPara = getRoomCount() > 0;
        emptyView.setVisibility(hasPara ? GONE : VISIBLE);
        // Pull-to-refresh is disabled while the list is empty; retrying then goes through the
        // empty view's button.
        refreshLayout.setEnabled(hasPara);
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (exposeDetector != null) {
                    // Every scroll state goes to the detector, which acts only on idle.
                    exposeDetector.onScroll(newState);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    /**
     * 房间列表的曝光回调事件
     */
    private void initExposeDetector() {
        exposeDetector = new ExposeDetector(recyclerView, new ExposeDetector.ExposeListener() {
            @Override
            public void onTopReached() {
                reportBannerImpression();
            }

            @Override
            public void onExposed(List<Integer> positions) {
                reportRoomImpressions(positions);
            }

            @Override
            public void onLongExposed(Map<Object, Long> durations) {
                reportRoomDurations(durations);
            }
        });

        // Two items per row, matching HeaderSpanLayoutManager; hasHeader starts false and
        // setHasHeader turns it on once the banner binds.
        exposeDetector.setSpanCount(2);
        exposeDetector.hasFooter = false;
        exposeDetector.hasHeader = false;
    }

    private void reportBannerImpression() {
        HashMap<String, String> params = new HashMap<>();
        // The impression is sent even without a current banner item, just without promotion_id.
        if (bannerView != null) {
            BannerItemView view = bannerView.getCurItemView();
            if (view != null && view.getBannerItem() != null) {
                String promotionId = view.getBannerItem().status;
                params.put("promotion_id", promotionId);
            }
        }

        ReportSender.send("promotion_banner_impression", params);
    }

    public void reportRoomImpressions(List<Integer> positions) {
        for (Integer pos : positions) {
            // Positions are list indices already shifted past the banner; indices outside the list
            // yield null and are skipped.
            HashMap<String, String> params = buildRoomParams(pos);
            if (params != null) {
                ReportSender.send("feed_live_room_impression", params);
            }
        }
    }

    public void reportRoomDurations(Map<Object, Long> data) {
        for (Map.Entry<Object, Long> item : data.entrySet()) {
            Object key = item.getKey();
            Long dur = item.getValue();
            // Keys come from ExposeDetector as Integer positions; any other key type is skipped.
            if (key instanceof Integer) {
                HashMap<String, String> params = buildRoomParams((Integer) key);
                if (params != null) {
                    params.put("duration", String.valueOf(dur));
                    ReportSender.send("feed_live_room_long_impression", params);
                }
            }
        }
    }

    private HashMap buildRoomParams(int pos) {
        int items_size = items.size();
        // Exposure can report indices past the end of the list after it shrinks, so out-of-range
        // indices return null.
        if (pos >= items_size || pos < 0) return null;

        RoomItem item = items.get(pos);
        HashMap<String, String> params = new HashMap<>();
        params.put("room_id", String.valueOf(item.roomId));
        params.put("position", String.valueOf(pos));

        // live_room_status: type 2 is sent as 3, type 1 without a partner as 2, and any other type
        // as itself.
        if (item.type == 2) {
            params.put("live_room_status", String.valueOf(3));
        } else if (item.type == 1 && item.partnerInfo == null) {
            params.put("live_room_status", String.valueOf(2));
        } else {
            params.put("live_room_status", String.valueOf(item.type));
        }

        int age = 0;
        int height = 0;
        // Age and height come from the partner if there is one, then from the owner, and stay 0
        // when both are null.
        if (item.partnerInfo != null) {
            age = item.partnerInfo.getAge();
        } else if (item.ownerInfo != null) {
            age = item.ownerInfo.getAge();
        }

        if (item.partnerInfo != null) {
            height = item.partnerInfo.height;
        } else if (item.ownerInfo != null) {
            height = item.ownerInfo.height;
        }

        params.put("participant_age", String.valueOf(age));
        params.put("participant_height", String.valueOf(height));

        return params;
    }

    public void pauseExposure() {
        if (exposeDetector != null) {
            // Runs a detection pass without clearing any exposure records.
            exposeDetector.resetAndDetect(false);
        }
    }

    public void resumeExposure() {
        if (exposeDetector != null) {
            // Runs a pass now and restarts long-exposure timing for positions not yet
            // long-reported.
            exposeDetector.flush();
        }
    }

    public interface ItemClickListener {

        void onItemClick(View root, RoomItem item, int position);
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int horizontalMargin;
        private int verticalMargin;

        {
            horizontalMargin = (int)getResources().getDimension(R.dimen.cfg_live_hmargin);
            verticalMargin = (int)getResources().getDimension(R.dimen.cfg_live_vmargin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = verticalMargin;

            // Position 0 is the full-width banner with double margins on both sides.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.left = horizontalMargin * 2;
                outRect.right = horizontalMargin * 2;
            }
            //左边
            else if ( (parent.getChildLayoutPosition(view) - 1) % 2 == 0 ) {
                outRect.left = horizontalMargin * 2;
                outRect.right = horizontalMargin / 2;
            }
            //右边
            else {
                outRect.left = horizontalMargin / 2;
                outRect.right = horizontalMargin * 2;
            }
        }
    }


    private class HeaderSpanLayoutManager extends GridLayoutManager {
        public HeaderSpanLayoutManager(Context context, int spanCount) {
            super(context, spanCount);

            setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The banner at position 0 spans both columns and every room takes one.
                    if (position == 0) return 2;
                    else return 1;
                }
            });
        }
    }
}
