/*
 * Bottom dialog that edits height, monthly income and hometown on a clone of the current user's
 * info. Each picker writes into the clone, marks the detail data as changed and rebuilds the rows
 * through reloadListData. Saving requires hometown data, skips the request when nothing changed,
 * and otherwise uploads through LoginChecker. Only on success is the clone merged into
 * UserManager's user info and stored, after which EditCallback.onSaved fires and the dialog
 * closes. A failed upload offers retry, which re-enters the same save path, or cancel, which
 * closes without merging.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import android.text.TextUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.DataPickerDialog;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.room.dialog.UIDialog;
import com.ralrotia.eggplant.session.LoginChecker;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.CityPicker;
import com.ralrotia.ui.button.UIButton;

import java.util.ArrayList;
import java.util.List;

public class UserInfoEditDialog extends UIDialog {
    private RecyclerView recyclerView;
    /**
     * Rows in display order: height, income, hometown. onItemClicked looks them up by adapter
     * position.
     */
    private List<UserInfoAdapter.UserInfoItem> infoItems;
    private UserInfoAdapter listAdapter;

    private UIButton saveButton;
    /**
     * Both flags are handed to LoginChecker along with the clone; when both are false the save
     * skips the upload entirely.
     */
    private boolean isBaseInfoChanged;
    private boolean isDetailInfoChanged;

    /**
     * Working copy the pickers edit; the shared user info stays untouched until an upload
     * completes.
     */
    private UserInfo tmpUserInfo;
    private EditCallback callback;
    /**
     * Kept in a field so the checker stays referenced while its request is pending; each save
     * attempt replaces it.
     */
    private LoginChecker userInfoUploadManager;

    public UserInfoEditDialog(Context context, EditCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        saveButton = findViewById(R.id.user_info_edit_next);
        saveButton.setOnClickListener(v -> onSaveButtonClicked());

        // The clone must exist before setupTableView, because initTableItems reads its fields to
        // build the rows.
        tmpUserInfo = (UserInfo) UserManager.getInstance().userInfo.clone();
        setupTableView();
        reloadListData();
    }

    private void setupTableView() {
        recyclerView = findViewById(R.id.user_info_recycler_view);
        // A one-column grid lays the rows out as a plain vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));

        initTableItems();

        listAdapter = new UserInfoAdapter(infoItems);
        listAdapter.setOnItemClickListener(new UserInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onItemClicked(position);
            }
        });
        recyclerView.setAdapter(listAdapter);
    }


    private void initTableItems() {
        infoItems = new ArrayList<>();

        // A height of zero or below shows the placeholder 未填写, while 172 shows as 172cm. Hometown
        // needs a non-empty city, and then shows province and city joined with no separator.
        String heightString = tmpUserInfo.height > 0 ? tmpUserInfo.height + "cm" : "未填写";
        String incomeString = !TextUtils.isEmpty(tmpUserInfo.income) ? tmpUserInfo.income : "未填写";
        String homeString = tmpUserInfo.homeCity != null && tmpUserInfo.homeCity.length() > 0 ? tmpUserInfo.homeProvince + tmpUserInfo.homeCity : "未填写";

        infoItems.add(new UserInfoAdapter.UserInfoItem("身高*", heightString, UserInfoAdapter.UserInfoItem.ItemField.HEIGHT));
        infoItems.add(new UserInfoAdapter.UserInfoItem("月收入*", incomeString, UserInfoAdapter.UserInfoItem.ItemField.SALARY_RANGE));
        infoItems.add(new UserInfoAdapter.UserInfoItem("家乡*", homeString, UserInfoAdapter.UserInfoItem.ItemField.HOMETOWN));
    }

    private void onItemClicked(int position) {
        UserInfoAdapter.UserInfoItem item = infoItems.get(position);
        switch (item.field) {
            case HEIGHT:
                showHeightSelectView();
                break;
            case SALARY_RANGE:
                showIncomeSelectView();
                break;
            case HOMETOWN:
                showHometownSelectView();
                break;
        }
    }

    private void showHeightSelectView() {
        Activity activity = AppContext.getCurrentActivity();
       DataPickerDialog dialog = new DataPickerDialog(activity);
        dialog.setTitle("选择身高");
        List<String> datas = new ArrayList<>();
        // The loop yields 61 values, 140 to 200, so preselected index 25 is 165.
        for (int i = 140; i <= 200; i++) {
            datas.add(String.valueOf(i));
        }
        int m = 25;
        dialog.setData(datas);
        dialog.setCurrentPosition(m);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String selectedStr) {
                // Each picker updates the clone first and then redraws rows from it. The changed
                // flag is what later makes the save upload instead of returning early.
                tmpUserInfo.height = Integer.valueOf(selectedStr);
                reloadListData();
                isDetailInfoChanged = true;
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    private void showIncomeSelectView() {
        Activity activity = AppContext.getCurrentActivity();
        DataPickerDialog dialog = new DataPickerDialog(activity);
        dialog.setTitle("");
        List<String> datas = new ArrayList<>();
        datas.add("2000以下");
        datas.add("2000-4000");
        datas.add("4000-6000");
        datas.add("6000-8000");
        datas.add("8000-10000");
        datas.add("10000-15000");
        datas.add("15000-20000");
        datas.add("20000以上");
        dialog.setData(datas);
        // Index 2 preselects 4000-6000. The chosen label itself is stored as income, so the row
        // later shows that same text.
        dialog.setCurrentPosition(2);
        dialog.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String selectedStr) {
                tmpUserInfo.income = selectedStr;
                reloadListData();
                isDetailInfoChanged = true;
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }


    private void showHometownSelectView() {
        Activity activity = AppContext.getCurrentActivity();
        CityPicker pickerView = new CityPicker(activity);
        pickerView.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String province, String city) {
                tmpUserInfo.homeProvince = province;
                tmpUserInfo.homeCity = city;
                reloadListData();
                isDetailInfoChanged = true;
            }

            @Override
            public void onCancelled() {

            }
        });

        pickerView.show();
    }


    private void onSaveButtonClicked() {
        // This check runs on every save, retries included, so a missing hometown stops here with
        // an alert and no request.
        if (!tmpUserInfo.hasHomeInfo()) {
            new ToastMessage(getContext(), "请填写以上必要信息后上麦", ToastMessage.ToastType.ALERT).show();
            return;
        }
        // With nothing changed, the caller is told the save succeeded without a request. The
        // dialog is then dismissed, as after an upload.
        if (!isBaseInfoChanged && !isDetailInfoChanged) {
            if (callback != null) {
                callback.onSaved();
            }
            dismiss();
            return;
        }

        // The button is put in state 2 while the upload runs and set back to 0 on both outcomes.
        saveButton.setState(2);

        userInfoUploadManager = new LoginChecker();
        userInfoUploadManager.checkStates(tmpUserInfo, isBaseInfoChanged, isDetailInfoChanged, new LoginChecker.StateCallback() {
            @Override
            public void onComplete() {
                // The merge and store happen only after the upload succeeds, so a failed or
                // abandoned save leaves the stored profile unchanged.
                UserManager.getInstance().userInfo.mergeFrom(tmpUserInfo);
                UserManager.getInstance().saveUserInfo();

                saveButton.setState(0);
                if (callback != null) {
                    callback.onSaved();
                }
                dismiss();
            }

            @Override
            public void onFailure(int state) {
                saveButton.setState(0);
                saveRequestFailed();
            }
        });
    }

    private void saveRequestFailed() {
        Activity activity = AppContext.getCurrentActivity();
        String text;
        // The message depends on connectivity when the failure is handled; both texts lead to the
        // same retry dialog.
        if (NetworkUtils.isNetworkUnavailable(activity)) {
            text = "保存失败，请检查网络";
        } else {
            text = "保存失败，请重试";
        }

        ConfirmDialog dialog = new ConfirmDialog(activity, text, null, "取消保存", "重试");
        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                // Giving up closes the edit dialog and drops the unsaved clone; this path calls
                // neither EditCallback method itself.
                dismiss();
            }

            @Override
            public void onConfirm() {
                // Retry goes through the full save path again, creating a new LoginChecker with
                // the same clone and flags.
                onSaveButtonClicked();
            }
        });
    }

    /**
     * initTableItems builds a fresh list, so the adapter is handed it through setItems before it
     * is told to redraw.
     */
    private void reloadListData() {
        initTableItems();
        listAdapter.setItems(infoItems);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getResId() {
        return R.layout.layout_room_user_info_edit;
    }

    @Override
    public boolean isCancelTouchout() {
        return false;
    }

    @Override
    public void show() {
        // The window attributes are set before super.show, so the dialog first appears already
        // anchored to the bottom.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp1 = window.getAttributes();

        // set style
        window.setGravity(Gravity.BOTTOM);
        // With bottom gravity, y is an offset up from the bottom edge, so this lifts the dialog
        // above the navigation bar; dimAmount half-dims what lies behind.
        lp1.y = ScreenUtils.getNavigationBarHeight();
        lp1.alpha = 1.0f;
        lp1.dimAmount = 0.5f;
        window.setAttributes(lp1);

        super.show();
    }

    @Override
    public void onBackPressed() {
        // Back is reported as a cancellation before super closes the dialog; saving and the retry
        // dialog's cancel do not pass through here.
        if (callback != null) {
            callback.onCancelled();
        }

        super.onBackPressed();
    }

    @Override
    public int getMargin() {
        return 0;
    }

    public interface EditCallback {
        void onSaved();

        void onCancelled();
    }
}
