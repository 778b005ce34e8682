/*
 * Lists four partner conditions (work area, age range, height range, minimum income) read from the
 * UserManager condition, and opens a picker dialog when a row is tapped. Each picker writes its
 * choice into UserManager, sets changed, and calls refreshItem, which rebuilds every row and
 * redraws only the tapped one. When the activity stops after an edit, the whole condition is sent
 * through UserInfoService and the result is shown as a toast on whichever activity is on top. The
 * dialogs pass fixed row positions 0 to 3, so they rely on the row order that loadItems builds.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.HeightRangeDialog;
import com.ralrotia.eggplant.commonUI.DataPickerDialog;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.userRegister.AgeRangeSelector;
import com.ralrotia.eggplant.userRegister.CityPicker;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.commonutils.AppContext;

import java.util.ArrayList;
import java.util.List;

public class FriendConditionActivity extends BaseActivity {

    private ConditionAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * loadItems replaces this list with a new one on each call, so the adapter only sees new rows
     * when it is handed the list again through setItems.
     */
    private List<ConditionAdapter.ConditionItem> conditions = new ArrayList<>();

    /**
     * Set by any dialog selection. Cleared when the conditions are sent, so onStop sends them only
     * after a new edit.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        NavigationBar topBar = findViewById(R.id.top_bar);
        topBar.setTitle("征友条件").setOnBackClickListener(v -> finish());

        // Must run before the adapter is built, or the adapter would receive the initial empty
        // list.
        loadItems();

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ConditionAdapter(conditions);
        adapter.setItemClickListener(new ConditionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                handleItemClick(position);
            }
        });

        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Sending on stop covers both leaving the screen and the app going to the background.
        // Because changed is reset when sending, a later stop with no new edit sends nothing.
        if (changed) submitFriendConditions();
    }

    public boolean useDefaultStyle() {
        return true;
    }

    /**
     * Dispatch uses the type stored in the row, not the position, so the dialog chosen follows the
     * row's content.
     */
    private void handleItemClick(int position) {
        ConditionAdapter.ConditionItem item = conditions.get(position);
        switch (item.type) {
            case WRORK_ADRESS:
                showWorkAddressDialog();
                break;
            case AGE_RANGE:
                //年龄段选择
                showAgeRangeDialog();
                break;
            case HEIGHT:
                //对方身高
                showHeightDialog();
                break;
            case SALARY_RANGE:
                //收入
                showSalaryDialog();
                break;
            default:
                break;
        }
    }

    private void submitFriendConditions() {
        if(!changed) return;
        // The flag is cleared before the request is made, so a failed send is only retried after
        // another edit.
        changed = false;

        UserInfo userInfo = UserManager.getInstance().userInfo;
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);
        // Sends the full condition object held by UserManager, which the dialogs have already
        // updated, rather than only the field that changed.
        UserInfoService.updateSeekConditions(userInfo, UserManager.getInstance().getCondition(), new UserInfoService.SeekConditionsCallback() {
            @Override
            public void onRetCode(long statusCode) {
                // runOnUiThread makes sure the toast is built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The top activity is used because this one has already stopped by the
                        // time the response is handled.
                        Activity activity = AppContext.getTopActivity();
                        // Only status 1 counts as success. Any other code is put into the error
                        // text, for example 0 gives "征友条件更新失败（0）".
                        if (statusCode == 1) {
                            new ToastMessage(activity, "征友条件更新成功").show();
                        } else {
                            String msg = String.format("征友条件更新失败（%d）", statusCode);
                            new ToastMessage(activity, msg, ToastMessage.ToastType.ERROR).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = AppContext.getTopActivity();
                        // The failure text passed in msg is not shown. The user only sees the
                        // generic message.
                        new ToastMessage(activity, "征友条件更新失败", ToastMessage.ToastType.ERROR).show();
                    }
                });
            }
        });
    }

    private void showSalaryDialog() {
        DataPickerDialog optionPickerDialog = new DataPickerDialog(this);
        optionPickerDialog.setTitle("选择最低收入");

        // Amounts are offered as strings and turned back into an int when one is selected.
        List<String> options = new ArrayList<>();
        options.add(String.valueOf(2000));
        options.add(String.valueOf(4000));
        options.add(String.valueOf(6000));
        options.add(String.valueOf(8000));
        options.add(String.valueOf(10000));
        options.add(String.valueOf(15000));
        options.add(String.valueOf(20000));
        optionPickerDialog.setData(options);

        optionPickerDialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String option) {
                changed = true;

                // Every option comes from the numeric list above, so parsing works, for example
                // "15000" becomes 15000.
                int salary = Integer.valueOf(option);
                UserManager.getInstance().setMinSalary(salary);

                // Position 3 is the income row in the order built by loadItems.
                refreshItem(3);
            }

            @Override
            public void onCancel() {

            }
        });

        optionPickerDialog.show();
    }

    private void showWorkAddressDialog() {
        // Unlike the age and height dialogs, this picker is not preset with the stored province
        // and city.
        CityPicker workAddressDialog = new CityPicker(this);
        workAddressDialog.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String province, String city) {
                UserManager.getInstance().setWorkAddress(province, city);
                // Position 0 is the work-area row.
                refreshItem(0);
                changed = true;
            }

            @Override
            public void onCancelled() {

            }
        });
        workAddressDialog.show();
    }

    private void showAgeRangeDialog() {
        AgeRangeSelector ageRangeDialog = new AgeRangeSelector(this);
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        // An ageMin of 0 or less means no age has been set (loadItems shows the placeholder), so
        // the selector keeps its own default.
        if (condition != null && condition.ageMin > 0) {
            ageRangeDialog.setRange(condition.ageMin, condition.ageMax);
        }

        ageRangeDialog.setListener(new AgeRangeSelector.AgeSelectListener() {
            @Override
            public void onAgeRangeSelected(int min, int max) {
                Log.i("FriendConditionActivity", String.format("ageRangeSelectViewCallback: (%d - %d)", min, max));
                changed = true;

                UserManager.getInstance().setAgeRange(min, max);

                // Position 1 is the age row.
                refreshItem(1);
            }
        });

        ageRangeDialog.show();
    }

    private void showHeightDialog() {
        HeightRangeDialog heightRangeDialog = new HeightRangeDialog(this);
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        // Stored heights preset the dialog only if they lie within its defaultMin–defaultMax
        // bounds. Otherwise its default applies.
        if (condition != null && condition.heightMin >= HeightRangeDialog.defaultMin &&
                condition.heightMax <= HeightRangeDialog.defaultMax) {
            heightRangeDialog.setRange(condition.heightMin, condition.heightMax);
        }
        heightRangeDialog.setListener(new HeightRangeDialog.HeightRangeListener() {
            @Override
            public void onRangeSelected(int min, int max) {
                changed = true;

                UserManager.getInstance().setHeightRange(min, max);

                // Position 2 is the height row.
                refreshItem(2);
            }
        });

        heightRangeDialog.show();
    }

    /**
     * All four rows are rebuilt from UserManager, but only the edited position is notified because
     * it is the only row whose text can have changed.
     */
    private void refreshItem(int position) {
        loadItems();
        adapter.setItems(conditions);
        adapter.notifyItemChanged(position);
    }

    private void loadItems() {
        FriendConditionInfo condition = UserManager.getInstance().getCondition();
        // "待补充" is the placeholder shown for any field that has not been filled in.
        String workAddress = "待补充";
        // Province and city must both be non-null. If either is missing, the placeholder is shown.
        if (condition != null && condition.workProvince != null && condition.workCity != null) {
            workAddress = condition.workProvince + " " + condition.workCity;
        }

        String ageRange = "待补充";
        if (condition != null && condition.ageMin > 0) {
            ageRange = String.format("%d岁 - %d岁", condition.ageMin, condition.ageMax);
        }

        String heightRange = "待补充";
        // A heightMin greater than 0 counts as set. The text then shows both stored bounds, for
        // example 160 and 180 give "160cm - 180cm".
        if (condition != null && condition.heightMin > 0) {
            heightRange = String.format("%dcm - %dcm", condition.heightMin, condition.heightMax);
        }

        String salary = "待补充";
        // The income row shows incomeExp as a bare number, for example 8000 gives "8000". Zero or
        // a negative value shows the placeholder.
        if (condition != null && condition.incomeExp > 0) {
            salary = String.format("%d", condition.incomeExp);
        }

        // A new list is built each time in a fixed order: 0 work area, 1 age, 2 height, 3 income.
        // The dialogs pass these indices to refreshItem, so reordering the rows here would redraw
        // the wrong row.
        conditions = new ArrayList<>();
        conditions.add(new ConditionAdapter.ConditionItem("工作地区*", workAddress, ConditionAdapter.ConditionItem.ConditionType.WRORK_ADRESS));
        conditions.add(new ConditionAdapter.ConditionItem("年龄范围*", ageRange, ConditionAdapter.ConditionItem.ConditionType.AGE_RANGE));
        conditions.add(new ConditionAdapter.ConditionItem("身高范围*", heightRange, ConditionAdapter.ConditionItem.ConditionType.HEIGHT));
        conditions.add(new ConditionAdapter.ConditionItem("最低收入*", salary, ConditionAdapter.ConditionItem.ConditionType.SALARY_RANGE));
    }
}
