/*
 * Carries a user's partner search conditions: age, height and income bounds plus a work location.
 * An instance is built from a SeekConditions message and can absorb another set through mergeFrom.
 * It moves between components as a Parcelable and can be stored through PrefsModel serialization.
 * Numeric fields start at -1, and the merge and completeness checks treat any value that is not
 * above zero as unset.
 */
package com.ralrotia.eggplant.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.common.utils.text.StringUtils;

import bellenor.QzUserComm;

public class FriendConditionInfo extends PrefsModel implements Parcelable, Cloneable {

    /**
     * Fixing the serial version keeps data saved through PrefsModel readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 3703058503355959653L;

    public int ageMin = -1;
    public int ageMax = -1;
    public String workProvince;
    public String workCity;
    public int heightMin = -1;
    public int heightMax = -1;
    public int incomeExp = -1;

    public FriendConditionInfo() {}

    public static FriendConditionInfo fromSeekConditions(QzUserComm.SeekConditions conditions) {
        FriendConditionInfo conditionInfo = new FriendConditionInfo();
        conditionInfo.ageMin = conditions.getAgeMin();
        conditionInfo.ageMax = conditions.getAgeMax();
        conditionInfo.workCity = conditions.getWorkCity();
        conditionInfo.workProvince = conditions.getWorkProvince();
        conditionInfo.heightMin = conditions.getHeightMin();
        conditionInfo.heightMax = conditions.getHeightMax();
        conditionInfo.incomeExp = conditions.getIncomeExp();

        return conditionInfo;
    }

    /**
     * Copies only the fields of another that are set, meaning numbers above zero and non-empty
     * strings. For example, merging ageMin 25 and ageMax -1 into ageMin 20 and ageMax 30 gives 25
     * and 30. another must not be null.
     */
    public void mergeFrom(FriendConditionInfo another) {
        if (another.ageMin > 0) {
            this.ageMin = another.ageMin;
        }
        if (another.ageMax > 0) {
            this.ageMax = another.ageMax;
        }
        if (!StringUtils.isEmpty(another.workCity)) {
            this.workCity = another.workCity;
        }
        if (!StringUtils.isEmpty(another.workProvince)) {
            this.workProvince = another.workProvince;
        }
        if (another.heightMin > 0) {
            this.heightMin = another.heightMin;
        }
        if (another.heightMax > 0) {
            this.heightMax = another.heightMax;
        }
        if (another.incomeExp > 0) {
            this.incomeExp = another.incomeExp;
        }
    }

    /**
     * Requires every numeric bound to be positive and a work city to be present; workProvince is
     * not checked, so a city alone is enough.
     */
    public boolean isComplete() {
        if (ageMin > 0 && ageMax > 0 && !StringUtils.isEmpty(workCity) &&
                heightMin > 0 && heightMax > 0 && incomeExp > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them: two strings, then five ints.
     * Changing one side without the other misaligns every later field.
     */
    protected FriendConditionInfo(Parcel in) {
        workProvince = in.readString();
        workCity = in.readString();
        ageMin = in.readInt();
        ageMax = in.readInt();
        heightMin = in.readInt();
        heightMax = in.readInt();
        incomeExp = in.readInt();
    }

    public static final Creator<FriendConditionInfo> CREATOR = new Creator<FriendConditionInfo>() {
        @Override
        public FriendConditionInfo createFromParcel(Parcel in) {
            return new FriendConditionInfo(in);
        }

        @Override
        public FriendConditionInfo[] newArray(int size) {
            return new FriendConditionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.workProvince);
        parcel.writeString(this.workCity);
        parcel.writeInt(this.ageMin);
        parcel.writeInt(this.ageMax);
        parcel.writeInt(this.heightMin);
        parcel.writeInt(this.heightMax);
        parcel.writeInt(this.incomeExp);
    }

    @Override
    public Object clone() {
        // Returns a shallow copy whose String fields are shared with the original. Since the class
        // implements Cloneable, super.clone does not throw here; null would come back only if it
        // did.
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return obj;

    }
}
