package com.ralrotia.ui.wheelpicker.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralrotia.ui.wheelpicker.WheelPicker;

import java.util.List;

/**
 * Industry and job wheels (data: assets/jobs.json); turning the industry refills the jobs.
 */
public class WheelJobsPicker extends MultipleWheelPicker {
    // no initialiser: set from the super constructor, through initWheelPickers
    private List<WheelData.Group> industries;

    public WheelJobsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initWheelPickers() {
        industries = WheelData.load(getAssetManager(), "jobs.json", "job");
        getWheelPicker(0).setData(WheelData.names(industries));
        getWheelPicker(1).setData(industries.isEmpty() ? null : industries.get(0).items);
    }

    @Override
    protected void configurePicker(int indexPos, @NonNull WheelPicker current, @Nullable final WheelPicker next) {
        if (next != null) {
            current.setOnItemSelectedListener((picker, data, position) -> {
                next.setData(industries.get(position).items);
                next.setSelectedItemPosition(0);
            });
        }
    }

    @Override
    protected int getWheelPickerNum() {
        return 2;
    }

    public String getJobName() {
        return WheelData.current(getWheelPicker(1));
    }
}
