/*
 * Shows the likes the user has received, loaded through PriseListLoader into PriseListAdapter.
 * Pull-to-refresh, the first load and retry use mode 0; endless scroll uses mode 1. loadData
 * checks the network, shows either the refresh spinner or the footer progress bar, and on the
 * loader's result swaps in the items, toggles between the list and the CaseView, and reports a
 * loaded or failed event. The loading flag, cleared one second after a result, and the footer
 * progress bar captured from the adapter together gate load-more calls. A listener on
 * "event_person_page_post" drops the entry for a post deleted on the detail screen.
 */
package com.ralrotia.eggplant.ugc.priseList;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ResourceHelper;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.commonUI.caseview.CaseView;
import com.ralrotia.eggplant.ugc.follow.EndlessScrollListener;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.network.ApiError;
import com.ralrotia.report.EventReporter;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportEventBuilder;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A from extra of 1 marks an entry from a push; it changes the back button and the reported
 * enter_from.
 */
@DMRouteUri(host = "prise_list")
public class UgcPriseListActivity extends ReportBaseActivity {

    private NavigationBar navBar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private CaseView emptyView;

    private PriseListAdapter adapter;
    /**
     * Starts empty. Each non-empty load result replaces it whole, and the event handler removes
     * entries from it in place.
     */
    private List<PriseItem> prises = new ArrayList<>();

    /**
     * Created lazily by the first load that passes the network check.
     */
    private PriseListLoader loader;
    /**
     * Set when a request starts and cleared one second after its result arrives; onLoadMoreData
     * refuses to load while it is true.
     */
    private boolean loading;
    private int from = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_prise_list);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        pageType = "post_feed_message";
        emptyView = findViewById(R.id.prise_list_empty_view);
        refreshLayout = findViewById(R.id.activity_prise_recycler_refresh_view);
        from = getIntent().getIntExtra("from", 0);
        // getReportParams reads from, so the extra must be read first. The result is copied
        // because Arrays.asList returns a fixed-size list.
        dataList = new ArrayList<>(getReportParams(false));
        initNavBar();
        initViews();

    }

    protected List<ReportEventBuilder.ReportParam> getReportParams(boolean end) {
        return Arrays.asList(
                new ReportEventBuilder.ReportParam("enter_from", from == 1 ? "push" : "post_feed")
        );
    }

    private void initNavBar() {
        navBar = findViewById(R.id.activity_prise_nav_bar);
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from a push, back goes to the main screen's chat tab with subTab "1"
                // instead of finishing.
                if (from == 1) {
                    DMRouter.getInstance().build("main")
                            .withValue("tab", String.valueOf(MainActivity.Tab.CHAT.ordinal()))
                            .withValue("subTab", "1")
                            .jump();
                } else {
                    finish();
                }
            }
        });
    }

    private void initViews() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(0);
            }
        });

        refreshLayout.setColorSchemeColors(Color.parseColor("#FF2C55"));

        recyclerView = findViewById(R.id.activity_prise_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PriseListAdapter(this);
        adapter.setListener(new PriseListAdapter.PriseListListener() {
            @Override
            public void onAvatarClick(PriseItem item) {

                DMRouter.getInstance()
                        .build("chat")
                        .withObject("userInfo", (Parcelable) item.user)
                        .withValue("fromType", 6)
                        .jump();

            }

            @Override
            public void onMyPageClick(PriseItem item) {
                DMRouter.getInstance()
                        .build("my_page")
                        .withValue("userId", item.user.userId)
                        .jump();
            }

            @Override
            public void onPostClick(PriseItem item) { // 点击动态
                // 进入动态详情界面
                DetailPostSource source = new DetailPostSource();
                source.setPostIndex(0);
                source.setSinglePost(item.post);
                DMRouter.getInstance().build("post_detail")
                        .withObject("intent_detail_post", source)
                        .jump();
            }

            @Override
            public void onViewHolderCreated(final PriseListAdapter.PriseViewHolder viewHolder) {
                // Holds the view from the most recently created holder. Until a holder is created
                // it stays null, and onLoadMoreData loads nothing.
                progressBar = (ProgressBar) viewHolder.findView(R.id.live_room_progress);
            }
        });
        adapter.setItems(prises);
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            protected void onLoadMore(int page, int totalItemsCount) {
                onLoadMoreData();
            }
        });

        // Nothing has loaded yet, so prises is still empty here and the list stays hidden until
        // the first result.
        if (prises == null || prises.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        loadData(0);
        observeEvents();
    }

    /**
     * 监听事件
     */
    private void observeEvents() {
        LiveEventBus.get("event_person_page_post", Pair.class)
                .observe(this, this::onPersonPagePostChanged);
    }

    /**
     * 个人主面上动态更改触发
     *
     * @param eventParam 事件参数
     */
    private void onPersonPagePostChanged(Pair eventParam) {
        // Only events whose first element is false are deletions, as posted by
        // PostDetailViewModel. Other events are ignored.
        if (eventParam != null && !(Boolean) eventParam.first) { // 删除动态
            UgcPostInfo post = (UgcPostInfo) eventParam.second;
            int removeIndex = -1;
            for (int i = 0; i < prises.size(); i++) {
                // Matching uses UgcPostInfo.equals, and only the first matching entry is removed;
                // later entries for the same post stay.
                if (post.equals(prises.get(i).post)) {
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex >= 0) {
                prises.remove(removeIndex);
            }
            // An emptied list shows the no-likes case rather than the network-error case.
            if (prises.isEmpty()) { // 设置为空白内容界面
                setEmptyView(false);
            }
            adapter.setItems(prises);
        }
    }

    private void setEmptyView(boolean isNetError) {
        showCaseView(isNetError);
    }

    private void loadData(int mode) {

        // When offline, a toast appears if likes are already shown, otherwise the network-error
        // case. No request is sent and loading is not set.
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getAppContext())) {
            if (prises != null && prises.size() > 0) {
                ToastUtils.show(AppContextHolder.getCurrentActivity(), "哎呀，网络出了问题！");
            } else {
                showCaseView(true);
            }

            refreshLayout.setRefreshing(false);
            return;
        }

        if (loader == null) {
            loader = new PriseListLoader();
        }

        // Load-more shows the footer progress bar; any other mode shows the pull-to-refresh
        // spinner.
        if (mode == 1) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            refreshLayout.setRefreshing(true);
        }

        loading = true;
        loader.loadPrises(mode, new PriseListLoader.PriseListLoadCallback() {
            @Override
            public void onResult(List<PriseItem> items, ApiError error) {
                // The spinner stops at once, loading is cleared after 1000 ms, and the progress
                // bar is hidden after 800 ms.
                refreshLayout.setRefreshing(false);
                enableLoadingDeferred(true);
                hideRefreshUI();

                int size = 0;
                // In either mode, a non-empty result replaces both the adapter items and prises
                // with the returned list.
                if (items != null && items.size() > 0) {
                    size = items.size();
                    adapter.setItems(items);
                    prises = items;
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else if (mode != 1 || prises == null || prises.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    // Unless a load-more leaves shown likes in place, an empty result with an error
                    // shows the network-error case. An empty result without one shows the no-likes case.
                    boolean isNetError = error == null ? false : true;
                    showCaseView(isNetError);
                }
                // A failure is reported whether or not items came back.
                if (error != null) {
                    EventReporter.report("post_message_loaded_fail", null);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    // message_cnt is the size of this result, 0 when it was empty.
                    params.put("message_cnt", "" + size);
                    EventReporter.report("post_message_loaded", params);
                }

            }
        });

    }

    public void enableLoadingDeferred(boolean enabled) {
        if (enabled) {
            // The one-second delay means scroll events right after a result cannot start another
            // load at once; passing false clears the flag immediately.
            AsyncTasks.runDelayed(this::resetLoading, 1000);
        } else {
            loading = false;
        }
    }

    private void resetLoading() {
        loading = false;
    }

    public void showCaseView(boolean isNetError) {
        if (isNetError) {
            emptyView.showCase(ResourceHelper.getString(R.string.friend_empty_network_error), null, R.drawable.network_error);
        } else {
            emptyView.showCase("你还没有收到赞哦", null, R.drawable.room_empty_icon);
        }
        // Both cases retry with a refresh-mode load after showing the case view's loading state.
        emptyView.setButtonListener(this::onEmptyRetry);
    }

    private void onEmptyRetry(View view) {
        emptyView.showLoading();

        loadData(0);
    }

    public void onLoadMoreData() {
        // Load-more is refused when no progress bar has been captured or a request is in flight;
        // the refresh UI is hidden instead.
        if (progressBar == null || loading) {
            hideRefreshUI();
            return;
        }
        loadData(1);
    }

    public void hideRefreshUI() {
        refreshLayout.setRefreshing(false);
        if (progressBar != null) {
            // Hiding is delayed 800 ms and skipped entirely when no progress bar was captured.
            AsyncTasks.runDelayed(this::hideProgress, 800);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

}
