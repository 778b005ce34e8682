/*
 * A developer screen that edits the DebugSettings singleton and a few user and report flags,
 * switches the server environment, and offers shortcuts to a user's homepage, a room, a chat, log
 * sharing and a debug web browser. Most checkbox changes only alter DebugSettings in memory, and
 * onDestroy writes them to preferences; the environment and payment switches save at once and then
 * relaunch the app. Both switches first ask for confirmation in a ConfirmDialog, and the
 * environment switch also logs the user out and closes this screen before relaunching. Clicks and
 * checkbox changes from most views reach one shared handler each and are dispatched by view id.
 */
package com.ralrotia.eggplant.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.route.DMRouter;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.DataPickerDialog;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.mineTab.MyHomePageActivity;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportMonitor;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.edittext.UIEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the shared click and checked-change listener for its buttons and checkboxes; views
 * given their own listeners (the user-setting checkbox, environment button, web browser row and
 * back button) bypass the two switch statements.
 */
public class DebugActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  /**
   * View references filled in onCreate and its init helpers; the edit texts carry no text
   * listeners and are read only when their button is clicked.
   */
  private UIEditText chatUserIdEditText;
  private CheckBox midasTestEnvCheckBox;
  private UIButton jumpHomepageButton;
  private UIButton jumpRoomButton;
  private CheckBox showReportCheckBox;
  private CheckBox showRoomIdCheckBox;
  private UIEditText roomIdEditText;
  private UIEditText userIdEditText;
  private CheckBox skipVerifyCheckBox;
  private CheckBox userSettingCheckBox;
  private UIButton shareLogButton;
  private UIButton chatButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    getWindow().clearFlags(1024);
    initNavigationBar();
    initUserSettingCheckBox();
    initEnvButton();
    // Each checkbox gets its stored state before its listener is attached, so this first
    // setChecked does not reach onCheckedChanged and, for the payment checkbox, does not open the
    // confirmation dialog.
    this.showRoomIdCheckBox = findViewById(R.id.debug_checkbox_show_roomid);
    this.showRoomIdCheckBox.setChecked(DebugSettings.getInstance().networkDebug);
    this.showRoomIdCheckBox.setOnCheckedChangeListener(this);
    this.skipVerifyCheckBox = findViewById(R.id.debug_checkbox_skip_verify);
    this.skipVerifyCheckBox.setChecked(DebugSettings.getInstance().debugEnabled);
    this.skipVerifyCheckBox.setOnCheckedChangeListener(this);
    // The payment sandbox checkbox reads and writes the debugLogging field of DebugSettings.
    this.midasTestEnvCheckBox = findViewById(R.id.debug_checkbox_midas_test_env);
    this.midasTestEnvCheckBox.setChecked(DebugSettings.getInstance().debugLogging);
    this.midasTestEnvCheckBox.setOnCheckedChangeListener(this);
    this.showReportCheckBox = findViewById(R.id.debug_checkbox_show_report);
    // The report checkbox starts unchecked on every open; its state is not read back from
    // ReportMonitor.
    this.showReportCheckBox.setChecked(false);
    this.showReportCheckBox.setOnCheckedChangeListener(this);
    this.jumpRoomButton = findViewById(R.id.debug_btn_jump_room);
    this.jumpRoomButton.setOnClickListener(this);
    this.jumpHomepageButton = findViewById(R.id.debug_btn_jump_homepage);
    this.jumpHomepageButton.setOnClickListener(this);
    this.userIdEditText = findViewById(R.id.debug_edit_text_user_id);
    this.chatButton = findViewById(R.id.debug_btn_chat);
    this.chatButton.setOnClickListener(this);
    this.chatUserIdEditText = findViewById(R.id.debug_edit_text_chat_user_id);
    this.shareLogButton = findViewById(R.id.debug_btn_share_log);
    this.shareLogButton.setOnClickListener(this);
    this.roomIdEditText = findViewById(R.id.debug_edit_text_room_id);
    // Hides the soft keyboard once the room id field loses focus.
    this.roomIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          DebugActivity.this.roomIdEditText.hideKeyboard();
        }
      }
    });

    findViewById(R.id.web_browser_item).setOnClickListener(this::onWebBrowserClicked);
  }

  private void onWebBrowserClicked(View view) {
    openWebBrowser();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Persists DebugSettings under CACHE_KEY; this is where the show-roomid and skip-verify
    // toggles, which onCheckedChanged only changes in memory, get written.
    DebugSettings.getInstance().saveToPrefs(this, DebugSettings.CACHE_KEY);
  }

  private void initNavigationBar() {
    NavigationBar navBar = findViewById(R.id.top_bar);
    // The back button only finishes this activity; anything saved comes from onDestroy.
    navBar.setTitle("调试").setOnBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DebugActivity.this.finish();
      }
    });
  }

  private void initUserSettingCheckBox() {
    this.userSettingCheckBox = findViewById(R.id.user_setting_checkBox);
    // A makeMatcher above zero shows as checked, and zero or any negative value shows unchecked;
    // for example 1 gives checked and -1 gives unchecked.
    int makeMatcher = UserManager.getInstance().userInfo.makeMatcher;
    boolean checked = true;
    if (makeMatcher <= 0) {
      checked = false;
    }
    this.userSettingCheckBox.setChecked(checked);
    this.userSettingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The local user info is set to 1 or 0 and saved before the server call, so the stored
        // value follows the checkbox whatever the server answers.
        UserManager.getInstance().userInfo.makeMatcher = isChecked ? 1 : 0;
        UserManager.getInstance().saveUserInfo();
        DebugActivity.this.updateUserSetting(isChecked);
      }
    });
  }

  private void updateUserSetting(boolean state) {
    // Sends the new makeMatcher state to the server; the result is reported only as a toast.
    UserInfoService.setMakeMatcher(UserManager.getInstance().userInfo, state, new UserInfoService.MatcherCallback() {
      @Override
      public void onResult(boolean success) {
        // The toast is built on whatever activity is current when the answer arrives, which may no
        // longer be this one.
        Activity activity = AppContext.getCurrentActivity();
        if (success) {
          new ToastMessage(activity, "更新成功").show();
        } else {
          new ToastMessage(activity, "更新失败", ToastMessage.ToastType.ERROR).show();
        }
      }
    });
  }

  private void initEnvButton() {
    UIButton envButton = findViewById(R.id.user_setting_env);
    // launchCount holds the environment index: 1 and 2 pick the two non-production labels, and any
    // other value, 0 included, shows the production label.
    int currentEnv = DebugSettings.getInstance().launchCount;
    String envTitle = currentEnv == 1 ? "测试环境" : currentEnv == 2 ? "开发环境" : "正式环境";
    envButton.setText(envTitle);
    envButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DebugActivity.this.showEnvChooser();
      }
    });
  }

  private void showEnvChooser() {
    DataPickerDialog dialog = new DataPickerDialog(this);
    dialog.setTitle("选择环境");
    // The item order must match the environment index kept in launchCount (0 production, 1 test, 2
    // development), because setCurrentPosition below uses that index as the list position.
    List<String> items = new ArrayList<>();
    items.add("正式环境");
    items.add("测试环境");
    items.add("开发环境");
    final int currentEnv = DebugSettings.getInstance().launchCount;
    dialog.setData(items);
    dialog.setCurrentPosition(currentEnv);
    dialog.setListener(new DataPickerDialog.DataPickListener() {
      @Override
      public void onDataSelected(String item) {
        // Maps the chosen label back to an index, and any label other than the test and
        // development ones becomes 0; for example, with currentEnv 0, choosing the development
        // label gives toEnv 2 and switchEnv runs.
        int toEnv = 0;
        if (item.equals("测试环境")) {
          toEnv = 1;
        } else if (item.equals("开发环境")) {
          toEnv = 2;
        }
        // Picking the environment already in use does nothing, so no logout or restart happens.
        if (currentEnv != toEnv) {
          DebugActivity.this.switchEnv(toEnv, item);
        }
      }

      @Override
      public void onCancel() {
      }
    });
    dialog.show();
  }

  private void switchEnv(final int to, final String envName) {
    ConfirmDialog confirmDialog = new ConfirmDialog(this, "切换环境", "1、切换环境后当前账号失效 \n2、需要重启手机，重新初始化IM SDK", "取消", "确定");
    confirmDialog.show(new ConfirmDialog.ConfirmCallback() {
      @Override
      public void onConfirm() {
        ((UIButton) DebugActivity.this.findViewById(R.id.user_setting_env)).setText(envName);
        // Logs out and finishes first, then stores the new index and saves it explicitly, so the
        // value is in preferences before the relaunch is queued rather than waiting on onDestroy.
        DebugActivity.this.exitAfterEnvChange();
        DebugSettings.getInstance().launchCount = to;
        DebugSettings.getInstance().saveToPrefs(DebugActivity.this, DebugSettings.CACHE_KEY);
        // The relaunch waits 500 ms here and restartApp adds another 1000 ms, so the new task
        // starts about 1.5 s after confirmation.
        ThreadUtils.runOnUiThreadDelayed(() -> {
          restart();
        }, 500);
      }

      private void restart() {
        DebugActivity.this.restartApp();
      }

      @Override
      public void onCancel() {
      }
    });
  }

  private void exitAfterEnvChange() {
    // Logs the user out with the debug reason, then closes this screen.
    UserManager.getInstance().logout(UserManager.LogoutReason.debug);
    finish();
  }

  private void openWebBrowser() {
    // Starts the browser from whichever activity is current, not necessarily this one.
    Activity activity = AppContext.getCurrentActivity();
    Intent intent = new Intent(activity, DebugWebBrowserActivity.class);
    activity.startActivity(intent);
  }

  private void confirmMidasEnvSwitch(final boolean enabled) {
    ConfirmDialog dialog = new ConfirmDialog(this, "切换支付环境", "1. 切换支付环境需要重启App才能生效\n 2. midas沙箱环境充值金额需要在服务器的沙箱环境或测试环境查询\n 3. 注意midas环境和App服务环境一致！", "取消", "重启App");
    dialog.show(new ConfirmDialog.ConfirmCallback() {
      @Override
      public void onConfirm() {
        // The sandbox flag is saved before restartApp so the relaunched app reads the new value.
        DebugActivity.this.setMidasTestEnv(enabled);
        DebugActivity.this.restartApp();
      }

      @Override
      public void onCancel() {
        // Cancelling reverts the checkbox; the listener is detached during the revert so
        // setChecked does not call onCheckedChanged and reopen this dialog, then it is reattached.
        DebugActivity.this.midasTestEnvCheckBox.setOnCheckedChangeListener(null);
        DebugActivity.this.midasTestEnvCheckBox.setChecked(!enabled);
        DebugActivity.this.midasTestEnvCheckBox.setOnCheckedChangeListener(DebugActivity.this);
      }
    });
  }

  private void setMidasTestEnv(boolean enabled) {
    DebugSettings.getInstance().debugLogging = enabled;
    DebugSettings.getInstance().saveToPrefs(this, DebugSettings.CACHE_KEY);
  }

  private void restartApp() {
    // A no-argument Handler posts to the looper of the thread that builds it, so restartApp must
    // be called on a thread with a Looper; the launch follows 1000 ms later.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Asks the package manager for this app's launcher intent.
        Intent intent = DebugActivity.this.getPackageManager().getLaunchIntentForPackage(DebugActivity.this.getApplication().getPackageName());
        // With CLEAR_TASK the task's screens, the
        // login page that logout opened among them, close so the app starts over from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        DebugActivity.this.startActivity(intent);
      }
    }, 1000);
  }

  private void openHomepage(long userID) {
    Activity activity = AppContext.getCurrentActivity();
    Intent intent = new Intent(activity, MyHomePageActivity.class);
    // MyHomePageActivity receives the id under the extra key userID; the intent is built on the
    // current activity but started from this one.
    intent.putExtra("userID", userID);
    startActivity(intent);
  }

  private void openChatWithInputId() {
    String userIdStr = this.chatUserIdEditText.getText().toString();
    // Empty input does nothing and shows no toast.
    if (!StringUtils.isEmpty(userIdStr)) {
      final Activity activity = AppContext.getCurrentActivity();
      long userId = NumberParser.parseLong(userIdStr);
      // A parsed id of zero or below is rejected before any lookup.
      if (userId <= 0) {
        new ToastMessage(activity, "请输入正确的ID", ToastMessage.ToastType.ERROR).show();
        return;
      }
      List<Long> idList = new ArrayList<>();
      idList.add(Long.valueOf(userId));
      // Looks up the single id in UserInfoCache; both callbacks move to the UI thread before
      // showing toasts or navigating.
      UserInfoCache.getInstance().loadUsers(idList, new UserInfoCache.UserInfoCallback() {
        @Override
        public void onUsersLoaded(List<UserInfo> users) {
          ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A null or empty result counts as not found; otherwise only the first user goes to
              // the chat route, as a Parcelable under the key userInfo.
              if (users == null || users.size() == 0) {
                new ToastMessage(activity, "未找到该用户", ToastMessage.ToastType.ERROR).show();
              } else {
                DMRouter.getInstance().build("chat").withObject("userInfo", (Parcelable) users.get(0)).jump();
              }
            }
          });
        }

        @Override
        public void onLoadError(int code, String msg) {
          // The load error's code and message are dropped, and the user sees the same not-found
          // toast as for an empty result.
          ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              new ToastMessage(activity, "未找到该用户", ToastMessage.ToastType.ERROR).show();
            }
          });
        }
      });
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.debug_checkbox_midas_test_env:
        // The payment checkbox changes no setting here; confirmMidasEnvSwitch saves it on confirm
        // or reverts the box on cancel.
        confirmMidasEnvSwitch(isChecked);
        return;
      case R.id.debug_checkbox_show_report:
        // This flag goes straight to ReportMonitor and is not saved with DebugSettings.
        ReportMonitor.getInstance().setShowReport(isChecked);
        return;
      case R.id.debug_checkbox_show_roomid:
        // These two only change DebugSettings in memory, and onDestroy saves them.
        DebugSettings.getInstance().networkDebug = isChecked;
        return;
      case R.id.debug_checkbox_skip_verify:
        DebugSettings.getInstance().debugEnabled = isChecked;
        return;
      default:
        return;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.debug_btn_chat:
        openChatWithInputId();
        return;
      case R.id.debug_btn_jump_homepage:
        // Empty input is ignored; any other text is parsed and passed on without a range check.
        String userIdStr = this.userIdEditText.getText().toString();
        if (!StringUtils.isEmpty(userIdStr)) {
          openHomepage(NumberParser.parseLong(userIdStr));
          return;
        }
        return;
      case R.id.debug_btn_jump_room:
        // The room id text is parsed with no empty check and entered with a fixed last argument of
        // 1.
        RoomHelper.getInstance().enterRoomById(this, NumberParser.parseLong(this.roomIdEditText.getText().toString()), 1);
        return;
      case R.id.debug_btn_share_log:
        // Hands log sharing to Logger with this activity as context.
        Logger.getInstance().shareLog(this);
        return;
      default:
        return;
    }
  }

  @Override
  public boolean useNoTitleActionBar() {
    return true;
  }
}
