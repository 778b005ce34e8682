/*
 * Parcelable snapshot of a seek bar's range settings and its two positions. It is written after
 * the superclass state and read back through CREATOR in the same field order.
 */
package com.ralrotia.ui.seekbar;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class SavedState extends View.BaseSavedState {
    public float minValue;
    public float maxValue;
    public float interval;
    public int stepsCount;
    public float leftPosition;
    public float rightPosition;

    public SavedState(Parcelable superState) {
        super(superState);
    }

    private SavedState(Parcel in) {
        super(in);
        // Reads must follow the exact order of writeToParcel (three floats, an int, then two
        // floats); reordering either side shifts every later value.
        minValue = in.readFloat();
        maxValue = in.readFloat();
        interval = in.readFloat();
        stepsCount = in.readInt();
        leftPosition = in.readFloat();
        rightPosition = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeFloat(minValue);
        out.writeFloat(maxValue);
        out.writeFloat(interval);
        out.writeInt(stepsCount);
        out.writeFloat(leftPosition);
        out.writeFloat(rightPosition);
    }

    /**
     * Android requires this static CREATOR field to rebuild the state from a Parcel when the view
     * is restored.
     */
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
