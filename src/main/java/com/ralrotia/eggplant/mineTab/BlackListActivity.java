/*
 * Shows the signed-in user's block list and lets them remove people from it. onCreate wires the
 * back button, then loadBlackList fetches the blocked ids from BlackListService and resolves them
 * through UserInfoCache. The results go into BlackListAdapter inside a one-column grid; an empty
 * or failed load hides the list and shows a message in emptyView. Each row's delete button drops
 * the row locally first and then asks the service to unblock that user. recyclerView and emptyView
 * are only assigned inside loadBlackList, so showEmptyMessage depends on that method having got
 * past its null-user check.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.adapter.BaseListAdapter;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.room.helper.RoomEntryChecker;
import com.ralrotia.eggplant.service.BlackListService;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.imageview.UIImageView;

import java.util.List;

public class BlackListActivity extends ReportBaseActivity {

    private NavigationBar navigationBar;
    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageType = "black_list";
        setContentView(R.layout.activity_black_list);
        // Clearing FLAG_FULLSCREEN lets the status bar show on this page.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initNavigationBar();
        loadBlackList();
    }

    private void loadBlackList() {
        UserInfo mCurrentUser = UserManager.getInstance().userInfo;
        // With no signed-in user the method returns before the views are looked up, so the page
        // stays on its layout defaults.
        if (mCurrentUser == null) {
            return;
        }
        emptyView = findViewById(R.id.black_list_empty_view);
        recyclerView = findViewById(R.id.black_list_recycler_view);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(this));
        // A grid with a span count of 1 lays the rows out as a single vertical column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // Kept because inside the anonymous callbacks below, this refers to the callback object
        // and not to the activity.
        BlackListActivity activity = this;
        // Fetch the blocked user ids first, then resolve them to user infos
        BlackListService.getBlackList(mCurrentUser.userId, new BlackListService.IdsCallback() {
            @Override
            public void onSuccess(List<Long> uids) {
                UserInfoCache.getInstance().loadUsers(uids, new UserInfoCache.UserInfoCallback() {
                    @Override
                    public void onUsersLoaded(List<UserInfo> userInfos) {
                        // A null result and an empty result both end here, including the case
                        // where ids came back but none resolved to a user.
                        if (userInfos == null || userInfos.size() == 0) {
                            showEmptyMessage("暂时没有人被加入黑名单");
                        } else {
                            BlackListAdapter adapter = new BlackListAdapter(activity, userInfos);
                            recyclerView.setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onLoadError(int code, String errorInfo) {
                        // The failure code goes into the message, so code 500 shows as 加载失败（500）.
                        showEmptyMessage(String.format("加载失败（%d）", code));
                    }
                });
            }

            @Override
            public void onFailure(String errorInfo) {
                // A failure to fetch the id list gives the plain message with no code.
                showEmptyMessage("加载失败");
            }
        });
    }

    /**
     * Inner, not static, so rows can call the activity's showEmptyMessage; items is the list held
     * by BaseListAdapter.
     */
    class BlackListAdapter extends BaseListAdapter<UserInfo> {

        private Context context;

        public BlackListAdapter(Context context, List<UserInfo> userInfos) {
            super(userInfos);
            this.context = context;
        }

        @Override
        public int getItemLayoutId(int viewType) {
            // Every row uses the same layout whatever the viewType.
            return R.layout.layout_list_item_user;
        }

        @Override
        public void bindItem(BaseListAdapter.ItemViewHolder holder, UserInfo userInfo, int position) {
            UIImageView imageView = (UIImageView) holder.findView(R.id.list_item_user_icon);
            SafeImageLoader.loadImage(context, userInfo.getAvatarUri(), imageView);
            TextView tvNicknameProfile = (TextView) holder.findView(R.id.list_item_user_nickname);
            tvNicknameProfile.setText(userInfo.nickName);
            TextView tvUserInfo = (TextView) holder.findView(R.id.list_item_user_info);
            // RoomEntryChecker builds the description, with a single space as its separator.
            tvUserInfo.setText(RoomEntryChecker.getInstance().buildUserDescription(userInfo, " "));
            UIButton delBtn = (UIButton) holder.findView(R.id.list_item_user_del_btn);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove the user from the list right away, then from the server-side black list
                    if (position >= 0 && position < items.size()) {
                        items.remove(position);
                        notifyItemRemoved(position);
                        // With 3 rows, deleting position 1 leaves 2 rows; since 1 != 2, rows from
                        // 1 onward are rebound so each click listener captures its new position.
                        // Deleting the last row (position 2) skips this step.
                        if (position != items.size()) {
                            notifyItemRangeChanged(position, items.size() - position);
                        }
                        if (items.size() == 0) {
                            showEmptyMessage("暂时没有人被加入黑名单");
                        }
                        // The row is already gone when this request runs; onSuccess does nothing
                        // and onFailure only logs the error.
                        BlackListService.removeFromBlackList(UserManager.getInstance().userInfo.userId, new long[]{userInfo.userId}, new BlackListService.RemoveCallback() {
                            @Override
                            public void onSuccess(List<Long> uids) {

                            }

                            @Override
                            public void onFailure(String error) {
                                Logger.error("BlackListActivity", error);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Hides the list rather than clearing it, so any rows left in the adapter are simply no longer
     * shown.
     */
    private void showEmptyMessage(String message) {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(message);
    }

    private void initNavigationBar() {
        navigationBar = findViewById(R.id.black_list_nav_bar);
        navigationBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private Context context;

        public ItemSpacingDecoration(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The 16dp gap is converted to pixels and set above every item, the first one
            // included.
            outRect.top = DisplayUtils.dp2px(context, 16.0F);
        }
    }
}
