/*
 * Checks that the model classes keep their fields across each way they are stored or sent: shared
 * preferences, the protobuf user message, and Parcels. It also checks the profile rules on
 * UserInfo and the seat and chance rules on RoomMember and ChatRoom. The user helper builds each
 * test's profile, so every expected nickname, icon URL and age below follows from the uid passed
 * to it.
 */
package com.ralrotia.eggplant.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import bellenor.QzRoomComm;
import bellenor.QzUserComm;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelTest {

    /**
     * Builds a profile whose nickname and icon follow from the uid, so uid 42 gives "n42" and
     * ".../42.jpg". The age of 30 goes through setAge, so that tests can check getAge after a
     * round trip.
     */
    private static UserInfo user(long uid, int gender) {
        UserInfo user = new UserInfo();
        user.userId = uid;
        user.gender = gender;
        user.nickName = "n" + uid;
        user.iconUrl = "http://cdn.example/" + uid + ".jpg";
        user.setAge(30);
        return user;
    }

    // LOGIN-24: a saved profile reads back whole; a key never saved reads back as nothing.
    @Test
    public void savedProfileReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        UserInfo saved = user(42, 1);
        saved.loginType = 2;
        saved.openId = "wx-open";
        saved.save(context);
        // Reads back under the class's own name as the key, the same key the test expects save to
        // have written.
        UserInfo read = (UserInfo) new UserInfo().loadFromPrefs(context, UserInfo.class.getName());
        assertEquals(42, read.userId);
        assertEquals("n42", read.nickName);
        assertEquals(30, read.getAge());
        assertEquals(2, read.loginType);
        assertEquals("wx-open", read.openId);
        // A key that was never written gives null rather than an empty profile.
        assertNull(new UserInfo().loadFromPrefs(context, "never.saved"));
    }

    @Test
    public void protoAndParcelKeepTheProfile() {
        UserInfo user = user(7, 0);
        user.makeMatcher = 1;
        // Round trip through the protobuf user message; makeMatcher and the age set through setAge
        // are expected to survive it.
        UserInfo back = UserInfo.fromQZUserInfo(user.toQZUserInfo());
        assertEquals(7, back.userId);
        assertEquals(30, back.getAge());
        assertEquals(1, back.makeMatcher);
        // A default, empty proto message maps to uid 0 rather than failing.
        assertEquals(0, UserInfo.fromQZUserInfo(QzUserComm.QZUserInfo.getDefaultInstance()).userId);

        RoomItem item = new RoomItem(9);
        item.ownerInfo = user;
        item.groupId = "cover";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; without it the read would start at the end of what
        // was written.
        parcel.setDataPosition(0);
        RoomItem read = RoomItem.CREATOR.createFromParcel(parcel);
        assertEquals(9, read.roomId);
        assertEquals("n7", read.ownerInfo.nickName);
        // partnerInfo was never set, so it is written as absent and reads back as null.
        assertNull(read.partnerInfo);
    }

    // A profile passed through a Parcel (an Intent extra) keeps its login and card fields.
    @Test
    public void parcelKeepsLoginAndCardFields() {
        UserInfo user = user(8, 1);
        user.loginType = 2;
        user.openId = "wx-open";
        user.vip = true;
        user.signature = "hello";
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Unlike the RoomItem case, this writes the UserInfo on its own, which covers the login
        // and card fields.
        UserInfo read = UserInfo.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.loginType);
        assertEquals("wx-open", read.openId);
        assertTrue(read.isVip());
        assertEquals("hello", read.signature);
    }

    @Test
    public void profileRules() {
        UserInfo user = user(1, 0);
        // A plain icon URL gets the 300x300 thumbnail suffix appended; a URL that already carries
        // a query, as on the next line, is returned unchanged.
        assertEquals("http://cdn.example/1.jpg?imageMogr2/thumbnail/!300x300r", user.getAvatarUri().toString());
        user.iconUrl = "http://cdn.example/1.jpg?nfc=1";
        assertEquals(user.iconUrl, user.getAvatarUri().toString());
        // isNfcAllowed is false both for an icon URL carrying nfc=1 and for an empty one.
        assertFalse(user.isNfcAllowed());
        user.iconUrl = "";
        assertFalse(user.isNfcAllowed());

        user.height = 170;
        user.weight = 60;
        user.income = "1w";
        user.job = "it";
        user.marriage = 0;
        user.homeCity = "深圳";
        user.city = "深圳";
        user.houseSituation = "有房";
        // Every field above is filled, so the missing home province alone keeps isFullyFilled
        // false; setting it turns the result true.
        assertFalse("no home province yet", user.isFullyFilled());
        user.homeProvince = "广东";
        assertTrue(user.isFullyFilled());
    }

    @Test
    public void roomSeatsAndChances() {
        QzRoomComm.QZRoomUserInfo guest = QzRoomComm.QZRoomUserInfo.newBuilder()
                .setUserInfo(user(5, 0).toQZUserInfo()).setRoomRole(2).addAllGiftList(Arrays.asList(3L, 4L)).build();
        RoomMember right = RoomMember.fromProto(guest);
        assertEquals(5, right.uid);
        // toProto gives a message equal to the source, so the role of 2 and both gift ids survive.
        assertEquals(guest, right.toProto());
        ChatRoom room = ChatRoom.fromProto(QzRoomComm.QZRoomInfo.newBuilder().setRoomID(11).setGroupID("g").build(),
                new RoomMember(1, user(1, 1)));
        assertEquals("g", room.groupId);
        // A member who is not yet seated as the room's right side cannot use a chance.
        assertFalse(right.canUseChance(room));
        room.right = right;
        assertEquals(Arrays.asList(room.owner, right), room.getMembers());
        // Five consumeChance calls are expected to bring the count to 0.
        for (int i = 0; i < 5; i++) {
            right.consumeChance(room);
        }
        assertEquals(0, right.getChances());
        // A room with only the owner and the right seat filled is expected not to count as full.
        assertFalse(room.isFull());
    }
}
