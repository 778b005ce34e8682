/*
 * Shows the task center page for the current user: a back button, a background image, and the
 * user's avatar, nickname and ID. A master-task section appears only when the user's avatar is
 * ready. A teach button opens the apprentice web page. Its URL is built from the user's ID and
 * URL-encoded nickname, added after the account server URL, and opened in WebBrowserActivity, and
 * each click is reported.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.eggplant.jsapi.WebBrowserActivity;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.button.UIButton;

import java.net.URLEncoder;

/**
 * 任务中心
 */
public class TaskCenterActivity extends ReportBaseActivity implements View.OnClickListener {
    private NavigationBar navBar;
    private UIButton teachButton;
    private ImageView bgImage;
    private ImageView userIconView;
    private TextView userNameView;
    private TextView userIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pageType is inherited from ReportBaseActivity. It is set right after super.onCreate and
        // before the layout is built.
        pageType = "task_center";
        setContentView(R.layout.activity_task_center);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        navBar = findViewById(R.id.task_center_nav_bar);
        bgImage = findViewById(R.id.task_center_bg);
        teachButton = findViewById(R.id.task_center_teach_btn);
        userIconView = findViewById(R.id.task_center_user_icon);
        userNameView = findViewById(R.id.task_center_user_name);
        userIdView = findViewById(R.id.task_center_user_id);
        UIButton leftButton = navBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        leftButton.setContentMode(1);
        leftButton.setBackgroundResource(R.drawable.task_center_icon_back);
        SafeImageLoader.loadImage(this, R.drawable.task_center_bg, bgImage);
        // If there is no user info, the avatar, name and ID views keep whatever the layout gives
        // them. With a userId of 1234, the ID view shows "ID:1234".
        UserInfo userInfo = UserManager.getInstance().userInfo;
        if (userInfo != null) {
            SafeImageLoader.loadImage(this, userInfo.getAvatarUri(), userIconView);
            userNameView.setText(userInfo.nickName);
            userIdView.setText("ID:" + userInfo.userId);
        }
        teachButton.setOnClickListener(this);
        showMasterTaskEntry();
    }

    /**
     * The master task view is made visible only when the avatar is ready. Otherwise it keeps its
     * visibility from the layout.
     */
    private void showMasterTaskEntry() {
        boolean isAvatarReady = UserManager.getInstance().isAvatarReady();
        if (!isAvatarReady) {
            return;
        }
        findViewById(R.id.master_task_view).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the teach button is registered with this listener, so clicks with any other view ID
        // do nothing.
        if (v.getId() == R.id.task_center_teach_btn) {
            openApprenticePage();
        }
    }

    private void openApprenticePage() {
        UserInfo userInfo = UserManager.getInstance().userInfo;
        // With no user info, no page is opened and no report is sent.
        if (userInfo == null) {
            return;
        }
        // The unencoded URL is built first as a fallback, and it is kept if encoding throws. With
        // uid 42 and name "A B", encoding gives "?uid=42&name=A+B", since URLEncoder turns a space
        // into "+".
        String url = String.format("/qiezi_web/html/master/index.html?uid=%s&name=%s", userInfo.userId + "", userInfo.nickName);
        try {
            url = String.format("/qiezi_web/html/master/index.html?uid=%s&name=%s", userInfo.userId + "", URLEncoder.encode(userInfo.nickName, "UTF-8"));
        } catch (Exception e) {
            Logger.error("TaskCenterActivity Exception:", e.toString());
        }
        // The path starts with "/", so it is appended directly to the server URL.
        url = AccountManager.getInstance().getServerUrl() + url;
        // The browser is started from whichever activity is on top, not from this one.
        Activity activity = AppContext.getTopActivity();
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("pageType", "task_center_apprentice_page");
        activity.startActivity(intent);
        // The click is reported after the page is started, with null as the second argument.
        ReportSender.send("task_center_apprentice_option_click", null);
    }

}
