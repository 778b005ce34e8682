/*
 * Debug screen for managing supervisors. On every resume it queries the current supervisor id
 * list, and the work, stop and clear buttons each call SuperviseApi with the logged-in user id.
 * Every successful call passes the returned id list to refreshSuperviser. That method sets the
 * status text and button states directly from the ids, and loads user info separately to render
 * the nickname list. Clearing goes through a confirm dialog first, and any failure only shows an
 * error toast with the code, leaving the screen unchanged.
 */
package com.ralrotia.eggplant.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.commonUI.Dialog.ConfirmDialog;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.ui.button.UIButton;

import java.util.List;

@DMRouteUri(host = "gm_supervise")
public class GMSuperviseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * updateSuperviseStatus always sets this button and notWorkButton to opposite states.
     */
    private UIButton workButton;

    private UIButton notWorkButton;

    /**
     * Filled in only once the user info for the current id list has loaded.
     */
    private TextView superviserListView;

    private TextView statusText;

    public GMSuperviseActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gm_supervise);

        setupTopBar();

        workButton = findViewById(R.id.btn_on_work);
        workButton.setOnClickListener(this);
        notWorkButton = findViewById(R.id.btn_on_not_work);
        notWorkButton.setOnClickListener(this);
        // The clear button is kept in no field because its state is never changed.
        findViewById(R.id.btn_clear_supervise).setOnClickListener(this);
        superviserListView = findViewById(R.id.superviser_list_view);
        statusText = findViewById(R.id.supervise_status_text_view);
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetching on every resume keeps the list current when returning to this screen, and
        // each successful fetch also shows a success toast.
        fetchSupervisers();
    }

    private void setupTopBar() {
        NavigationBar topbar = findViewById(R.id.top_bar);
        topbar.setTitle("督导管理").setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 已经更新了督导列表，拉取用户信息、更新状态
     */
    private void refreshSuperviser(List<Long> users) {
        loadSuperviserInfo(users);
        // The status depends only on the ids, so it does not rely on the user-info load started
        // just before.
        updateSuperviseStatus(users);
    }

    /**
     * 拉取用户信息
     */
    private void loadSuperviserInfo(List<Long> users) {
        UserInfoCache.getInstance().loadUsers(users, new UserInfoCache.UserInfoCallback() {
            @Override
            public void onUsersLoaded(List<UserInfo> users) {
                showSuperviserList(users);
            }

            @Override
            public void onLoadError(int errorCode, String message) {
                showFailedToast("拉取用户信息失败" + errorCode);
            }
        });
    }

    private void showSuperviserList(List<UserInfo> users) {
        // Builds one line per user as nickname followed by the id in brackets, e.g. nickname x
        // with id 42 gives "x (42)"; an empty list leaves only the header line.
        StringBuffer sb = new StringBuffer("当前督导列表：\n");

        for (UserInfo user : users) {
            sb.append(user.nickName + " (" + user.userId + ")\n");
        }

        superviserListView.setText(sb.toString());
    }

    private void updateSuperviseStatus(List<Long> users) {
        // Supervising means the logged-in user's id appears in the returned list, so an empty list
        // always means not supervising.
        long userId = UserManager.getInstance().userId;

        boolean isSupervising = false;

        for (long user : users) {
            if  (user == userId) {
                isSupervising = true;
                break;
            }
        }

        // The button matching the current status gets state 3 and the other gets 0, so the two
        // never share a state.
        if (isSupervising) {
            statusText.setText("当前状态：督导中...");
            workButton.setState(3);
            notWorkButton.setState(0);

        } else {
            statusText.setText("当前状态：不在督导");
            workButton.setState(0);
            notWorkButton.setState(3);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id to the three buttons registered in onCreate; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_on_work:
               becomeSuperviser();
               break;

            case R.id.btn_on_not_work:
                stopSupervising();
                break;

            case R.id.btn_clear_supervise:
                confirmClearSupervise();
                break;

            default:
                break;

        }
    }

    public void showSuccessToast(String text) {
        ToastMessage dialog = new ToastMessage(this, text);
        dialog.show();
    }

    public void showFailedToast(String text) {
        ToastMessage dialog = new ToastMessage(this, text, ToastMessage.ToastType.ERROR);
        dialog.show();
    }

    /**
     * 查询督导列表
     */
    private void fetchSupervisers()
    {
        long userId = UserManager.getInstance().userId;

        // The callback returns an id list that refreshSuperviser treats as the full current set of
        // supervisors.
        SuperviseApi.query(userId, new SuperviseApi.SuperviseCallback() {
            @Override
            public void onSuccess(List<Long> users) {
                refreshSuperviser(users);
                showSuccessToast("刷新成功");
            }

            @Override
            public void onError(int errorCode, String message) {
                showFailedToast("查询失败：" + errorCode);
            }
        });
    }

    /**
     * 成为督导
     */
    private void becomeSuperviser() {
        long userId = UserManager.getInstance().userId;

        // Enable, disable and clear share this shape: on success the returned list replaces what
        // is shown, and on failure only a toast with the error code appears.
        SuperviseApi.enable(userId, new SuperviseApi.SuperviseCallback() {
            @Override
            public void onSuccess(List<Long> users) {
                refreshSuperviser(users);
                showSuccessToast("成功");
            }

            @Override
            public void onError(int errorCode, String message) {
                showFailedToast("设置失败：" + errorCode);
            }
        });
    }

    /**
     * 停止督导
     */
    private void stopSupervising() {
        long userId = UserManager.getInstance().userId;

        SuperviseApi.disable(userId, new SuperviseApi.SuperviseCallback() {
            @Override
            public void onSuccess(List<Long> users) {
                refreshSuperviser(users);
                showSuccessToast("设置成功");
            }

            @Override
            public void onError(int errorCode, String message) {
                showFailedToast("设置失败：" + errorCode);
            }
        });
    }

    private void confirmClearSupervise() {
        // The clear request is sent only after the user confirms; cancelling does nothing.
        ConfirmDialog dialog = new ConfirmDialog(this, "确定要清除所有督导吗？", "清除所有督导会导致所有督导不生效", "取消", "确定");

        dialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onOk() {
                clearSupervise();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void clearSupervise() {
        long userId = UserManager.getInstance().userId;

        SuperviseApi.clear(userId, new SuperviseApi.SuperviseCallback() {
            @Override
            public void onSuccess(List<Long> users) {
                refreshSuperviser(users);
                showSuccessToast("清除成功");
            }

            @Override
            public void onError(int errorCode, String message) {
                showFailedToast("清除失败：" + errorCode);
            }
        });
    }
}
