package com.ralrotia.eggplant.security.peach;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Who is reported and from where; travels to PeachActivity as the "peach_info" extra.
 */
public class PeachInfo implements Parcelable {
    /**
     * A MvpImpeachEnum.EnumScene number.
     */
    public int sceneType;
    public long targetUid;
    public String targetNick;
    public String targetAvatar;
    public int targetGender;

    public PeachInfo() {
    }

    protected PeachInfo(Parcel in) {
        sceneType = in.readInt();
        targetUid = in.readLong();
        targetNick = in.readString();
        targetAvatar = in.readString();
        targetGender = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sceneType);
        dest.writeLong(targetUid);
        dest.writeString(targetNick);
        dest.writeString(targetAvatar);
        dest.writeInt(targetGender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PeachInfo> CREATOR = new Creator<PeachInfo>() {
        @Override
        public PeachInfo createFromParcel(Parcel in) {
            return new PeachInfo(in);
        }

        @Override
        public PeachInfo[] newArray(int size) {
            return new PeachInfo[size];
        }
    };
}
