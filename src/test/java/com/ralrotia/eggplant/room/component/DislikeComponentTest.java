/*
 * Checks on a bare component, with no activity or server, that the dislike view shows the
 * remaining-count tip only when bound to the member in the room's right seat, and is hidden when
 * bound to the owner.
 */
package com.ralrotia.eggplant.room.component;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.ChatRoom;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// ROOM-13: only the woman on the right seat gets the dislike button, with her chances left today.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class DislikeComponentTest {

    /**
     * Builds a member with only a uid and a role; every other user field keeps its default.
     */
    private static RoomMember member(long uid, int role) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        return new RoomMember(role, info);
    }

    @Test
    public void shownOnlyToTheRightSeatWithHerChances() {
        DislikeComponent dislike = new DislikeComponent(RuntimeEnvironment.getApplication());
        ChatRoom room = new ChatRoom(member(1, 1));
        RoomMember woman = member(3, 3);
        room.right = woman;
        // One chance is used before binding, so the tip below expects two left.
        woman.consumeChance(room);

        dislike.bind(room, woman);
        assertEquals(View.VISIBLE, dislike.getVisibility());
        assertEquals("今天还剩2次", ((TextView) dislike.findViewById(R.id.room_component_dislike_tip)).getText().toString());

        // Rebinding the same view to the owner, who is not in the right seat, must hide it again.
        dislike.bind(room, room.owner);
        assertEquals(View.GONE, dislike.getVisibility());
    }
}
