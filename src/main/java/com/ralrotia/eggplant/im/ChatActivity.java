/*
 * Hosts the chat screen. It reads the DMChatInfo that ChatRouteInterceptor stores under
 * "chatInfo", uses it to fill the page-report fields, and places a ChatFragment that receives the
 * same extras into R.id.chat_main. About 200 ms after creation it registers the chat scene with
 * UserRegisterManager. Back presses go to BottomViewHelper first, and on destroy an event is
 * posted on the bus unless enterFrom is 1.
 */
package com.ralrotia.eggplant.im;

import android.os.Bundle;

import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.commonutils.WindowUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.bottomview.BottomViewHelper;
import com.ralrotia.eggplant.userRegister.auth.UserRegisterManager;
import com.ralrotia.report.PageReportManager;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportEventBuilder;
import com.ralrotia.route.DMRouteUri;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.Arrays;

/**
 * 聊天页
 */
@DMRouteUri(host = "chat", interceptor = ChatRouteInterceptor.class)
public class ChatActivity extends ReportBaseActivity {

    public static String EVENT_CHAT_ACTIVITY_EXIST = "EVENT_CHAT_ACTIVITY_EXIST";

    private DMChatInfo chatInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle bundle = getIntent().getExtras();

        // Without extras the layout is shown, but no fragment is added and no report fields are
        // set.
        if (bundle == null) {
            return;
        }

        chatInfo = (DMChatInfo) bundle.getSerializable("chatInfo");
        if (chatInfo != null) {
            // pageType and dataList are inherited report fields, later passed to reportPageHide in
            // onHide.
            pageType = "chat_thread";
            dataList = Arrays.asList(
                    new ReportEventBuilder.ReportParam("receiver_id", chatInfo.targetId + ""),
                    new ReportEventBuilder.ReportParam("enter_from", chatInfo.enterFrom + ""),
                    new ReportEventBuilder.ReportParam("chat_type", chatInfo.getChatTypeName())
            );
        }
        WindowUtils.applyStyle(this, -1);
        ChatFragment fragment = new ChatFragment();
        // The whole extras bundle, chatInfo included, becomes the fragment's arguments.
        fragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.chat_main, fragment).commitAllowingStateLoss();

        // A static method reference, so the delayed task holds no reference to this activity.
        AsyncTasks.runDelayed(ChatActivity::registerChatScene, 200);
    }

    @Override
    public boolean useNoTitleActionBar() {
        return false;
    }

    private static void registerChatScene() {
        UserRegisterManager manager = new UserRegisterManager();
        manager.register(UserRegisterManager.RegisterScene.CHAT, false);
    }

    @Override
    public void onBackPressed() {
        // If a bottom view consumes the back press, the activity does not finish.
        if (BottomViewHelper.handleBackPressed((this))) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatInfo != null && chatInfo.enterFrom != 1) {
            LiveEventBus.get(EVENT_CHAT_ACTIVITY_EXIST).post(0);
        }
    }

    @Override
    public void onHide() {
        PageReportManager.getInstance().reportPageHide(pageType, dataList);
    }
}
