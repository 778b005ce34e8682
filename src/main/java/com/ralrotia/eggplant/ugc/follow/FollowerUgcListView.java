/*
 * Shows a pull-to-refresh list of posts. It loads page one when built, on a swipe, from the empty
 * view's retry button, or when the badge store reports unread posts, and loads the next page when
 * the scroll listener fires. Every load goes through loadPosts, which checks the network, shows a
 * spinner and hands the loader's result to the adapter, the empty view and the event reporter. The
 * loading flag and the footer's progress bar, known only after the adapter binds its footer, must
 * both allow paging before a next-page load starts.
 */
package com.ralrotia.eggplant.ugc.follow;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ResourceHelper;
import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.caseview.CaseView;
import com.ralrotia.eggplant.ugc.UgcBadgeStore;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.report.EventReporter;
import com.ralrotia.route.DMRouter;

import java.util.HashMap;
import java.util.List;

public class FollowerUgcListView extends LinearLayout
{
    private CaseView emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FollowerUgcAdapter adapter;

    private ProgressBar loadingBar;
    /**
     * True from the start of a load until one second after its result arrives, and
     * loadMoreOnScroll will not page while it is set; the offline early return never sets it.
     */
    private boolean loading;

    /**
     * Holds the last non-empty result and stays null until one arrives, so the adapter is created
     * with null.
     */
    private List<UgcPostInfo> postList;
    private FollowerUgcLoader loader = new FollowerUgcLoader();

    private OnLoadedListener callback;

    public FollowerUgcListView(Context context)
    {
        super(context);
        initViews(context);
    }

    public FollowerUgcListView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        // Inflates into this view itself, so the findViewById calls that follow search the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_follower_ugc_view, this);

        recyclerView = findViewById(R.id.ugc_recycler_view);
        emptyView = findViewById(R.id.ugc_list_empty_view);

        setupViews(this);
        // The first load starts from the constructor, before the view is attached to any window.
        loadPosts(0);
    }

    private void setupViews(View view)
    {
        refreshLayout = view.findViewById(R.id.ugc_recycler_refresh_view);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadPosts(0);
            }
        });
        refreshLayout.setColorSchemeColors(Color.parseColor("#FF2C55"));

        recyclerView = view.findViewById(R.id.ugc_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new FollowerUgcAdapter(postList)
                .setItemListener(new FollowerUgcAdapter.ItemListener()
                {
                    @Override
                    public void onItemClick(UgcPostInfo postInfo)
                    {
                        DetailPostSource detail = new DetailPostSource();
                        detail.setPostIndex(0);
                        detail.setSinglePost(postInfo);
                        // Opens the detail screen with a single-post source at post index 0,
                        // passing 2 as the stat origin value.
                        DMRouter.getInstance().build("post_detail")
                                .withObject("intent_detail_post", detail)
                                .withObject("intent_stat_from", Integer.valueOf(2))
                                .jump();
                        EventReporter.report("post_feed_click", postInfo.getReportParams());
                    }

                    @Override
                    public void onUserClick(UgcPostInfo postInfo)
                    {
                        DMRouter.getInstance()
                                .build("my_page")
                                .withValue("userId", postInfo.getUserId())
                                .jump();
                    }

                    @Override
                    public void onBindFooter(FollowerUgcAdapter.FollowerUgcViewHolder holder)
                    {
                        // The footer's progress bar is captured only here, so loadingBar stays
                        // null until the footer is bound, and loadMoreOnScroll treats null as no
                        // paging.
                        loadingBar = (ProgressBar) holder.findView(R.id.live_room_progress);
                    }
                });

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener()
        {
            @Override
            protected void onLoadMore(int page, int totalItemsCount)
            {
                loadMoreOnScroll();
            }
        });
    }

    // mode 0 refreshes the list, mode 1 loads the next page
    private void loadPosts(int mode)
    {
        // Offline with posts already shown, only a toast appears and the list stays; with none,
        // the error empty state replaces it. The swipe spinner is stopped either way because a
        // swipe may have started it.
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getAppContext()))
        {
            if(postList!=null&&postList.size()>0)
            {
                ToastUtils.show(AppContextHolder.getCurrentActivity(),"哎呀，网络出了问题！");
            }
            else
            {
                showEmptyState(true);
            }

            refreshLayout.setRefreshing(false);
            return;
        }

        // A next-page load shows the footer bar if one has been bound; a refresh shows the swipe
        // spinner instead.
        if (mode == 1)
        {
            if (loadingBar != null)
            {
                loadingBar.setVisibility(VISIBLE);
            }
        }
        else
        {
            refreshLayout.setRefreshing(true);
        }

        loading = true;
        emptyView.showLoading();

        loader.load(mode, new FollowerUgcLoader.LoadCallback()
        {
            @Override
            public void onResult(List<UgcPostInfo> postInfoList, boolean hasError)
            {
                refreshLayout.setRefreshing(false);

                // Keeps loading true for another second and hides the footer bar after 800 ms, so
                // a scroll landing right after the result cannot start another page at once.
                scheduleLoadingReset(true);
                finishRefresh();

                // Only a non-empty result replaces postList and notifies the callback. An empty or
                // null next-page result keeps the shown posts; otherwise it still goes to the
                // adapter, but postList keeps its previous contents.
                if (postInfoList != null && postInfoList.size() > 0)
                {
                    postList = postInfoList;
                    adapter.setData(postInfoList);
                    emptyView.setVisibility(GONE);
                    if(null!=callback)
                    {
                        callback.onLoaded();
                    }
                }
                else if (mode == 1 && postList != null && postList.size() > 0)
                {
                    emptyView.setVisibility(GONE);
                }
                else
                {
                    adapter.setData((postInfoList));
                    showEmptyState(hasError);
                }

                if (hasError)
                {
                    EventReporter.report("post_feed_loaded_fail", null);
                }
                else
                {
                    // The success event carries this result's size, not the list's, so an empty
                    // next page reports 0 even though the earlier posts stay shown.
                    int size = (postInfoList != null) ? postInfoList.size() : 0;
                    reportPostCount(size);
                }

            }
        });
    }

    public void reportPostCount(int postCount)
    {
        HashMap<String, String> events = new HashMap<>();
        events.put("post_cnt", String.valueOf(postCount));
        EventReporter.report("post_feed_loaded", events);
    }

    /**
     * True clears the flag through a task delayed by one second; false clears it at once.
     */
    public void scheduleLoadingReset(boolean loading)
    {
        if (loading)
        {
            AsyncTasks.postDelayed(this::resetLoading, 1000);
        }
        else
        {
            this.loading = false;
        }
    }

    private void resetLoading()
    {
        this.loading = false;
    }

    public void finishRefresh()
    {
        refreshLayout.setRefreshing(false);
        if (loadingBar != null)
        {
            AsyncTasks.postDelayed(this::hideLoadingBar, 800);
        }
    }

    private void hideLoadingBar()
    {
        loadingBar.setVisibility(GONE);
    }

    /**
     * hasError picks the network-error text and icon, otherwise the plain empty tips; both get a
     * retry button that reloads page one.
     */
    public void showEmptyState(boolean hasError)
    {
        if (hasError)
        {
            emptyView.showCase(ResourceHelper.getString(R.string.friend_empty_network_error), null, R.drawable.network_error);
        }
        else
        {
            emptyView.showCase(ResourceHelper.getString(R.string.ugc_empty_tips), null, R.drawable.room_empty_icon);
        }

        emptyView.setButtonListener(this::retryLoad);
    }

    private void retryLoad(View neglect)
    {
        emptyView.showLoading();
        loadPosts(0);
    }

    /**
     * Reloads only when the badge store holds unread posts, then zeroes the count so a repeat call
     * does nothing until the count rises again.
     */
    public void refreshOnNewPosts()
    {
        if (UgcBadgeStore.getInstance().getUnreadCount() > 0)
        {
            loadPosts(0);
            UgcBadgeStore.getInstance().setUnreadCount(0);
        }
    }

    /**
     * When paging is blocked, finishRefresh still runs so the swipe spinner stops and a bound
     * footer bar hides after 800 ms.
     */
    public void loadMoreOnScroll()
    {
        if ((null != loadingBar) && !loading)
        {
            loadPosts(1);
        }
        else
        {
            finishRefresh();
        }
    }

    public void onAttached()
    {
    }

    public void onDetached()
    {
    }

    public void setCallBack(OnLoadedListener onLoadedListener)
    {
        this.callback=onLoadedListener;
    }

    public interface OnLoadedListener
    {
        void onLoaded();
    }
}
