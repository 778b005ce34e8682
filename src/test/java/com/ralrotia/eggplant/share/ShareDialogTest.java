/*
 * Exercises the share sheet that ShareDialogBuilder creates, in its channel form and its friends
 * form, for the live room set up in setUp. The channel form is checked for its title and for which
 * channel buttons it shows, and a Qzone share is followed through ShareTransparentActivity to its
 * result. The friends form is checked with a mutual follow, through the confirmation dialog and
 * down to the custom IM message that lands in the friend's conversation. It is also checked with
 * no friends at all. Every share outcome reaches the results list through the listener that open
 * registers.
 */
package com.ralrotia.eggplant.share;

import static com.ralrotia.eggplant.im.ImTestSupport.login;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.signIn;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.im.IMManager;
import com.ralrotia.eggplant.im.ShareMessageSender;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.relation.FollowApi;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.share.utils.ShareTransparentActivity;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class ShareDialogTest {
    /**
     * Collects each ShareResultInfo passed to the result listener, in arrival order; tests wait on
     * its size.
     */
    private final List<ShareResultListener.ShareResultInfo> results = new ArrayList<>();
    private Activity activity;
    private ShareInfo room;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        // The activity is made current so that code reading the current activity finds it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setCurrentActivity(activity);
        // a live room as the room's share button describes it
        room = new ShareInfo();
        room.roomId = 100321;
        room.coverUrl = "http://127.0.0.1:9/owner.png";
        room.nickName = "小红";
        room.title = "来直播间一起聊聊吧";
        room.content = "小红的直播间正在热聊，快来看看";
        room.firstAvatarUrl = "http://127.0.0.1:9/guest.png";
    }

    /**
     * Builds and shows the friends sheet or the channel sheet, and idles the main looper so posted
     * UI work runs. It returns the dialog Robolectric saw shown last, which is what the tests
     * inspect.
     */
    private Dialog open(boolean friends) {
        ShareDialogBuilder builder = new ShareDialogBuilder().setShareInfo(room).setResultListener(results::add);
        Dialog dialog = friends ? builder.createFriendsDialog(activity) : builder.createChannelDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    // IMPAY-10: the sheet offers the channels, and a share through Qzone comes back as a Qzone share.
    @Test
    public void sheetSharesThroughTheChosenChannel() {
        Dialog sheet = open(false);
        assertEquals("分享到", ((TextView) sheet.findViewById(R.id.share_title)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.share_channel_wechat).getVisibility());
        sheet.findViewById(R.id.share_channel_qzone).performClick();
        // Robolectric only records started activities, so the test reads the intent the Qzone
        // button fired and launches ShareTransparentActivity with it itself.
        Intent toShare = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareTransparentActivity.class.getName(), toShare.getComponent().getClassName());
        Robolectric.buildActivity(ShareTransparentActivity.class, toShare).setup();
        waitFor(() -> results.size() == 1);
        // The result expected for a Qzone share has type 4 and status 0.
        assertEquals(4, results.get(0).type);
        assertEquals(0, results.get(0).status);
    }

    @Test
    public void onlyTheFlaggedChannelsAreOffered() {
        // With flags 2 | 8, that is 10, the timeline channel is expected to stay visible while
        // friends, QQ and Qzone are hidden.
        room.channelFlags = 2 | 8;
        room.dialogTitle = "邀请好友";
        Dialog sheet = open(false);
        assertEquals("邀请好友", ((TextView) sheet.findViewById(R.id.share_title)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.share_channel_timeline).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.share_channel_friends).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.share_channel_qq).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.share_channel_qzone).getVisibility());
    }

    /**
     * Follows uid as the signed-in user and waits for either callback; a failed follow is stored
     * as false and not asserted.
     */
    private static void follow(long uid) {
        AtomicReference<Boolean> done = new AtomicReference<>();
        RelationManager.getInstance().follow(uid, new FollowApi.FollowCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                done.set(false);
            }
        });
        waitFor(() -> done.get() != null);
    }

    // IMPAY-09: a room shared to a friend arrives in the chat with that friend.
    @Test
    public void roomSharedToAFriendArrivesInTheirChat() throws Exception {
        UserInfo me = newAccount("我", 0, "广东", "深圳");
        UserInfo her = newAccount("小红", 1, "广东", "广州");
        RelationManager.getInstance().followTimestamps.clear();
        // Each account follows the other, her first and then me, so that me ends up signed in with
        // her as the single friend the list expects.
        signIn(her);
        follow(me.userId);
        signIn(me);
        follow(her.userId);
        RelationManager.getInstance().clearFriends();
        // IM is set up and logged in as me before the sheet opens, since the share ends in an IM
        // message to her.
        IMManager.init(RuntimeEnvironment.getApplication(), 1400000001);
        login(me.userId);

        Dialog dialog = open(true);
        RecyclerView list = dialog.findViewById(R.id.share_friends_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out by hand before getChildAt(0) is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = list.getChildAt(0);
        assertEquals("小红", ((TextView) row.findViewById(R.id.share_friend_item_name)).getText().toString());
        // The info line joins age, height and place with '|', the place being her province and
        // city run together.
        assertEquals("25岁|0cm|广东广州", ((TextView) row.findViewById(R.id.share_friend_item_info)).getText().toString());
        row.findViewById(R.id.share_friend_checkbox).performClick();
        dialog.findViewById(R.id.share_confirm).performClick();

        // Confirming the selection opens a second dialog that names the chosen friend; the share
        // result arrives after its OK button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("你确定要分享给小红吗？", ((TextView) confirm.findViewById(R.id.room_dialog_confirm_title)).getText().toString());
        confirm.findViewById(R.id.room_dialog_confirm_ok_btn).performClick();
        waitFor(() -> results.size() == 1);
        // A friend share reports type 0 and carries the friend's userId.
        assertEquals(0, results.get(0).type);
        assertEquals(0, results.get(0).status);
        assertEquals(her.userId, results.get(0).userId);

        TIMMessage sent = TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(her.userId)).getLastMsg();
        // The last C2C message in the conversation keyed by her id is decoded as a share card. Its
        // message is the room content after a fixed prefix, iconUrl1 is the cover and iconUrl2 the
        // first avatar.
        ShareMessageSender.ShareInfo card = ShareMessageSender.ShareInfo.deserialize(((TIMCustomElem) sent.getElement(0)).getData());
        assertEquals(100321, card.roomId);
        assertEquals("给你分享了一个直播间：小红的直播间正在热聊，快来看看", card.message);
        assertEquals("http://127.0.0.1:9/owner.png", card.iconUrl1);
        assertEquals("http://127.0.0.1:9/guest.png", card.iconUrl2);
    }

    @Test
    public void noFriendsShowsTheEmptyState() throws Exception {
        UserInfo lonely = newAccount("独行", 0, "广东", "深圳");
        signIn(lonely);
        RelationManager.getInstance().clearFriends();
        Dialog dialog = open(true);
        waitFor(() -> dialog.findViewById(R.id.share_friends_empty).getVisibility() == View.VISIBLE);
        // With no friend to select, the confirm button closes the sheet.
        dialog.findViewById(R.id.share_confirm).performClick();
        assertEquals(false, dialog.isShowing());
    }
}
