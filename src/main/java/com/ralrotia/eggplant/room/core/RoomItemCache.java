/*
 * Keeps room members unique by uid, in insertion order, using a list for order and a map for
 * lookup. Every change updates both under one lock so they stay in step. Readers receive copies,
 * so callers can iterate without holding the lock. filterByType and getOthers work on such a
 * snapshot.
 */
package com.ralrotia.eggplant.room.core;

import com.ralrotia.eggplant.model.RoomMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomItemCache {

    private Object lock = new Object();
    private List<RoomMember> items = new ArrayList<>();
    private HashMap<Long, RoomMember> itemsById = new HashMap<>();

    public void add(RoomMember item) {
        if (item == null) {
            return;
        }

        synchronized (lock) {
            // A duplicate uid is ignored rather than replacing the stored member; update is the
            // way to replace one.
            if (!itemsById.containsKey(item.uid)) {
                itemsById.put(item.uid, item);
                items.add(item);
            }
        }
    }

    public void addAll(List<RoomMember> its) {
        if (its == null) {
            return;
        }

        // Each add takes the lock separately, so other threads can interleave between elements.
        for (int i = 0; i < its.size(); i++) {
            add(its.get(i));
        }
    }

    public RoomMember get(long uid) {
        synchronized (lock) {
            if (itemsById.containsKey(uid)) {
                return itemsById.get(uid);
            }
        }
        return null;
    }

    public void update(RoomMember item) {
        if (item == null) {
            return;
        }

        long uid = item.uid;

        synchronized (lock) {
            if (itemsById.containsKey(uid)) {
                RoomMember theItem = itemsById.get(uid);

                // Looks up the old object's position so the replacement keeps its place in the
                // order. indexOf matches by equals.
                int index = items.indexOf(theItem);
                if (index >= 0 && index < items.size()) {
                    items.set(index, item);

                    itemsById.put(uid, item);
                }
            }
        }
    }

    public List<RoomMember> getAll() {
        synchronized (lock) {
            return new ArrayList<>(items);
        }
    }

    // 0: members with role 0, 1: members with role 4, 2: all other roles
    public List<RoomMember> filterByType(int role) {
        // Works on a snapshot, so concurrent changes do not affect the loop. A role argument other
        // than 0, 1 or 2 matches nothing and returns an empty list.
        List<RoomMember> all = getAll();
        List<RoomMember> its = new ArrayList<>();

        for (RoomMember item : all) {
            if (role == 0) {
                if (item.role == 0) {
                    its.add(item);
                }
            } else if (role == 1) {
                if (item.role == 4) {
                    its.add(item);
                }
            } else if (role == 2) {
                if (item.role != 4 && item.role != 0) {
                    its.add(item);
                }
            }
        }

        return its;
    }

    public int size() {
        synchronized (lock) {
            return items.size();
        }
    }

    public List<RoomMember> getOthers(RoomMember self) {
        List<RoomMember> others = getAll();
        // Removes by equals from the snapshot copy only, so the cache itself is unchanged.
        others.remove(self);
        return others;
    }

    public void remove(RoomMember item) {
        // The item must be non-null; the lookup uses only its uid.
        removeById(item.uid);
    }

    public void removeById(long uid) {
        synchronized (lock) {
            if (itemsById.containsKey(uid)) {
                RoomMember theItem = itemsById.get(uid);

                int index = items.indexOf(theItem);
                if (index >= 0 && index < items.size()) {
                    items.remove(index);

                    itemsById.remove(uid);
                }
            }
        }
    }
}
