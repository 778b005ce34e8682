/*
 * Shows the current user's friends in a share dialog, lets the user pick one, and sends that
 * friend a share message after a confirmation prompt. onCreate inflates the layout, wires the
 * confirm button and starts loading. Friends come from RelationManager's cached list or, when that
 * is empty, from a FollowApi fetch, and their profiles are then loaded through UserInfoCache.
 * Results land in callbacks and are applied on the UI thread through updatContentMode, which
 * records the mode that the confirm button checks. The adapter holds at most one selected row, and
 * confirming builds a message from the inherited shareInfo and reports the outcome to
 * iShareResultListener.
 */
package com.ralrotia.eggplant.share;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.im.ShareMessageSender;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.relation.RelationUser;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.base.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareFriendsDialog extends ShareDialog {

    /**
     * Values for contentMode. Each one selects which of the loading, empty, fail or list views is
     * visible.
     */
    private static final int CONTENT_MODE_LAODING = 0;
    private static final int CONTENT_MODE_EMPTY = 1;
    private static final int CONTENT_MODE_SUCCESS = 2;
    private static final int CONTENT_MODE_FAIL = 3;

    /**
     * The last mode passed to updatContentMode. The confirm click reads it, so sharing is possible
     * only once the list has loaded.
     */
    private int contentMode;


    private View friendsLoadingView;
    private View friendsEmptyView;
    private View friendsFailView;
    private RecyclerView friendsListView;

    /**
     * Holds the loaded profiles and the single selected row that the confirm button reads.
     */
    private FriendsAdapter friendsListViewApapter;
    public ShareFriendsDialog(Context context) {
        super(context);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and the content container come from the base dialog. The inflated layout is
        // added to that container so the lookups below can find its child views.
        getTitleView().setText(context.getResources().getString(R.string.share_friends_title));
        View contentView = LayoutInflater.from(context).inflate(R.layout.share_friends, null);
        getContentView().addView(contentView);

        friendsLoadingView = getContentView().findViewById(R.id.share_friends_loading);
        friendsEmptyView = getContentView().findViewById(R.id.share_friends_empty);
        friendsFailView = getContentView().findViewById(R.id.share_friends_fail);

        friendsListView = getContentView().findViewById(R.id.share_friends_list);
        friendsListViewApapter = new FriendsAdapter();
        friendsListView.setLayoutManager(new LinearLayoutManager(getContext()));
        friendsListView.setAdapter(friendsListViewApapter);

        // The confirm button is wired before loading starts. While loading, tapping it just
        // dismisses, because the mode is not yet SUCCESS.
        updateConfirm();
        updatefriendList();
    }

    /**
     * Shows the loading view, then takes the friend list from the cache or fetches it. Every path
     * ends in updateUserInfos or the fail view.
     */
    private void updatefriendList() {
        updatContentMode(CONTENT_MODE_LAODING);
        // A non-empty cache skips the network. An empty cache triggers a fetch, so a user with no
        // friends fetches again each time the dialog opens.
        if (RelationManager.getInstance().friends.size() > 0) {
            updateUserInfos(RelationManager.getInstance().friends);
        } else {
            FollowApi.fetchFriends(UserManager.getInstance().userId, new FollowApi.FollowListCallback() {
                @Override
                public void onSuccess() {
                    // Reads the shared friends list again, relying on the fetch having filled it.
                    // If it is still empty, updateUserInfos shows the empty view.
                    updateUserInfos(RelationManager.getInstance().friends);
                }

                @Override
                public void onFailure(final int errorCode, final String errMsg) {

                    // View changes must run on the UI thread, and this callback's thread is not
                    // fixed by this code.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updatContentMode(CONTENT_MODE_FAIL);
                        }
                    });
                }
            });
        }


    }

    /**
     * For a null or empty list it shows the empty view. Otherwise it collects the user ids and
     * asks UserInfoCache for the full profiles, which feed the adapter.
     */
    private void updateUserInfos(List<RelationUser> users) {
        if (users == null || users.size() == 0) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatContentMode(CONTENT_MODE_EMPTY);
                }
            });

            return;
        }

        // The ids keep the friend list's order.
        List<Long> uids = new ArrayList<>();
        for (RelationUser user : users) {
            uids.add(user.userId);
        }

        UserInfoCache.getInstance().loadUsers(uids, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(final List<UserInfo> users) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Even when friends exist, a null or empty profile result shows the empty
                        // view instead of an empty list.
                        if (users == null || users.size() == 0) {
                            updatContentMode(CONTENT_MODE_EMPTY);
                        } else {
                            updatContentMode(CONTENT_MODE_SUCCESS);
                            friendsListViewApapter.setUserInfos(users);

                            // More than three users caps the list at 320dp so it scrolls.
                            // Otherwise each row gets 70dp; for example, 2 users give 140dp, plus
                            // a 40dp bottom margin when the parent uses LinearLayout params.
                            if(users.size() > 3){
                                ViewGroup.LayoutParams params = friendsListView.getLayoutParams();
                                params.height = DensityUtils.dp2px(getContext(), 320);
                                friendsListView.setLayoutParams(params);
                            }else{
                                ViewGroup.LayoutParams params = friendsListView.getLayoutParams();
                                params.height =  DensityUtils.dp2px(getContext(), 70) * users.size();
                                if(params instanceof LinearLayout.LayoutParams){
                                    ((LinearLayout.LayoutParams) params).bottomMargin =  DensityUtils.dp2px(getContext(), 40);
                                }

                                friendsListView.setLayoutParams(params);
                            }
                        }

                    }
                });

            }

            // A profile load error shows the fail view, and the confirm button then only
            // dismisses.
            @Override
            public void onLoadError(int errorCode, String errMsg) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatContentMode(CONTENT_MODE_FAIL);
                    }
                });
            }
        });
    }

    /**
     * Binds profiles to rows and tracks a single selected row, with -1 meaning none is selected.
     */
    class FriendsAdapter extends RecyclerView.Adapter {
        /**
         * Index into userInfos of the chosen friend, or -1. It changes only through checkbox
         * clicks.
         */
        private int selectedPosition = -1;
        List<UserInfo> userInfos;


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItemView((FriendViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup, i);
        }

        /**
         * Keeps the given list by reference and redraws every row.
         */
        public void setUserInfos(List<UserInfo> userInfos) {
            this.userInfos = userInfos;
            notifyDataSetChanged();
        }

        @NonNull
        public FriendViewHolder createItemViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.share_friend_item, viewGroup, false);
            FriendViewHolder viewHolder = new FriendViewHolder(itemView);
            return viewHolder;
        }

        /**
         * A position outside the list, or a missing list, returns without touching the row.
         */
        public void bindItemView(@NonNull FriendViewHolder viewHolder, int position) {
            if (userInfos == null || position < 0 || position >= userInfos.size()) {
                return;
            }
            UserInfo info = userInfos.get(position);
            ImageView iconView = viewHolder.itemView.findViewById(R.id.share_friend_item_icon);
            SafeImageLoader.loadImage(getContext(), info.iconUrl, iconView);
            ((TextView) viewHolder.itemView.findViewById(R.id.share_friend_item_name)).setText(info.nickName);
            ((TextView) viewHolder.itemView.findViewById(R.id.share_friend_item_info)).setText(buildInfoText(info));
            View selectIconView = viewHolder.itemView.findViewById(R.id.share_friend_checkbox);

            // Rows are recycled, so both branches are needed to clear a checkbox left selected by
            // an earlier binding.
            if (selectedPosition == position) {
                selectIconView.setSelected(true);
            } else {
                selectIconView.setSelected(false);
            }

            // The tag carries this row's position into the click handler. Tapping the selected row
            // clears the choice, tapping another row moves it, and the full refresh rebinds every
            // row so the old checkbox is cleared.
            selectIconView.setTag(position);
            selectIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (selectedPosition == position) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition = position;
                    }
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return userInfos != null ? userInfos.size() : 0;
        }


        /**
         * Builds "age岁|heightcm", then adds "|" followed by province and city joined with no
         * separator when either is non-empty. For example, age 25, height 170, province "A" and
         * city "B" give "25岁|170cm|AB".
         */
        private String buildInfoText(UserInfo info) {
            String infoText = String.format("%d岁|%dcm", info.getAge(), info.height);

            if ((info.province != null && info.province.length() > 0) || (info.city != null && info.city.length() > 0)) {
                infoText += "|";
                if (info.province != null) {
                    infoText += info.province;
                }
                if (info.city != null) {
                    infoText += info.city;
                }
            }

            return infoText;
        }

        /**
         * Returns null when no row is selected.
         */
        public UserInfo getSelectedUser(){
            if(selectedPosition >= 0 && selectedPosition < userInfos.size()){
                return userInfos.get(selectedPosition);

            }

            return null;
        }
    }

    class FriendViewHolder extends RecyclerView.ViewHolder {

        public FriendViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Sets the confirm button's click handling, which leads through selection, a confirm prompt
     * and sending.
     */
    private void updateConfirm() {
        getContentView().findViewById(R.id.share_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In any mode other than SUCCESS, confirm just closes the dialog.
                if (contentMode != CONTENT_MODE_SUCCESS) {
                    dismiss();
                    return;
                }

                final UserInfo user = friendsListViewApapter.getSelectedUser();
                // With no friend selected, the tap is ignored and the dialog stays open.
                if(user == null){
                    return;
                }

                // Asks the user to confirm, naming the chosen friend. Sending happens only in
                // onConfirm.
                ConfirmDialog confirmDialog = new ConfirmDialog(context,
                        String.format("你确定要分享给%s吗？", user.nickName),
                        null, "点错了", "确认");
                confirmDialog.show(new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // The room id, cover and two avatar URLs come from the inherited
                        // shareInfo. The recipient is the selected friend, and the text wraps
                        // shareInfo.content in the share_friend_content format.
                        final ShareMessageSender.ShareInfo msgShare = new ShareMessageSender.ShareInfo();
                        msgShare.roomId = shareInfo.roomId;
                        msgShare.userId = user.userId;
                        msgShare.iconUrl1 = shareInfo.coverUrl;
                        msgShare.iconUrl2 = shareInfo.firstAvatarUrl;
                        msgShare.iconUrl3 = shareInfo.secondAvatarUrl;
                        msgShare.message = String.format(context.getResources().getString(R.string.share_friend_content), shareInfo.content);

                        // Both outcomes hop to the UI thread, dismiss the dialog, show a toast and
                        // report to the listener, with status 0 for success and 1 for failure.
                        ShareMessageSender.getInstance().sendShare(msgShare, new ShareMessageSender.SendCallback() {
                            @Override
                            public void onSuccess() {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                        new ToastMessage(context, context.getResources().getString(R.string.share_success), ToastMessage.ToastType.OK).show();
                                        if (iShareResultListener != null) {
                                            iShareResultListener.onShareResult(transferToResultInfo(msgShare.userId, 0));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String error) {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                        new ToastMessage(context, context.getResources().getString(R.string.share_fail), ToastMessage.ToastType.ERROR).show();
                                        if (iShareResultListener != null) {
                                            iShareResultListener.onShareResult(transferToResultInfo(msgShare.userId, 1));
                                        }
                                    }
                                });
                            }
                        });
                    }

                    // Cancelling leaves the dialog open with the selection kept.
                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Stores the mode first so the confirm button sees it. Each known mode shows its own view and
     * hides the other three, while an unknown value is stored without changing any view.
     */
    private void updatContentMode(int mode) {
        contentMode = mode;

        switch (contentMode) {
            case CONTENT_MODE_LAODING:
                friendsLoadingView.setVisibility(View.VISIBLE);
                friendsListView.setVisibility(View.GONE);
                friendsEmptyView.setVisibility(View.GONE);
                friendsFailView.setVisibility(View.GONE);
                break;
            case CONTENT_MODE_EMPTY:
                friendsEmptyView.setVisibility(View.VISIBLE);
                friendsListView.setVisibility(View.GONE);
                friendsLoadingView.setVisibility(View.GONE);
                friendsFailView.setVisibility(View.GONE);
                break;
            case CONTENT_MODE_SUCCESS:
                friendsListView.setVisibility(View.VISIBLE);
                friendsEmptyView.setVisibility(View.GONE);
                friendsLoadingView.setVisibility(View.GONE);
                friendsFailView.setVisibility(View.GONE);
                break;
            case CONTENT_MODE_FAIL:
                friendsFailView.setVisibility(View.VISIBLE);
                friendsListView.setVisibility(View.GONE);
                friendsLoadingView.setVisibility(View.GONE);
                friendsEmptyView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the recipient and status for the listener. The type is always 0 here.
     */
    private ShareResultListener.ShareResultInfo transferToResultInfo(long userId, int status) {
        ShareResultListener.ShareResultInfo resultInfo = new ShareResultListener.ShareResultInfo();
        resultInfo.type = 0;
        resultInfo.status = status;
        resultInfo.userId = userId;
        return resultInfo;
    }
}
