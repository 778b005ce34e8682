/*
 * Carries a title, subtitle, bitmap icon and badge count on top of a member event, so one object
 * holds both the event data and what is drawn for it.
 */
package com.ralrotia.eggplant.common;

import android.graphics.drawable.BitmapDrawable;

import com.ralrotia.eggplant.model.MemberEvent;
import com.ralrotia.eggplant.model.RoomMember;

public class DrawableItem extends MemberEvent {
    public String title, subtitle;
    public BitmapDrawable icon;
    public int badgeCount;

    public DrawableItem(int entity, RoomMember member, String title, String subtitle,
                        BitmapDrawable icon, int count) {
        // The parent constructor gets an empty string as its third argument, so callers cannot set
        // that value through this constructor.
        super(entity, member, "");
        this.title = title;
        this.icon = icon;
        this.badgeCount = count;
        this.subtitle = subtitle;
    }
}
