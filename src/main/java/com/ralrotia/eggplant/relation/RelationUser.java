/*
 * Holds the user id that the relation lists match and deduplicate on.
 */
package com.ralrotia.eggplant.relation;

public class RelationUser {
    public RelationUser(long _uid){
        userId = _uid;
    }

    public long userId;
}
