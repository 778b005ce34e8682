package com.ralrotia.ui.wheelpicker.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralrotia.ui.wheelpicker.WheelPicker;

import java.util.List;

/**
 * Province and city wheels (data: assets/region.json); turning the province refills the cities.
 */
public class WheelAreaPicker extends MultipleWheelPicker {
    // no initialiser: set from the super constructor, through initWheelPickers
    private List<WheelData.Group> provinces;

    public WheelAreaPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initWheelPickers() {
        provinces = WheelData.load(getAssetManager(), "region.json", "city");
        getWheelPicker(0).setData(WheelData.names(provinces));
        getWheelPicker(1).setData(provinces.isEmpty() ? null : provinces.get(0).items);
    }

    @Override
    protected void configurePicker(int indexPos, @NonNull WheelPicker current, @Nullable final WheelPicker next) {
        if (next != null) {
            current.setOnItemSelectedListener((picker, data, position) -> {
                next.setData(provinces.get(position).items);
                next.setSelectedItemPosition(0);
            });
        }
    }

    @Override
    protected int getWheelPickerNum() {
        return 2;
    }

    public String getProvince() {
        return WheelData.current(getWheelPicker(0));
    }

    public String getCity() {
        return WheelData.current(getWheelPicker(1));
    }
}
