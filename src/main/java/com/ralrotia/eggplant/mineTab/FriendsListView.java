/*
 * Shows a list of users in a RecyclerView, with a FriendEmptyView as its empty view. setFollowData
 * takes RelationUser entries, collects their ids and asks UserInfoCache for full UserInfo. The
 * result is posted to the UI thread, and setDataList then copies it into the list that backs the
 * adapter. listType, set by the owner, chooses the report event name sent on item clicks and the
 * page name used by the show/hide reports. Tapping a row opens that user's home page.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.text.TextUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.relation.RelationUser;
import com.ralrotia.report.PageTracker;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.text.UITextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsListView extends LinearLayout {

    public enum  ListType{
        FRIEND,
        FOLLOW,
        FANS
    }

    /**
     * Both constructors cast the context to Activity, so building this view from any other context
     * throws a ClassCastException.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Public and set by the owner after construction. It is read at click time and in getPageType,
     * so a later change affects later reports.
     */
    public ListType listType = ListType.FRIEND;
    RecyclerView.Adapter<FriendItemHolder> adapter;
    /**
     * Backing list of the adapter; it is refilled in place, so the adapter keeps a valid
     * reference.
     */
    private List<UserInfo> userList = new ArrayList<>();
    private FriendEmptyView emptyView = null;
    public FriendsListView(Context context) {
        super(context);
        activityRef = new WeakReference<>((Activity) context);
        initView(context);
    }

    public FriendsListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        activityRef = new WeakReference<>((Activity) context);
        initView(context);
    }

    /**
     * The view is set to EMPTY first, so a null or empty input ends there with a cleared list.
     * Otherwise the view shows LOADING while the users load. Example: three relation users give
     * ids [a, b, c], then LOADING, then the loaded users fill the list; a load that returns
     * nothing switches to EMPTY.
     */
    public void setFollowData(List<RelationUser> list){
        emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
        if(list == null || list.size() == 0){
            setDataList(new ArrayList<UserInfo>());
            return;
        }
        emptyView.setStatus(FriendEmptyView.LoadState.LOADING);
        List<Long> userIds = new ArrayList<>();
        for (RelationUser relationUser: list) {
            userIds.add(relationUser.userId);
        }
        UserInfoCache.getInstance().loadUsers(userIds, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(final List<UserInfo> users) {
                // The cache callback may arrive on another thread, so view and list changes are
                // posted to the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result only changes the status; the previous userList contents
                        // are left as they were.
                        if(users == null || users.size() == 0){
                            emptyView.setStatus(FriendEmptyView.LoadState.EMPTY);
                            return;
                        }
                        setDataList(users);
                    }
                });
            }

            @Override
            public void onLoadError(int code, String errMsg) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a load error only the status changes to NETWORK_ERROR; the current
                        // list contents are kept.
                        emptyView.setStatus(FriendEmptyView.LoadState.NETWORK_ERROR);
                    }
                });
            }
        });
    }

    /**
     * A null list is ignored. The entries are copied into userList, so later changes to the
     * caller's list do not reach the adapter until this method is called again.
     */
    public void setDataList(List<UserInfo> userList){
        if(userList == null){
            return;
        }
        this.userList.clear();
        this.userList.addAll(userList);
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.my_friends_list, this);

        EmptyRecyclerView mainList = findViewById(R.id.recycler_view);
        // activityRef is read here while the constructing Activity is still alive.
        mainList.setLayoutManager(new LinearLayoutManager(activityRef.get()));
        adapter = createAdapter();
        mainList.setAdapter(adapter);

        // The empty view is taken from the inflated layout and handed to EmptyRecyclerView, which
        // setFollowData then drives through setStatus.
        emptyView = findViewById(R.id.emtpy_view);
        mainList.setEmptyView(emptyView);
    }

    private RecyclerView.Adapter<FriendItemHolder> createAdapter(){

        return new  RecyclerView.Adapter<FriendItemHolder>() {

            @Override
            public void onBindViewHolder(FriendItemHolder holder, int position) {
                bindItemHolder(holder, position);
            }

            @Override
            public FriendItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return inflateViewHolder(parent, viewType);
            }
            public FriendItemHolder inflateViewHolder(ViewGroup parent, int viewType){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_friends_list_item,parent, false);
                FriendItemHolder holder = new FriendItemHolder(view);
                return holder;
            }

            // Height and its slash appear only when height > 0. Age is always shown with its
            // suffix. The place is the province followed by the city, with a null province
            // dropped. An empty city hides the place and the second slash even when a province is
            // set. Example: province "A" and city "B" display as "AB".
            public void bindItemHolder(final FriendItemHolder holder, int position){
                final UserInfo user = userList.get(position);
                holder.nickName.setText(user.nickName);
                if(user.height > 0){
                    holder.heightText.setText(user.height + "cm");
                    holder.firstSlash.setVisibility(VISIBLE);
                } else {
                    holder.heightText.setText("");
                    holder.firstSlash.setVisibility(GONE);
                }
                holder.ageText.setText(user.getAge() +"岁");
                if(TextUtils.isEmpty(user.city)){
                    holder.placeText.setText("");
                    holder.secondSlash.setVisibility(GONE);
                }else{
                    holder.secondSlash.setVisibility(VISIBLE);
                    holder.placeText.setText("" +  (user.province != null ? user.province : "") + user.city);
                }
                if(user.isSystemUser()){
                    holder.officialFlag.setVisibility(VISIBLE);
                } else {
                    holder.officialFlag.setVisibility(GONE);
                }
                SafeImageLoader.loadImage(activityRef.get(), user.getAvatarUri(), holder.headerImage);
                // The report uses the user bound here, but the page to open is looked up from
                // getAdapterPosition at click time. When that position is -1 (NO_POSITION),
                // openUserHomePage does nothing.
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("user_id", user.userId + "");
                        if(listType == ListType.FRIEND){
                            ReportSender.send("friends_center_item_click", params);
                        } else if (listType == ListType.FOLLOW){
                            ReportSender.send("following_page_item_click", params);
                        } else if (listType == ListType.FANS){
                            ReportSender.send("follower_page_item_click", params);
                        }
                        int position = holder.getAdapterPosition();
                        openUserHomePage(position);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return userList.size();
            }
        };
    }

    /**
     * Out-of-range positions are ignored. The page is started from AppContext's current activity
     * rather than from activityRef, and the user's id is passed in the "userID" extra.
     */
    private void openUserHomePage(int position){
        if(position < 0 || position >= userList.size()){
            return;
        }
        UserInfo user = userList.get(position);
        Activity activity = AppContext.getCurrentActivity();
        Intent intent = new Intent(activity, MyHomePageActivity.class);
        intent.putExtra("userID", user.userId);
        activity.startActivity(intent);
    }

    /**
     * reportShow and reportHide send enter and exit for the page name chosen by listType, so a
     * caller should pair them on the same listType.
     */
    public void reportShow(){
        PageTracker.getInstance().enterPage(getPageType());
    }

    public void reportHide(){
        PageTracker.getInstance().exitPage(getPageType());
    }

    public void reportForeground(){
        PageTracker.getInstance().onPageForeground();
    }

    public void reportBackground(){
        PageTracker.getInstance().onPageBackground();
    }

    /**
     * A null listType matches no branch and falls through to the empty string.
     */
    private String getPageType(){
        if(listType == ListType.FRIEND){
            return "friends_center";
        } else if (listType == ListType.FOLLOW){
            return "following_page";
        } else if (listType == ListType.FANS){
            return "follower_page";
        }
        return "";
    }

    /**
     * Looks up each row's child views once, so binding a row does not search the view tree again.
     */
    static class FriendItemHolder extends RecyclerView.ViewHolder{
        UIImageView headerImage;
        TextView nickName;
        TextView heightText;
        TextView ageText;
        TextView placeText;
        UITextView officialFlag;

        TextView firstSlash;
        TextView secondSlash;

        public FriendItemHolder(View itemView) {
            super(itemView);
            headerImage = itemView.findViewById(R.id.friend_item_header_image);
            nickName = itemView.findViewById(R.id.friend_item_nick_name);
            heightText = itemView.findViewById(R.id.friend_item_height);
            ageText = itemView.findViewById(R.id.friend_item_age);
            placeText = itemView.findViewById(R.id.friend_item_place);
            officialFlag = itemView.findViewById(R.id.friend_item_official_flag);

            firstSlash = itemView.findViewById(R.id.friend_item_slash1);
            secondSlash = itemView.findViewById(R.id.friend_item_slash2);
        }
    }
}
