/*
 * Binds a LiveButtonComponent to a hand-made ChatRoom and member, then alternates performAction
 * with role changes and refreshState while recording each callback. Each callback adds a short tag
 * to asked, so a test checks both which actions fired and that nothing fired where the button
 * should stay idle. setUp makes the owner uid 1 with gender 1 and role 1, shared by every test.
 */
package com.ralrotia.eggplant.room.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.button.UIButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

// The mic button under the videos: its label and the action a tap asks for follow the member's
// role (ROOM-09 apply, ROOM-13 leave, ROOM-14 free seat), and the owner never sees it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class LiveButtonComponentTest {
    /**
     * Callback tags in call order; "go" carries the seat location passed to onGoLive.
     */
    private final List<String> asked = new ArrayList<>();
    private LiveButtonComponent button;
    private ChatRoom room;

    private final LiveButtonComponent.ButtonCallback callback = new LiveButtonComponent.ButtonCallback() {
        @Override public void onStopLive() { asked.add("stop"); }
        @Override public void onGoLive(int loc) { asked.add("go" + loc); }
        @Override public void onFreeLive() { asked.add("free"); }
        @Override public void onResumeLive() { asked.add("resume"); }
    };

    private static RoomMember member(long uid, int gender, int role) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        info.gender = gender;
        return new RoomMember(role, info);
    }

    private String label() {
        return ((UIButton) button.findViewById(R.id.room_component_live_btn_btn)).getText();
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Before
    public void setUp() {
        button = new LiveButtonComponent(RuntimeEnvironment.getApplication());
        room = new ChatRoom(member(1, 1, 1));
    }

    @Test
    public void audienceAppliesThenWaitsWithoutAction() {
        RoomMember me = member(2, 1, 0);
        button.bind(room, me, callback);
        assertEquals(text(R.string.cfg_room_live_btn_title_up), label());
        button.performAction();
        // The role is changed in place and the view refreshed; at role 4 the label reads success
        // and the next tap adds nothing, leaving only go0.
        me.role = 4;
        button.refreshState();
        assertEquals(text(R.string.cfg_room_live_btn_title_success), label());
        button.performAction();
        assertEquals(List.of("go0"), asked);
    }

    @Test
    public void freeSeatGrabbedThenLeftAsFreeWhilePaidSeatLeavesAsPaid() {
        RoomMember man = member(3, 0, 0);
        // A quota of one shows the free-seat tip before any tap.
        man.setQuota(1);
        button.bind(room, man, callback);
        assertEquals(View.VISIBLE, button.findViewById(R.id.room_component_live_btn_free_tip).getVisibility());
        button.performAction();
        man.role = 2;
        button.refreshState();
        assertEquals(text(R.string.cfg_room_live_btn_title_down), label());
        // The same member, now at role 2, gets the down label, and this tap asks resume rather
        // than free or stop.
        button.performAction();

        LiveButtonComponent paid = new LiveButtonComponent(RuntimeEnvironment.getApplication());
        RoomMember woman = member(4, 1, 3);
        paid.bind(room, woman, callback);
        paid.performAction();
        // Three taps in order: the quota member at role 0 asks free, the same member at role 2
        // asks resume, and the role-3 member on a second button asks stop.
        assertEquals(List.of("free", "resume", "stop"), asked);
    }

    @Test
    public void ownerNeverSeesTheButton() {
        button.bind(room, room.owner, callback);
        assertEquals(View.GONE, button.getVisibility());
        // A tap on the owner's hidden button must not reach any callback.
        button.performAction();
        assertEquals(0, asked.size());
    }
}
