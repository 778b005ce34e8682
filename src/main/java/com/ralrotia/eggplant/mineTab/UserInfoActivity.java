/*
 * Edits the signed-in user's profile and friend-seeking conditions in a scrolling list, then saves
 * whichever side changed. onCreate clones the UserManager's user and condition objects, turns them
 * into display rows with buildItems, and binds the rows to a UserInfoAdapter. A row click picks a
 * picker by field; the picker's callback writes into the clone, sets basicChanged, infoChanged or
 * conditionChanged, and rebuilds the rows. Leaving with any flag set opens a save prompt.
 * saveChanges sends profile changes through LoginChecker.checkStates and condition changes through
 * UserInfoService.updateSeekConditions, and both results meet in checkSaveComplete.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.DataPickerDialog;
import com.ralrotia.eggplant.commonUI.HeightRangeDialog;
import com.ralrotia.eggplant.commonUI.JobPickerDialog;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.mineTab.UserInfoAdapter.UserInfoItem;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.LoginChecker;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.AgeRangeSelector;
import com.ralrotia.eggplant.userRegister.CityPicker;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.ui.loading.UILoadingView;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends ReportBaseActivity {


    /**
     * Chosen by ordinal from the "contentMode" intent extra, so reordering these constants changes
     * which screen a caller's int opens. USER_INFO shows only profile rows, CONDITION_INFO only
     * condition rows, and ALL_INFO shows both, with a title row before each group.
     */
    public enum ContentMode{
        USER_INFO,
        CONDITION_INFO,
        ALL_INFO
    }

    /**
     * Outcome of each save side: -1 means not yet reported, 0 means onFailure arrived, and 1 means
     * a reply arrived or that side had nothing to send. saveChanges resets both to -1 before each
     * attempt.
     */
    private int profileResult = -1;
    private int conditionResult = -1;

    private ContentMode contentMode;
    /**
     * Read from the "fullScreen" intent extra, default true; when false the window is resized into
     * a bottom sheet and the bottom slide animation is used.
     */
    private boolean fullScreen;

    /**
     * Working objects that the pickers edit. The session's objects change only after a successful
     * save, through mergeFrom for the profile and updateCondition for conditions, so cancelling
     * the save prompt drops the edits.
     */
    private UserInfo userInfo;
    private FriendConditionInfo conditionInfo;

    private UserInfoAdapter adapter;
    /**
     * Replaced wholesale by buildItems. onItemClicked looks up clicks by index in this list, so
     * refreshItems must hand each new list to the adapter to keep the indexes in step.
     */
    private List<UserInfoItem> items;

    /**
     * Replaced on each saveChanges call that includes profile changes.
     */
    private LoginChecker loginChecker;


    /**
     * Work city and age set basicChanged. The other profile pickers set infoChanged. Both flags
     * are handed to LoginChecker.checkStates, so each picker must keep setting the right one.
     */
    private boolean basicChanged;
    private boolean infoChanged;
    /**
     * Set by any of the four condition pickers; this flag alone decides whether
     * updateSeekConditions is called. None of the three flags is ever reset to false here.
     */
    private boolean conditionChanged;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // A missing extra falls back to USER_INFO. Any int outside 0..2 throws
        // ArrayIndexOutOfBoundsException from the values() array.
        contentMode = ContentMode.values()[intent.getIntExtra("contentMode", ContentMode.USER_INFO.ordinal())];
        fullScreen = intent.getBooleanExtra("fullScreen", true);
        if (contentMode == ContentMode.USER_INFO){
            pageType = "edit_info_page";
        } else{
            // CONDITION_INFO and ALL_INFO both report the condition page type.
            pageType = "friend_condition_page";
        }
        // Pickers write into the object returned by clone. The session user receives those values
        // only through mergeFrom in onProfileSaved.
        userInfo = (UserInfo) UserManager.getInstance().userInfo.clone();
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        conditionInfo = condition != null ? (FriendConditionInfo) condition.clone() : null;
        // A missing condition is replaced by a fresh FriendConditionInfo, so the pickers can
        // assign its fields directly.
        if (conditionInfo == null){
            conditionInfo = new FriendConditionInfo();
        }


        // Has to run before setupRecyclerView, because the adapter is constructed with the items
        // list.
        buildItems();

        setupTopBar();

        setupRecyclerView();

        if (!fullScreen){
            setDialogWindowSize();
        }

        // Runs last because the override reads fullScreen, which is set above.
        useActivityAnimation();
    }

    private void setupTopBar() {
        // USER_INFO keeps this default title; the other two modes replace it below.
        String title = "个人信息";

        if (contentMode == ContentMode.ALL_INFO){
            title = "完善资料";
        } else if (contentMode == ContentMode.CONDITION_INFO){
            title = "征友条件";
        }

        NavigationBar topBar = findViewById(R.id.top_bar);
        topBar.setTitle(title).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarBack();
            }
        });

    }

    private void setupRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        // The cast requires the RecyclerView's parent in activity_user_info to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        // Only ALL_INFO lifts the list above the system navigation bar, by that bar's height when
        // one is present and by 0 otherwise.
        if (contentMode == ContentMode.ALL_INFO){
            boolean isNaviBarShow = ScreenUtils.hasNavigationBar(this);
            params.bottomMargin = isNaviBarShow ? ScreenUtils.getNavigationBarHeight(this) : 0;
        }
        recyclerView.setLayoutManager(layoutManager);

        adapter = new UserInfoAdapter(items);
        adapter.setOnItemClickListener(new UserInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // The adapter reports a position, which onItemClicked resolves against the current
                // items list.
                onItemClicked(index);
            }
        });
        recyclerView.setAdapter(adapter);
    }


    private void onTopBarBack() {
        // The toolbar back button closes with finish, while the system back key goes through
        // super.onBackPressed; both pass the same unsaved-changes check.
        exit(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        exit(true);
    }

    /**
     * If anything is unsaved, this only shows the prompt and the activity stays open. Otherwise it
     * closes and then runs MineTabCallbacks.callback, if one is set.
     */
    private void exit(boolean isSysBack){
        if (basicChanged || infoChanged || conditionChanged){
            showSaveDialog();
        } else {
            if (isSysBack){
                super.onBackPressed();
            } else {
                finish();
            }
            if (MineTabCallbacks.callback != null){
                MineTabCallbacks.callback.run();
            }
        }
    }


    /**
     * Cancel discards the edits, runs the callback and finishes without saving. Save starts
     * saveChanges, which also handles retries from onProfileSaveFailed.
     */
    private void showSaveDialog(){
        String tips = "个人资料已修改 ，是否保存？";
        ConfirmDialog dialog = new ConfirmDialog(this,tips,null,"取消","保存");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                if (MineTabCallbacks.callback != null){
                    MineTabCallbacks.callback.run();
                }
                finish();
            }

            @Override
            public void onConfirm() {
                saveChanges();
            }
        });

    }


    /**
     * Shows the loading view and starts up to two saves. A side with nothing to send is marked 1
     * at once, so checkSaveComplete waits only for requests that were actually started. Example:
     * with only conditionChanged set, profileResult becomes 1 here, and the condition reply later
     * sets conditionResult and finds both results at or above 0.
     */
    private void saveChanges() {
        UILoadingView.show(this,"正在保存...");
        profileResult = -1;
        conditionResult = -1;

        if (basicChanged || infoChanged) {
            loginChecker = new LoginChecker();
            // Both flags are passed so the checker knows which parts of userInfo changed;
            // basicChanged covers age and work city.
            loginChecker.checkStates(userInfo, basicChanged, infoChanged, new LoginChecker.StateCallback() {
                @Override
                public void onComplete() {
                    profileResult = 1;
                    onProfileSaved();
                    checkSaveComplete();
                }

                @Override
                public void onFailure(int requestState) {
                    profileResult = 0;
                    onProfileSaveFailed();
                    checkSaveComplete();
                }
            });


        }   else {
            // There are no profile changes, so the profile side counts as finished straight away.
            profileResult = 1;
        }

        if (conditionChanged) {
            UserInfoService.updateSeekConditions(userInfo, conditionInfo, new UserInfoService.SeekConditionsCallback() {
                @Override
                public void onRetCode(final long retCode) {
                    // The service reply is moved to the UI thread before it touches the result
                    // fields, the toasts or the loading view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            conditionResult = 1;
                            onConditionSaved(retCode);
                            checkSaveComplete();
                        }
                    });
                }

                @Override
                public void onFailure(String msg) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            conditionResult = 0;
                            // The error toast is shown on the activity that AppContext reports as
                            // current, not necessarily on this one.
                            Activity activity = AppContext.getCurrentActivity();
                            ToastMessage toast = new ToastMessage(activity, "征友条件更新失败", ToastMessage.ToastType.ERROR);
                            toast.show();

                            checkSaveComplete();

                        }
                    });
                }
            });

        } else {
            conditionResult = 1;
        }
    }


    /**
     * A retCode of 1 counts as success and commits conditionInfo to UserManager; any other code
     * appears in an error toast, so a retCode of 3 shows the failure text ending in （3）. The
     * success toast and the finish/dismiss here run only when no profile save is part of this
     * attempt; otherwise the profile path shows its own toast and closes the screen.
     * conditionResult is already 1 for any retCode, so completion counting treats every reply as
     * reported.
     */
    private void onConditionSaved(long retCode){
        String message;

        Activity activity = AppContext.getCurrentActivity();
        if (retCode == 1){
            UserManager.getInstance().updateCondition(conditionInfo);
            if (!hasProfileChanges()){
                message = String.format("征友条件更新成功");
                ToastMessage toast = new ToastMessage(activity, message, ToastMessage.ToastType.OK);
                toast.show();
            }
        } else {
            message = String.format("征友条件更新失败（%d）", retCode);
            ToastMessage toast = new ToastMessage(activity, message, ToastMessage.ToastType.ERROR);
            toast.show();

        }

        if (!hasProfileChanges()){
            UILoadingView.dismissLoading();
            finish();
        }
    }



    /**
     * Tells whether this save attempt includes a profile request, and so which callback path owns
     * the success toast and closing the screen.
     */
    private boolean hasProfileChanges(){
        return basicChanged || infoChanged;

    }

    /**
     * MineTabCallbacks.callback.run and dismissing the loading view wait until both sides have reported,
     * whether they succeeded or failed.
     */
    private void checkSaveComplete(){
        if (profileResult > -1 && conditionResult > -1){
            if (MineTabCallbacks.callback != null){
                MineTabCallbacks.callback.run();
            }
        }

        // Uses the same condition as the callback above, so the loading view is dismissed in the
        // same call, once both sides have reported.
        if (profileResult > -1 && conditionResult > -1){
            UILoadingView.dismissLoading();
        }
    }



    /**
     * Copies the edited fields into the session user with mergeFrom, then persists that session
     * object. Merging first matters, because saveUserInfo saves UserManager's object, not this
     * activity's copy.
     */
    private void onProfileSaved() {
        UserManager.getInstance().userInfo.mergeFrom(userInfo);

        //保存用户信息
        UserManager.getInstance().saveUserInfo();

        ToastMessage toast = new ToastMessage(this, "个人信息保存成功");
        toast.show();

        // On this path basicChanged or infoChanged is set, so the screen closes after the success
        // toast.
        if (hasProfileChanges()){
            finish();
        }

    }

    /**
     * The message depends on NetworkUtils.isNetworkUnavailable. Retry reruns the whole
     * saveChanges, and because the flags stay set, a condition change that already went through is
     * sent again. Cancel finishes without running MineTabCallbacks.callback here.
     */
    private void onProfileSaveFailed() {
        String message;
        if (NetworkUtils.isNetworkUnavailable(this)){
            message = "保存失败，请检查网络";
        } else {
            message = "保存失败，请重试";
        }

        ConfirmDialog dialog = new ConfirmDialog(this, message, null, "取消保存", "重试");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onConfirm() {
                saveChanges();
            }
        });

    }


    /**
     * Fields without a case do nothing. Title rows are built with field HEIGHT, so if the adapter
     * reports clicks on them, they open the personal height picker.
     */
    private void onItemClicked(int index){
        UserInfoItem item = items.get(index);

        switch (item.field){
            case HEIGHT:
                showHeightPicker();
                break;
            case AGE:
                showAgePicker();
                break;
            case SALARY_RANGE:
                showSalaryPicker();
                break;
            case WEIGHT:
                showWeightPicker();
                break;
            case JOB:
                showJobPicker();
                break;
            case MARRIAGE:
                showMarriagePicker();
                break;
            case HOMETOWN:
                showHometownPicker();
                break;
            case WORK_CITY:
                showWorkCityPicker();
                break;
            case HOUSE:
                showHousePicker();
                break;
            case CONDITION_WORK_ADDRESS:
                showConditionAddressPicker();
                break;
            case AGE_RANGE:
                showAgeRangePicker();
                break;
            case CONDITION_HEIGHT:
                showHeightRangePicker();
                break;
            case CONDITION_SALARY_RANGE:
                showIncomeConditionPicker();
                break;

        }
    }

    /**
     * Province and city are stored separately; buildItems joins them with no separator for the
     * current-residence row. This picker sets basicChanged, unlike the hometown picker.
     */
    private void showWorkCityPicker(){
        CityPicker picker = new CityPicker(this);
        picker.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String province, String city) {
                userInfo.province = province;
                userInfo.city = city;
                refreshItems();
                basicChanged = true;
            }

            @Override
            public void onCancelled() {

            }
        });

        picker.show();
    }

    /**
     * Fills homeProvince and homeCity. buildItems shows the placeholder while homeCity is empty,
     * even if a province is set.
     */
    private void showHometownPicker(){
        CityPicker picker = new CityPicker(this);
        picker.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String province, String city) {
                userInfo.homeProvince = province;
                userInfo.homeCity = city;
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancelled() {

            }
        });

        picker.show();
    }

    private void showHeightPicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("选择身高");

        // Builds 61 entries from 140 to 200 inclusive; index 25 in this list holds "165".
        List<String> data = new ArrayList<>();
        for (int i = 140; i <= 200; i++) {
            data.add(String.valueOf(i));
        }

        dialog.setData(data);
        dialog.setCurrentPosition(25);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                // Every entry is digits only, so Integer.valueOf cannot fail here.
                userInfo.height = Integer.valueOf(data);
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }

    private void showWeightPicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("选择体重");
        List<String> data = new ArrayList<>();

        // Builds 121 entries from 30 to 150; index 10 holds "40".
        for (int i = 30; i <= 150; i++){
            data.add(String.valueOf(i));
        }
        dialog.setData(data);
        dialog.setCurrentPosition(10);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String weight) {
                userInfo.weight = Integer.valueOf(weight);
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }

    private void showAgePicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("选择年龄");

        List<String> data = new ArrayList<>();
        // Builds 63 entries from 18 to 80; index 6 holds "24". The age goes through setAge, and
        // buildItems reads it back with getAge.
        for (int i = 18; i <= 80; i++) {
            data.add(String.valueOf(i));
        }
        dialog.setData(data);
        dialog.setCurrentPosition(6);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                int age = Integer.valueOf(data);
                userInfo.setAge(age);
                refreshItems();

                basicChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }

    private void showSalaryPicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("");

        List<String> data = new ArrayList<>();
        // Stored as the chosen label string itself, so income holds text such as "4000-6000"
        // (index 2) rather than a number.
        data.add("2000以下");
        data.add("2000-4000");
        data.add("4000-6000");
        data.add("6000-8000");
        data.add("8000-10000");
        data.add("10000-15000");
        data.add("15000-20000");
        data.add("20000以上");

        dialog.setData(data);
        dialog.setCurrentPosition(2);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                userInfo.income = data;
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();

    }

    private void showMarriagePicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("");

        List<String> data = new ArrayList<>();

        data.add("未婚");
        data.add("已婚");
        data.add("离异");
        dialog.setData(data);
        dialog.setCurrentPosition(0);

        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                // Maps the label to a code: 0, 1 or 2. Anything unmatched falls back to 0.
                // buildItems reverses this mapping, and -1 shows the placeholder.
                int marriage;
                if (data.equals("未婚")){
                    marriage = 0;
                } else if (data.equals("已婚")){
                    marriage = 1;
                } else if (data.equals("离异")){
                    marriage = 2;
                } else {
                    marriage = 0;
                }

                userInfo.marriage = marriage;
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();

    }

    private void showJobPicker(){
        JobPickerDialog dialog = new JobPickerDialog(this);
        dialog.setListener(new JobPickerDialog.JobPickListener() {
            @Override
            public void onJobSelected(String data) {
                // The job text is stored exactly as JobPickerDialog returns it.
                userInfo.job = data;
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    private void showHousePicker(){
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("");

        List<String> data = new ArrayList<>();

        data.add("已购房");
        data.add("未购房");

        dialog.setCurrentPosition(0);
        dialog.setData(data);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                // The chosen label is stored directly in houseSituation.
                userInfo.houseSituation = data;
                refreshItems();
                infoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }


    //------------------------------------征友条件----------------------------------------------
    private void showIncomeConditionPicker(){

        // Offers minimum incomes from 2000 to 20000, with no preset position. The chosen string is
        // parsed into incomeExp as an int.
        DataPickerDialog dialog = new DataPickerDialog(this);
        dialog.setTitle("选择最低收入");

        List<String> data = new ArrayList<>();
        data.add(String.valueOf(2000));
        data.add(String.valueOf(4000));
        data.add(String.valueOf(6000));
        data.add(String.valueOf(8000));
        data.add(String.valueOf(10000));
        data.add(String.valueOf(15000));
        data.add(String.valueOf(20000));
        dialog.setData(data);

        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                conditionChanged = true;
                conditionInfo.incomeExp = Integer.valueOf(data);
                refreshItems();
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }
    /**
     * Work area is stored as two fields; buildItems shows them joined by one space.
     */
    private void showConditionAddressPicker(){
        CityPicker picker = new CityPicker(UserInfoActivity.this);
        picker.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String workProvince, String workCity) {
                conditionChanged = true;
                conditionInfo.workProvince = workProvince;
                conditionInfo.workCity = workCity;
                refreshItems();
            }

            @Override
            public void onCancelled() {

            }
        });

        picker.show();
    }

    private void showAgeRangePicker(){
        AgeRangeSelector selector= new AgeRangeSelector(this);
        // An earlier range is loaded into the selector only when ageMin is above 0; an unset
        // condition opens at the selector's own defaults.
        if (conditionInfo != null && conditionInfo.ageMin > 0){
            selector.setRange(conditionInfo.ageMin, conditionInfo.ageMax);
        }
        selector.setListener(new AgeRangeSelector.AgeSelectListener() {
            @Override
            public void onAgeRangeSelected(int min, int max) {
                conditionChanged = true;
                conditionInfo.ageMin = min;
                conditionInfo.ageMax = max;
                refreshItems();
            }
        });

        selector.show();

    }

    private void showHeightRangePicker(){
        HeightRangeDialog dialog = new HeightRangeDialog(this);

        // A stored range is loaded only when it lies inside
        // HeightRangeDialog.defaultMin..defaultMax; a range outside those bounds opens at the
        // dialog defaults.
        if (conditionInfo != null &&
            conditionInfo.heightMin >= HeightRangeDialog.defaultMin &&
            conditionInfo.heightMax <= HeightRangeDialog.defaultMax) {
            dialog.setRange(conditionInfo.heightMin, conditionInfo.heightMax);
        }

        dialog.setListener(new HeightRangeDialog.HeightRangeListener() {
            @Override
            public void onRangeSelected(int min, int max) {
                conditionChanged = true;
                conditionInfo.heightMax = max;
                conditionInfo.heightMin = min;
                refreshItems();

            }
        });

        dialog.show();

    }


    /**
     * Rebuilds every row and refreshes the whole adapter rather than one item. Each picker calls
     * this right after writing its value, so the row shows the new value.
     */
    private void refreshItems(){
        buildItems();

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    /**
     * Starts a new list on each call. The order of the add calls fixes the row indexes that clicks
     * resolve to. Missing values show one of two placeholder strings.
     */
    private void buildItems(){

        items = new ArrayList<>();

        if (contentMode == ContentMode.ALL_INFO || contentMode == ContentMode.USER_INFO){
            String height = (userInfo.height > 0)? userInfo.height + "cm" : "待补充";
            String weight = (userInfo.weight > 0)? userInfo.weight + "Kg" : "待补充";
            String age = (userInfo.getAge() > 0)? userInfo.getAge() + "岁" : "待补充";
            String salary = !Strings.isNullOrEmpty(userInfo.income) ? userInfo.income : "待补充";
            String job = !Strings.isNullOrEmpty(userInfo.job)? userInfo.job : "待补充";
            // A marriage code of -1 shows the placeholder, 1 and 2 show their labels, and any
            // other value, including 0, shows the unmarried label.
            String marriage = (userInfo.marriage == -1) ? "待补充" :
                    (userInfo.marriage == 1 ?"已婚":(userInfo.marriage == 2? "离异":"未婚"));
            // A null province is replaced by an empty string, so the row shows the city alone; the
            // row depends only on the city being non-empty.
            String homeTown = (userInfo.homeCity != null && userInfo.homeCity.length() > 0) ? (userInfo.homeProvince != null ? userInfo.homeProvince : "") + userInfo.homeCity : "待完善";
            String workCity = (userInfo.city != null && userInfo.city.length() > 0) ? (userInfo.province != null ? userInfo.province : "") + userInfo.city : "待完善";
            String house = !Strings.isNullOrEmpty(userInfo.houseSituation)?userInfo.houseSituation:"待补充";

            if (contentMode == ContentMode.ALL_INFO){
                // The title row reuses the height text as its value and HEIGHT as its field.
                items.add(new UserInfoItem("基本信息", height, UserInfoItem.ItemField.HEIGHT, UserInfoItem.ItemType.TITLE));
            }
            items.add(new UserInfoItem("身高*", height, UserInfoItem.ItemField.HEIGHT));
            items.add(new UserInfoItem("体重", weight, UserInfoItem.ItemField.WEIGHT));
            items.add(new UserInfoItem("年龄", age, UserInfoItem.ItemField.AGE));
            items.add(new UserInfoItem("月收入*", salary, UserInfoItem.ItemField.SALARY_RANGE));
            items.add(new UserInfoItem("职业", job, UserInfoItem.ItemField.JOB));
            items.add(new UserInfoItem("婚姻状况", marriage, UserInfoItem.ItemField.MARRIAGE));
            items.add(new UserInfoItem("家乡*", homeTown, UserInfoItem.ItemField.HOMETOWN));
            items.add(new UserInfoItem("现居地", workCity, UserInfoItem.ItemField.WORK_CITY));
            items.add(new UserInfoItem("住房状况", house, UserInfoItem.ItemField.HOUSE));



        }

        if (contentMode == ContentMode.ALL_INFO || contentMode == ContentMode.CONDITION_INFO){
            String workArea = "待补充";
            // Both parts must be non-null. A province "A" and a city "B" show as "A B".
            if (conditionInfo != null && conditionInfo.workProvince != null && conditionInfo.workCity != null){
                workArea = conditionInfo.workProvince + " " + conditionInfo.workCity;
            }
            String ageRange = "待补充";
            if (conditionInfo != null && conditionInfo.ageMin > 0){
                // Only ageMin gates this row; with ageMin 22 and ageMax 30 it reads "22岁 - 30岁".
                ageRange = String.format("%d岁 - %d岁", conditionInfo.ageMin, conditionInfo.ageMax);
            }
            String heightRange = "待补充";
            if (conditionInfo != null && conditionInfo.heightMin > 0){
                heightRange = String.format("%dcm - %dcm", conditionInfo.heightMin, conditionInfo.heightMax);
            }
            String incomeRange = "待补充";
            if (conditionInfo != null && conditionInfo.incomeExp > 0){
                // Shown as a bare number; incomeExp 8000 shows "8000".
                incomeRange = String.format("%d", conditionInfo.incomeExp);
            }

            if (contentMode == ContentMode.ALL_INFO){
                items.add(new UserInfoItem("征友条件", "", UserInfoItem.ItemField.HEIGHT, UserInfoItem.ItemType.TITLE));

            }
            items.add(new UserInfoItem("工作地区*", workArea, UserInfoItem.ItemField.CONDITION_WORK_ADDRESS));
            items.add(new UserInfoItem("年龄范围*", ageRange, UserInfoItem.ItemField.AGE_RANGE));
            items.add(new UserInfoItem("身高范围*", heightRange, UserInfoItem.ItemField.CONDITION_HEIGHT));
            items.add(new UserInfoItem("最低收入*", incomeRange, UserInfoItem.ItemField.CONDITION_SALARY_RANGE));
        }

    }

    /**
     * Turns the window into a bottom sheet. On a display 2000 px tall, the height becomes
     * (int)(2000 * 0.85) = 1700 px, at full width, anchored to the bottom.
     */
    private void setDialogWindowSize(){
        Display d =getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); //获取对话框当前的参数值

        p.height = (int) (d.getHeight() * 0.85); //高度设置为屏幕的0.85
        p.width = d.getWidth(); //宽度设置为屏幕
        p.alpha = 1.0f;      //设置本身透明度
        p.dimAmount = 0.5f;      //设置黑暗度

        p.gravity= Gravity.BOTTOM;

        getWindow().setAttributes(p);     //设置生效
    }

    @Override
    public void useActivityAnimation() {
        // Full-screen mode keeps the base class transition; the bottom-sheet mode slides in from
        // the bottom to match its window position.
        if (fullScreen) {
            super.useActivityAnimation();
        } else {
            overridePendingTransition(R.anim.activity_bottom_in_animation, R.anim.activity_bottom_out_animation);
        }
    }


    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
