package com.ralrotia.eggplant.room;

import static com.ralrotia.eggplant.room.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrotia.eggplant.model.RoomItem;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.eggplant.session.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

// Getting into a room: one's own (ROOM-01) and someone else's (ROOM-03).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // UIButton decodes its missing background ids, which only the real BitmapFactory answers
public class RoomEntryTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        RoomTestSupport.startBackend();
        RoomHelper.getInstance().setInRoom(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        RoomHelper.getInstance().setInRoom(false);
    }

    private static void signIn(UserInfo user) {
        UserManager.getInstance().userInfo = user;
        UserManager.getInstance().userId = user.userId;
    }

    private ShadowActivity.IntentForResult awaitRoomScreen() throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await("the room screen", () -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        assertEquals(RoomActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(4097, started[0].requestCode);
        return started[0];
    }

    // ROOM-01
    @Test
    public void matchmakerOpensHerOwnRoom() throws Exception {
        UserInfo me = RoomTestSupport.signUp("红娘小美", 1);
        signIn(me);
        boolean[] verified = {false};
        UserManager.getInstance().updateVerification("王芳", "11010119900101123X");
        await("verified", () -> {
            UserManager.getInstance().checkVerification(v -> verified[0] = v);
            return verified[0];
        });
        RuntimeEnvironment.getApplication().getSharedPreferences("ROOM_STORE_KEY", Context.MODE_PRIVATE)
                .edit().putBoolean("SIGN_CONTRACT", true).commit();

        RoomHelper.getInstance().enterRoomFlow(host);
        Intent intent = awaitRoomScreen().intent;
        assertNull(intent.getParcelableExtra("roomItem"));
        assertTrue(RoomHelper.getInstance().isInRoom());

        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        RoomButler butler = room.getRoomButler();
        await("the room", () -> butler.roomInfo != null && butler.roomInfo.roomId > 0);
        assertEquals(me.userId, butler.roomInfo.owner.uid);
        assertEquals(1, butler.roomUser.role);
        assertNotNull(butler.roomInfo.groupId);
    }

    // ROOM-03
    @Test
    public void viewerJoinsSomeonesRoom() throws Exception {
        UserInfo owner = RoomTestSupport.signUp("红娘小丽", 1);
        long roomId = RoomTestSupport.openRoom(owner);
        UserInfo me = RoomTestSupport.signUp("小明", 0);
        signIn(me);

        RoomHelper.getInstance().enterRoomById(host, roomId, 1);
        Intent intent = awaitRoomScreen().intent;
        assertEquals(roomId, ((RoomItem) intent.getParcelableExtra("roomItem")).roomId);

        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        RoomButler butler = room.getRoomButler();
        await("the members", () -> butler.userList.size() == 2);
        assertEquals(owner.userId, butler.roomInfo.owner.uid);
        assertEquals(0, butler.roomUser.role);
        assertTrue(RoomTestSupport.shownComments(room).contains("小明 进入房间"));
    }
}
