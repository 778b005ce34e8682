/*
 * Exercises RoomItemCache as a plain JVM test. Members are keyed by uid and kept in insertion
 * order, and they are updated and removed by uid rather than by object identity. filterByType
 * splits them into groups by role. The expected lists pin both membership and order.
 */
package com.ralrotia.eggplant.room.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.eggplant.model.UserInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

// The room's member cache that the IM events and the dialogs read (ROOM-08, ROOM-10, ROOM-19).
public class RoomItemCacheTest {

    private static RoomMember member(long uid, int role) {
        UserInfo info = new UserInfo();
        info.userId = uid;
        return new RoomMember(role, info);
    }

    @Test
    public void keepsTheFirstEntryPerUidAndReplacesInPlace() {
        RoomItemCache cache = new RoomItemCache();
        RoomMember a = member(1, 1);
        RoomMember b = member(2, 0);
        RoomMember c = member(3, 4);
        // Uid 2 appears twice; the first entry, b, wins and the later role-3 copy is dropped,
        // which leaves three entries.
        cache.addAll(Arrays.asList(a, b, c, member(2, 3)));
        assertEquals(3, cache.size());
        assertSame(b, cache.get(2));

        RoomMember newB = member(2, 2);
        // update puts the entry with the same uid back in its old slot, and an unknown uid such as
        // 9 is not added.
        cache.update(newB);
        cache.update(member(9, 0));
        assertEquals(Arrays.asList(a, newB, c), cache.getAll());
        assertSame(newB, cache.get(2));
        assertNull(cache.get(9));

        // Removal matches by uid, so a fresh object with uid 1 removes a.
        cache.remove(member(1, 0));
        assertNull(cache.get(1));
        assertEquals(Arrays.asList(newB, c), cache.getAll());
    }

    @Test
    public void filtersAudienceWaitingListAndOthers() {
        RoomItemCache cache = new RoomItemCache();
        RoomMember owner = member(1, 1);
        RoomMember viewer = member(2, 0);
        RoomMember waiting = member(3, 4);
        RoomMember guest = member(4, 2);
        cache.addAll(Arrays.asList(owner, viewer, waiting, guest));
        // Type 0 yields role 0, type 1 role 4, and type 2 roles 1 and 2 in insertion order; an
        // unknown type gives an empty list.
        assertEquals(List.of(viewer), cache.filterByType(0));
        assertEquals(List.of(waiting), cache.filterByType(1));
        assertEquals(List.of(owner, guest), cache.filterByType(2));
        assertEquals(0, cache.filterByType(7).size());
        // getOthers drops the entry whose uid matches the given member and keeps the rest in
        // order.
        assertEquals(List.of(viewer, waiting, guest), cache.getOthers(member(1, 0)));
    }
}
