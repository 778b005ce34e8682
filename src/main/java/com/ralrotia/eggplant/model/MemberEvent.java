/*
 * Pairs a room member with an event type code and text content; the type defaults to 0.
 */
package com.ralrotia.eggplant.model;

public class MemberEvent extends PrefsModel {
    public RoomMember member;
    public int eventType = 0;
    public String content;

    public MemberEvent(int eventType, RoomMember member, String content) {
        this.eventType = eventType;
        this.member = member;
        this.content = content;
    }
}
