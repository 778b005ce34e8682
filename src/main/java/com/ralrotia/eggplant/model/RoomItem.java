/*
 * Summarizes a room for listing: its id, name, group id and type, plus the owner's and partner's
 * user info. It travels between components as a Parcelable and can also be stored through
 * PrefsModel.
 */
package com.ralrotia.eggplant.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoomItem extends PrefsModel implements Parcelable {

    public UserInfo ownerInfo;
    public UserInfo partnerInfo;
    public long roomId;
    public String roomName;
    public String groupId;
    public int type;

    public RoomItem(long roomId) {
        this.roomId = roomId;
    }

    /**
     * Reads in the same order writeToParcel writes: a long, two strings, two parcelables, then an
     * int. Both sides must change together.
     */
    protected RoomItem(Parcel in) {
        roomId = in.readLong();
        roomName = in.readString();
        groupId = in.readString();
        ownerInfo = in.readParcelable(RoomMember.class.getClassLoader());
        partnerInfo = in.readParcelable(RoomMember.class.getClassLoader());
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(roomId);
        dest.writeString(roomName);
        dest.writeString(groupId);
        // A null owner or partner is written as a null parcelable and read back as null.
        dest.writeParcelable(ownerInfo, 0);
        dest.writeParcelable(partnerInfo, 0);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RoomItem> CREATOR = new Creator<RoomItem>() {
        @Override
        public RoomItem createFromParcel(Parcel in) {
            return new RoomItem(in);
        }

        @Override
        public RoomItem[] newArray(int size) {
            return new RoomItem[size];
        }
    };
}
