/*
 * Pairs a UserInfo with a numeric id in two public, mutable fields.
 */
package com.ralrotia.eggplant.room.gift;

import com.ralrotia.eggplant.model.UserInfo;

public class GiftUser {
    public UserInfo user;
    public long id;

    public GiftUser(UserInfo user, long id) {
        this.user = user;
        this.id = id;
    }
}
