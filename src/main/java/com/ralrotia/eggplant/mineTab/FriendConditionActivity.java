package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.HeightRangeDialog;
import com.ralrotia.eggplant.commonUI.OptionPickerDialog;
import com.ralrotia.eggplant.d.FriendCondition;
import com.ralrotia.eggplant.d.UserInfo2;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.room.dialog.MessageDialog;
import com.ralrotia.eggplant.userRegister.AgeRangeDialog;
import com.ralrotia.eggplant.userRegister.WorkAddressDialog;
import com.ralrotia.ui.bar.DMTopBar;
import com.ralrotia.ui.base.BaseActivity;
import com.tencent.falco.base.IActivityLifeService;
import com.tencent.falco.framework.Falco;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the friend conditions held by UserManager. Each selection is stored there at once, and one
 * request sends them to the server when the screen stops.
 */
public class FriendConditionActivity extends BaseActivity {

    private ConditionAdapter adapter;
    private RecyclerView recyclerView;
    private List<ConditionAdapter.ConditionItem> conditions = new ArrayList<>();

    /**
     * Set by any dialog selection. Nothing sets it back to false, so once set, every later onStop
     * sends the conditions again.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DMTopBar dmTopBar = findViewById(R.id.top_bar);
        dmTopBar.setTitle("征友条件");
        dmTopBar.setCallback(new DMTopBar.TopBarCallback() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {

            }
        });

        // Fills the list before the adapter is created from it.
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

        // Submitting here, not after each pick, sends one request for several edits. It also fires
        // when the app only goes to the background.
        if (changed) submitFriendConditions();
    }

    @Override
    public boolean useDefaultStyle() {
        return true;
    }

    private void handleItemClick(int position) {
        ConditionAdapter.ConditionItem item = conditions.get(position);
        // Types without a case are ignored.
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

        UserInfo2 userInfo = UserManager.getInstance().userInfo;
        List<Long> uids = new ArrayList<>();
        uids.add(userInfo.userId);
        // Sends whatever UserManager holds now, which is the values the dialogs' setters already
        // stored.
        UserApi.updateFriendConditions(userInfo, UserManager.getInstance().getFriendCondition(), new UserApi.FriendConditionsUpdateCallback() {
            @Override
            public void onSuccess(long statusCode) {
                // Dialogs are built and shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reply arrives after onStop, so this screen may no longer be visible.
                        // The dialog attaches to whichever activity is on top instead.
                        Activity activity = ((IActivityLifeService) Falco.getService(IActivityLifeService.class)).getTopActivity();
                        if (statusCode == 1) {
                            new MessageDialog(activity, "征友条件更新成功").show();
                        } else {
                            // A non-1 code is shown to the user, e.g. status 3 gives
                            // "征友条件更新失败（3）".
                            String msg = String.format("征友条件更新失败（%d）", statusCode);
                            new MessageDialog(activity, msg, MessageDialog.MessageType.ERROR).show();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ((IActivityLifeService) Falco.getService(IActivityLifeService.class)).getTopActivity();
                        new MessageDialog(activity, "征友条件更新失败", MessageDialog.MessageType.ERROR).show();
                    }
                });
            }
        });
    }

    private void showSalaryDialog() {
        OptionPickerDialog optionPickerDialog = new OptionPickerDialog(this);
        optionPickerDialog.setTitle("选择最低收入");

        List<String> options = new ArrayList<>();
        // Options are plain integer strings because onSelected parses them back with
        // Integer.valueOf, e.g. "15000" becomes 15000.
        options.add(String.valueOf(2000));
        options.add(String.valueOf(4000));
        options.add(String.valueOf(6000));
        options.add(String.valueOf(8000));
        options.add(String.valueOf(10000));
        options.add(String.valueOf(15000));
        options.add(String.valueOf(20000));
        optionPickerDialog.setOptions(options);

        optionPickerDialog.setCallback(new OptionPickerDialog.OptionPickerCallback() {
            @Override
            public void onSelected(String option) {
                changed = true;

                int salary = Integer.valueOf(option);
                UserManager.getInstance().setMinSalary(salary);

                // Index 3 is the salary row in loadItems' order.
                refreshItem(3);
            }

            @Override
            public void onCancel() {

            }
        });

        optionPickerDialog.show();
    }

    private void showWorkAddressDialog() {
        WorkAddressDialog workAddressDialog = new WorkAddressDialog(this);
        workAddressDialog.setCallback(new WorkAddressDialog.WorkAddressCallback() {
            @Override
            public void onSelected(String province, String city) {
                UserManager.getInstance().setWorkAddress(province, city);
                refreshItem(0);
                changed = true;
            }

            @Override
            public void onCancel() {

            }
        });
        workAddressDialog.show();
    }

    private void showAgeRangeDialog() {
        AgeRangeDialog ageRangeDialog = new AgeRangeDialog(this);
        FriendCondition condition = UserManager.getInstance().friendCondition;
        // A minAge of 0 counts as unset. In that case the dialog keeps its own default range.
        if (condition != null && condition.minAge > 0) {
            ageRangeDialog.setRange(condition.minAge, condition.maxAge);
        }

        ageRangeDialog.setCallback(new AgeRangeDialog.AgeRangeCallback() {
            @Override
            public void onSelected(int min, int max) {
                Log.i("FriendConditionActivity", String.format("ageRangeSelectViewCallback: (%d - %d)", min, max));
                changed = true;

                UserManager.getInstance().setAgeRange(min, max);

                refreshItem(1);
            }
        });

        ageRangeDialog.show();
    }

    private void showHeightDialog() {
        HeightRangeDialog heightRangeDialog = new HeightRangeDialog(this);
        FriendCondition condition = UserManager.getInstance().friendCondition;
        // Stored heights preset the dialog only if they lie within its MIN_HEIGHT–MAX_HEIGHT
        // bounds. Otherwise its default applies.
        if (condition != null && condition.minHeight >= HeightRangeDialog.MIN_HEIGHT &&
                condition.maxHeight <= HeightRangeDialog.MAX_HEIGHT) {
            heightRangeDialog.setRange(condition.minHeight, condition.maxHeight);
        }
        heightRangeDialog.setCallback(new HeightRangeDialog.HeightRangeCallback() {
            @Override
            public void onSelected(int min, int max) {
                changed = true;

                UserManager.getInstance().setHeightRange(min, max);

                refreshItem(2);
            }
        });

        heightRangeDialog.show();
    }

    private void refreshItem(int position) {
        // loadItems swaps in a new list, so the adapter must be handed the new reference. Only the
        // given row is redrawn, so the position must match the row order in loadItems.
        loadItems();
        adapter.setItems(conditions);
        adapter.notifyItemChanged(position);
    }

    private void loadItems() {
        FriendCondition condition = UserManager.getInstance().getFriendCondition();
        // Each row shows "待补充" when the condition is null or the value is unset. The work address
        // needs both province and city to be non-null.
        String workAddress = "待补充";
        if (condition != null && condition.province != null && condition.city != null) {
            workAddress = condition.province + " " + condition.city;
        }

        String ageRange = "待补充";
        // Only the minimum is checked, e.g. min 20 and max 30 give "20岁 - 30岁".
        if (condition != null && condition.minAge > 0) {
            ageRange = String.format("%d岁 - %d岁", condition.minAge, condition.maxAge);
        }

        String heightRange = "待补充";
        if (condition != null && condition.minHeight > 0) {
            heightRange = String.format("%dcm - %dcm", condition.minHeight, condition.maxHeight);
        }

        String salary = "待补充";
        if (condition != null && condition.minSalary > 0) {
            salary = String.format("%d", condition.minSalary);
        }

        // This order fixes the positions 0–3 that the refreshItem calls rely on.
        conditions = new ArrayList<>();
        conditions.add(new ConditionAdapter.ConditionItem("工作地区*", workAddress, ConditionAdapter.ConditionItem.ConditionType.WRORK_ADRESS));
        conditions.add(new ConditionAdapter.ConditionItem("年龄范围*", ageRange, ConditionAdapter.ConditionItem.ConditionType.AGE_RANGE));
        conditions.add(new ConditionAdapter.ConditionItem("身高范围*", heightRange, ConditionAdapter.ConditionItem.ConditionType.HEIGHT));
        conditions.add(new ConditionAdapter.ConditionItem("最低收入*", salary, ConditionAdapter.ConditionItem.ConditionType.SALARY_RANGE));
    }
}
