/*
 * Shows a debug list of nine server test calls and runs one each time a row is tapped. initItems
 * fills the list before the adapter is built, and handleItemClick maps each row's type to one
 * method. Each method calls UserInfoService or GiftService and mostly logs the result. Several of
 * these methods write test values straight onto the shared userInfo object held by UserManager.
 * Those changes stay in memory for the rest of the app whatever the server answers.
 */
package com.ralrotia.eggplant.debug;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.Pay.GiftService;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.mineTab.ConditionAdapter;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiUserprofile;
import bellenor.QzGiftService;
import bellenor.QzUserComm;

public class DebugServerTestActivity extends BaseActivity {

    private ConditionAdapter adapter;
    /**
     * Row data in display order; an adapter position indexes this list directly in
     * handleItemClick.
     */
    private List<ConditionAdapter.ConditionItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Borrows the user-info layout only for its top_bar and recycler_view views.
        setContentView(R.layout.activity_user_info);

        // Clearing FLAG_FULLSCREEN lets the status bar show above the navigation bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        NavigationBar topBar = findViewById(R.id.top_bar);
        topBar.setTitle("测试接口").setOnBackClickListener(v -> finish());

        // Must run before the adapter is created, because the adapter is given this list.
        initItems();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ConditionAdapter(items);
        adapter.setItemClickListener(new ConditionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                handleItemClick(position);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void initItems() {
        items = new ArrayList<>();
        // The label is what the tester sees. The type in the third argument is only a key for
        // handleItemClick and says nothing about the call. For example, AGE_RANGE runs
        // getUserHomepage.
        items.add(new ConditionAdapter.ConditionItem("get主页信息", "测试", ConditionAdapter.ConditionItem.ConditionType.AGE_RANGE));
        items.add(new ConditionAdapter.ConditionItem("update用户信息", "测试", ConditionAdapter.ConditionItem.ConditionType.HEIGHT));
        items.add(new ConditionAdapter.ConditionItem("get用户信息", "测试", ConditionAdapter.ConditionItem.ConditionType.WEIGHT));
        items.add(new ConditionAdapter.ConditionItem("update用户详情", "测试", ConditionAdapter.ConditionItem.ConditionType.SALARY_RANGE));
        items.add(new ConditionAdapter.ConditionItem("get用户详情", "测试", ConditionAdapter.ConditionItem.ConditionType.JOB));
        items.add(new ConditionAdapter.ConditionItem("get征友条件", "测试", ConditionAdapter.ConditionItem.ConditionType.MARRIAGE));
        items.add(new ConditionAdapter.ConditionItem("update征友条件", "测试", ConditionAdapter.ConditionItem.ConditionType.HOMETOWN));
        items.add(new ConditionAdapter.ConditionItem("get送礼列表", "测试", ConditionAdapter.ConditionItem.ConditionType.HOUSE));
        items.add(new ConditionAdapter.ConditionItem("送礼", "测试", ConditionAdapter.ConditionItem.ConditionType.OTHER));

    }

    public boolean useDefaultStyle() {
        return true;
    }

    // The debug items reuse the condition types only as keys for the test calls
    private void handleItemClick(int position) {
        // Positions follow the order of initItems. For example, tapping position 3 gets the
        // SALARY_RANGE item and runs updateSalaryRange.
        ConditionAdapter.ConditionItem item = items.get(position);
        // The switch has no default, so a type not listed here would do nothing when tapped.
        switch (item.type) {
            case AGE_RANGE:
                getUserHomepage();
                break;
            case HEIGHT:
                updateUserInfo();
                break;
            case WEIGHT:
                getUserInfo();
                break;
            case SALARY_RANGE:
                updateSalaryRange();
                break;
            case JOB:
                getPersonDetail();
                break;
            case MARRIAGE:
                getSeekConditions();
                break;
            case HOMETOWN:
                updateFriendConditions();
                break;
            case HOUSE:
                getGiftList();
                break;
            case OTHER:
                sendGift();
                break;
        }
    }

    private void updateUserInfo() {

        // This is the same object UserManager holds, not a copy, so the "test" nickname replaces
        // the in-memory one before the request is even sent.
        UserInfo userInfo = UserManager.getInstance().userInfo;
        userInfo.nickName = "test";
        UserInfoService.updateUserInfo(userInfo, new UserInfoService.UserInfoUpdateCallback() {
            @Override
            public void onRetCode(long statusCode) {
                // Only status 1 is logged as success. Any other code produces no log line.
                if (statusCode == 1) Log.i("UserInfoActivity", "更新成功");
            }

            @Override
            public void onError(int errorNo, String msg) {
                Log.i("UserInfoActivity", msg);
            }
        });

    }

    private void getUserInfo() {

        UserInfo userInfo = UserManager.getInstance().userInfo;
        // The id list holds only the current user's id, so the request asks about that user alone.
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);
        UserInfoService.getUserInfoList(userInfo, uids, new UserInfoService.UserInfoListCallback() {
            @Override
            public void onSuccess(long pageNum, List<QzUserComm.QZUserInfo> userList) {

            }

            @Override
            public void onError(int errorNo, String msg) {

            }
        });

    }

    private void updateSalaryRange() {

        // Like updateUserInfo, this writes the nickname and income straight onto the shared
        // userInfo object before sending it.
        UserInfo userInfo = UserManager.getInstance().userInfo;
        userInfo.nickName = "test";
        // Income is stored as a text range rather than a number.
        userInfo.income = "10000-200000";
        UserInfoService.updatePersonDetail(userInfo, new UserInfoService.PersonDetailCallback() {

            @Override
            public void onRetCode(long statusCode) {
                if (statusCode == 1) Log.i("updatePersonDetailInfo", "更新成功");
            }

            @Override
            public void onFailure(String msg) {
                Log.i("updatePersonDetailInfo", msg);
            }
        });

    }

    private void getPersonDetail() {

        UserInfo userInfo = UserManager.getInstance().userInfo;
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);

        // Asks for the detail record of the current user only, using the same one-id list as
        // getUserInfo.
        UserInfoService.getPersonDetailInfo(userInfo, uids, new UserInfoService.PersonDetailListCallback() {
            @Override
            public void onSuccess(long pageNum, List<QzUserComm.PersonDetailInfo> personDetailList) {
                Log.i("getDetailInfo", "更新成功");
            }

            @Override
            public void onFailure(String msg) {
                Log.i("getDetailInfo", msg);
            }
        });

    }

    private void getSeekConditions() {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        // The nickname is overwritten on the shared object here too, even though this call only
        // reads conditions.
        userInfo.nickName = "test";
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);
        UserInfoService.getSeekConditions(userInfo, uids, new UserInfoService.SeekConditionsListCallback() {
            @Override
            public void onSuccess(long statusCode, List<QzUserComm.SeekConditions> seekConditionsList) {

            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    private void updateFriendConditions() {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);
        // Uses the conditions UserManager already has, so values not set below are kept. A fresh
        // object is used only when none exist. That fresh object is passed to the request alone;
        // this method does not hand it back to UserManager.
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        if (condition == null) condition = new FriendConditionInfo();
        condition.workCity = "test";
        condition.workProvince = "test";
        // Fixed test values: height 120–130, age 20–30, minimum salary 10000.
        condition.heightMin = 120;
        condition.heightMax = 130;
        condition.ageMin = 20;
        condition.ageMax = 30;
        condition.incomeExp = 10000;
        // Sends the edited conditions for the current user. As elsewhere, only status 1 is logged
        // as success.
        UserInfoService.updateSeekConditions(userInfo, condition, new UserInfoService.SeekConditionsCallback() {
            @Override
            public void onRetCode(long statusCode) {
                if (statusCode == 1) Log.i("updateFriendConditions", "更新成功");
            }

            @Override
            public void onFailure(String msg) {
                Log.i("updateFriendConditions", msg);
            }
        });

    }

    private void getUserHomepage() {

        // Requests the current user's homepage and logs the whole response through its toString,
        // or logs the failure message.
        UserInfoService.fetchHomePageWithType(UserManager.getInstance().userInfo, 0, true, new UserInfoService.HomePageCallback() {
            @Override
            public void onSuccess(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
                Log.i("DebugServerTestActivity", "getUserHomepage" + rsp.toString());
            }

            @Override
            public void onFailure(String msg) {
                Log.i("DebugServerTestActivity", "getUserHomepage" + msg);
            }
        });
    }

    private void getGiftList() {

        GiftService.queryOnSaleGifts(169, new GiftService.GiftListCallback() {
            @Override
            public void onSuccess(List<QzGiftService.QZGift> giftList) {

            }

            @Override
            public void onError(String msg) {

            }
        });

    }

    private void sendGift() {

    }


}
