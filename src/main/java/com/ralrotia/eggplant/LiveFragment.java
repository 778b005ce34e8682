/*
 * Shows the live tab: a navigation bar with two actions and a ViewPager whose pages come from
 * roomListViews, which setupRoomList fills with a single RoomListView. Visibility callbacks
 * inherited from ReportingFragment drive a delayed broadcast-feed lookup through scheduleRefresh
 * and switch the list's exposure tracking on and off. The room list is built only in onCreateView,
 * so those callbacks null-check roomListView before using it. onAttach requires the host activity
 * to implement LiveInteractionListener.
 */
package com.ralrotia.eggplant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotia.commonutils.MainThread;
import com.ralrotia.eggplant.live.LiveNavigationBar;
import com.ralrotia.eggplant.live.RoomListView;
import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.recruit.RecruitActivity;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.session.RoomFeedsLoader;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportSender;
import com.ralrotia.rpc.RpcError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveFragment extends ReportingFragment {
    private LiveInteractionListener listener;
    private LiveNavigationBar navigationBar;
    private ViewPager viewPager;
    private List<RoomListView> roomListViews;
    private RoomListView roomListView;

    // Delayed load of broadcast feeds; prompts for the first room returned
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main-thread handler 10000 after the fragment is reported shown, and only
            // if reportHidden or a later scheduleRefresh call has not cancelled it first.
            RoomFeedsLoader.loadBroadcastFeeds(new RoomFeedsLoader.ListCallback<RoomItem>() {
                @Override
                public void onSuccess(List<RoomItem> list) {
                    // The load finishes asynchronously and may end after the fragment has left its
                    // activity; without this check showInvitePrompt would get a null activity. An
                    // empty list shows nothing, and errors are ignored.
                    if (getActivity() == null)
                        return;
                    if (list.size() < 1)
                        return;
                    RoomItem item = list.get(0);
                    RoomHelper.getInstance().showInvitePrompt(getActivity(), item);
                }

                @Override
                public void onError(RpcError error) {

                }
            });
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);

        // This must run before the adapter is set below, because RoomPagerAdapter reads
        // roomListViews for its page count and its pages.
        setupRoomList(view.getContext());

        navigationBar = view.findViewById(R.id.live_navigationbar);
        navigationBar.updateUserInfo(UserManager.getInstance().userInfo);
        navigationBar.setCallback(new LiveNavigationBar.ClickCallback() {
            @Override
            public void onPrimaryAction() {
                // The primary action starts the room-entry flow and then logs a click event with
                // no parameters.
                RoomHelper.getInstance().enterRoomFlow(getActivity());
                ReportSender.send("feed_create_live_room_click", null);
            }

            @Override
            public void onSecondaryAction() {
                Activity activity = LiveFragment.this.getActivity();
                activity.startActivity(new Intent(activity, RecruitActivity.class));
            }
        });

        viewPager = view.findViewById(R.id.live_viewpager);
        viewPager.setAdapter(new RoomPagerAdapter());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // Index i matches a position in roomListViews, because the adapter serves its
                // pages from that same list.
                roomListViews.get(i).refreshIfEmpty();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return view;
    }


    private void setupRoomList(Context context) {
        RoomListView.ItemClickListener callback = new RoomListView.ItemClickListener() {
            @Override
            public void onItemClick(View view, RoomItem roomItem, int position) {
                RoomHelper.getInstance().enterRoomWithCheck(getActivity(), roomItem, 1);

                HashMap<String, String> params = new HashMap<>();
                params.put("room_id", String.valueOf(roomItem.roomId));
                // Each click reports the room id, a fixed room type of 2 and the tapped list
                // position, all as strings.
                params.put("room_type", String.valueOf(2));
                params.put("position", String.valueOf(position));
                ReportSender.send("feed_live_room_click", params);
            }
        };


        roomListView = new RoomListView(context);
        // The tag becomes the page title through getPageTitle.
        roomListView.tag = "\u76f8\u4eb2";
        roomListView.setCallback(callback);

        roomListViews = new ArrayList<>();
        roomListViews.add(roomListView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails at once with an exception if the host does not implement the interface,
        // rather than failing later.
        if (context instanceof LiveInteractionListener) {
            this.listener = (LiveInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void scheduleRefresh(boolean start) {
        // Removing first keeps at most one refresh pending, so repeated calls restart the 10000
        // delay instead of stacking runs. Passing false only cancels it.
        MainThread.getHandler().removeCallbacks(refreshRunnable);
        if (start) {
            MainThread.getHandler().postDelayed(refreshRunnable, 10000);
        }
    }

    /**
     * roomListView is only created in onCreateView, so it may still be null here.
     */
    @Override
    public void reportShown() {
        super.reportShown();
        scheduleRefresh(true);
        if (roomListView == null)
            return;
        // When the fragment is shown, the list refreshes only if its data is stale and its
        // exposure tracking is paused. reportHidden does the reverse.
        roomListView.refreshIfStale();
        roomListView.pauseExposure();
    }

    @Override
    public void reportHidden() {
        super.reportHidden();
        scheduleRefresh(false);
        if (roomListView != null)
            roomListView.resumeExposure();
    }

    @Override
    public void reportEnter() {
        super.reportEnter();
        // Entering pauses exposure tracking just as reportShown does, and reportLeave resumes it,
        // as reportHidden does.
        if (roomListView != null)
            roomListView.pauseExposure();
    }

    @Override
    public void reportLeave() {
        super.reportLeave();
        if (roomListView != null)
            roomListView.resumeExposure();
    }

    public interface LiveInteractionListener {
    }

    /**
     * The pages are the RoomListView objects themselves. instantiateItem adds and returns the
     * view, so isViewFromObject can compare by identity and destroyItem only removes the view from
     * the container.
     */
    public class RoomPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return roomListViews.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(roomListViews.get(position));
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = roomListViews.get(position);
            container.addView(view);
            return view;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return roomListViews.get(position).tag;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
