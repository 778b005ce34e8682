package com.ralrotia.eggplant.room.video;

import static com.ralrotia.eggplant.mineTab.MineTestSupport.newAccount;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.pointAtBackend;
import static com.ralrotia.eggplant.mineTab.MineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The video seats: the owner's, the male and the female guest's tiles and their parts.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoSeatsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        pointAtBackend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered as the current activity before the seat views are built, since the views are
        // created after this.
        AppContextHolder.setCurrentActivity(activity);
    }

    /**
     * The role is passed first to RoomMember. In these tests role 2 appears on the gg seat, role 3
     * on the mm seat, and role 0 gets no seat at all.
     */
    private static RoomMember member(long uid, int role, String nick, int gender) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        info.nickName = nick;
        info.gender = gender;
        info.height = 180;
        info.city = "上海";
        return new RoomMember(role, info);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the room screen hears from the seats. */
    private static class Heard implements BaseVideoLayout.VideoEventListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onFollowButtonClicked(RoomMember roomItem) {
            events.add("follow " + roomItem.uid);
        }

        /**
         * The recorded labels do not follow the method names. The gift-area tap is logged as
         * "rank" and onVideoClickView as "gift", and the expected list in the first test uses
         * these labels.
         */
        @Override
        public void onVideoClickGiftArea(RoomMember roomItem) {
            events.add("rank " + roomItem.uid);
        }

        @Override
        public void onVideoClickView(RoomMember roomItem) {
            events.add("gift " + roomItem.uid);
        }

        @Override
        public void onVideoClickProfile(RoomMember roomItem) {
            events.add("card " + roomItem.uid);
        }

        @Override
        public void onMuteSelfButtonClicked(boolean muted) {
            events.add("mute " + muted);
        }

        @Override
        public void onLiveButtonClicked(boolean isPlaceHolderImage) {
            events.add("go live " + isPlaceHolderImage);
        }
    }

    // RGIFT-27: a guest's seat shows who sits there, reports taps, shows the volume, and empties again.
    @Test
    public void guestSeatShowsItsMemberAndEmptiesAgain() {
        VideoAreaLayout area = new VideoAreaLayout(activity);
        Heard heard = new Heard();
        area.setCallback(heard);
        View gg = area.findViewById(R.id.room_video_gg);
        // With no one seated, the gg seat shows its placeholder image.
        assertEquals(View.VISIBLE, gg.findViewById(R.id.video_placeholder_image_view).getVisibility());

        RoomMember guest = member(61, 2, "阿强", 0);
        // A seated role gets a non-null result from attachVideo.
        assertNotNull(area.attachVideo(guest));
        // getVideoView returns the very cloud view inside the gg seat, not a copy.
        assertSame(area.getVideoView(61), gg.findViewById(R.id.room_video_gg_cloudview));
        assertEquals("阿强", text(gg, R.id.room_video_gg_title));
        // The subtitle is compared with describeUser's own output using a space separator, so the
        // test follows that format whatever it is.
        assertEquals(RoomHelper.getInstance().describeUser(guest.userInfo, " "), text(gg, R.id.room_video_gg_subtitle));
        assertEquals(View.INVISIBLE, gg.findViewById(R.id.video_placeholder_image_view).getVisibility());

        // A volume level of 50 selects the sound_2 icon on the seat's microphone image.
        area.setVideoStatus(61, 50);
        ImageView volume = gg.findViewById(R.id.room_video_gg_micro_img);
        assertEquals(R.drawable.icon_room_live_video_sound_2, shadowOf(volume.getDrawable()).getCreatedFromResId());

        gg.findViewById(R.id.room_video_gg_cloudview).performClick();
        gg.findViewById(R.id.room_video_gg_gift_area).performClick();
        gg.findViewById(R.id.room_video_gg_imgview).performClick();
        // Tapping the empty mm seat's placeholder reports onLiveButtonClicked(false).
        area.findViewById(R.id.room_video_mm).findViewById(R.id.video_placeholder_image_view).performClick();
        assertEquals(Arrays.asList("gift 61", "rank 61", "card 61", "go live false"), heard.events);

        // Detaching resets the seat: the default title returns, the placeholder shows again, and
        // the cloud view goes GONE.
        area.detachVideo(61);
        assertNull(area.getVideoView(61));
        assertEquals("男嘉宾", text(gg, R.id.room_video_gg_title));
        assertEquals(View.VISIBLE, gg.findViewById(R.id.video_placeholder_image_view).getVisibility());
        assertEquals(View.GONE, gg.findViewById(R.id.room_video_gg_cloudview).getVisibility());
    }

    @Test
    public void seatsFollowTheRoleAndOnlyTheSelfSeatMutes() {
        VideoAreaLayout area = new VideoAreaLayout(activity);
        Heard heard = new Heard();
        area.setCallback(heard);
        // The audience role 0 is not seated, so attachVideo returns null.
        assertNull(area.attachVideo(member(70, 0, "观众", 1)));
        // Setting the signed-in user id to 71 makes the mm seat's member the user themself.
        com.ralrotia.eggplant.session.UserManager.getInstance().userId = 71;
        area.attachVideo(member(71, 3, "小美", 1));
        area.attachVideo(member(72, 1, "红娘", 1));
        View mm = area.findViewById(R.id.room_video_mm);
        assertEquals("小美", text(mm, R.id.room_video_mm_title));
        ImageView mmMic = mm.findViewById(R.id.room_video_mm_micro_img);
        // Only the user's own seat toggles. The tap swaps in the muted icon and reports mute true,
        // while the tap on the gm seat adds nothing.
        mmMic.performClick();
        assertEquals(R.drawable.room_icon_mic_mute, shadowOf(mmMic.getDrawable()).getCreatedFromResId());
        // someone else's seat cannot be muted from here
        area.findViewById(R.id.room_video_gm).findViewById(R.id.room_video_gm_micro_img).performClick();
        assertEquals(Arrays.asList("mute true"), heard.events);

        // releaseAll empties every seat, so mm shows its default title again and member 72 no
        // longer has a view.
        area.releaseAll();
        assertEquals("女嘉宾", text(mm, R.id.room_video_mm_title));
        assertNull(area.getVideoView(72));
    }

    // RGIFT-28: the top contributors' avatars fill the middle slot first, then left and right.
    @Test
    public void contributorsFillTheSlotsInOrder() throws Exception {
        // The contributor slots are filled from user ids that must first be looked up on the
        // backend, so the test waits for them.
        VideoGiftAreaView area = new VideoGiftAreaView(activity);
        View middle = area.findViewById(R.id.room_video_gift_middle_container);
        View left = area.findViewById(R.id.room_video_gift_left_container);
        View right = area.findViewById(R.id.room_video_gift_right_container);
        List<Long> uids = Arrays.asList(newAccount("甲", 0, "北京", "北京").userId,
                newAccount("乙", 0, "北京", "北京").userId, newAccount("丙", 0, "北京", "北京").userId);
        area.loadContributors(uids);
        // Waits until the left slot is shown, then expects the middle and right slots to be
        // visible as well.
        waitFor(() -> left.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, middle.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());

        // With a single contributor, the left and right slots become GONE.
        area.showContributors(Arrays.asList(new UserInfo()));
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        area.hideSlots();
        // hideSlots leaves the middle slot INVISIBLE rather than GONE, so it still takes up its
        // space.
        assertEquals(View.INVISIBLE, middle.getVisibility());
    }

    // RGIFT-29: the seat header shows the user, lights the voice rings while speaking, and reports taps.
    @Test
    public void seatHeaderShowsUserVoiceAndTaps() {
        VideoUserInfoView header = new VideoUserInfoView(activity);
        List<String> taps = new ArrayList<>();
        header.setCallback(new VideoUserInfoView.ClickListener() {
            @Override
            public void onAvatarClick() {
                taps.add("avatar");
            }

            @Override
            public void onFollowClick() {
                taps.add("follow");
            }
        });
        UserInfo user = member(81, 3, "小雪", 1).userInfo;
        header.bindUserInfo(user);
        assertEquals("小雪", header.titleView.getText().toString());
        assertEquals(RoomHelper.getInstance().describeUser(user, " "), header.subtitleView.getText().toString());
        // A level of 20 lights the voice rings, while a level of 2 hides them as INVISIBLE.
        header.setVoiceActive(20);
        assertEquals(View.VISIBLE, header.voiceView.getVisibility());
        header.setVoiceActive(2);
        assertEquals(View.INVISIBLE, header.voiceView.getVisibility());
        header.avatarView.performClick();
        header.followButton.performClick();
        assertEquals(Arrays.asList("avatar", "follow"), taps);

        // The gender set before resetInfo picks the default title. For 1, resetInfo shows "女嘉宾",
        // the waiting subtitle and a GONE follow button.
        header.setGender(1);
        header.resetInfo();
        assertEquals("女嘉宾", header.titleView.getText().toString());
        assertEquals("等待嘉宾上麦", header.subtitleView.getText().toString());
        assertEquals(View.GONE, header.followButton.getVisibility());
    }
}
