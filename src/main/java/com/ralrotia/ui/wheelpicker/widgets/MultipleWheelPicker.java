/*
 * Horizontal row of WheelPickers that a subclass sizes and configures through three hooks. The
 * constructor asks getWheelPickerNum for the count and creates that many pickers, then calls
 * initWheelPickers. It then styles each picker, passes it to configurePicker with its right-hand
 * neighbour, and adds it to the row in index order. All pickers exist before the first
 * configurePicker call, so the neighbour passed in is already built.
 */
package com.ralrotia.ui.wheelpicker.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrotia.ui.base.UiUtils;
import com.ralrotia.ui.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleWheelPicker extends LinearLayout {

    /**
     * Field initializers run after the LinearLayout constructor and before the constructor body
     * below, so getContext already works here.
     */
    private final LayoutParams itemLayoutParams = createItemLayoutParams();
    private final AssetManager assets = getContext().getAssets();
    private final List<WheelPicker> wheelPickers = new ArrayList<>();

    public MultipleWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // create the wheel pickers
        for (int i = 0; i < getWheelPickerNum(); i++) {
            wheelPickers.add(new WheelPicker(getContext()));
        }

        initWheelPickers();
        setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < this.getWheelPickerNum(); i++){
            setView(i);
        }
    }

    private void setView(int indexPos){
        // get the wheel picker
        final WheelPicker wheelPicker = getWheelPicker(indexPos);
        // Negative padding pulls neighbouring wheels 20 px closer on inner edges only: the first
        // wheel on its right, the last on its left, and middle wheels on both sides. With a single
        // wheel, only the first branch runs.
        if (indexPos == 0){
            wheelPicker.setPadding(0,0,-20,0);
        }else if (indexPos == this.getWheelPickerNum()-1){
            wheelPicker.setPadding(-20,0,0,0);
        }else {
            wheelPicker.setPadding(-20,0,-20,0);
        }
        wheelPicker.setItemTextColor(Color.BLACK);
        wheelPicker.setCurved(false);
        wheelPicker.setAtmospheric(true);
        wheelPicker.setCurtain(true);
        wheelPicker.setVisibleItemCount(5);
        wheelPicker.setCurtainColor(Color.parseColor("#F3F4F5"));
        wheelPicker.setItemSpace(UiUtils.dp2px(getContext(), 36f));
        wheelPicker.setItemTextSize(UiUtils.dp2px(getContext(), 16f));
        // Each picker gets its own copy of the shared params, so with width 0 and weight 1 the
        // wheels split the row's width equally.
        wheelPicker.setLayoutParams(new LayoutParams(itemLayoutParams));
        // The last picker gets null as its next picker; with 3 pickers, index 0 gets picker 1,
        // index 1 gets picker 2 and index 2 gets null.
        if (indexPos == wheelPickers.size() - 1) {
            configurePicker(indexPos, wheelPicker, null);
        } else {
            configurePicker(indexPos, wheelPicker, wheelPickers.get(indexPos + 1));
        }
        addView(wheelPicker);
    }

    private LayoutParams createItemLayoutParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(0, 5, 0, 5);
        params.width = 0;
        params.weight = 1;
        return params;
    }

    @NonNull
    protected AssetManager getAssetManager() {
        return assets;
    }

    @NonNull
    protected WheelPicker getWheelPicker(int indexPos) {
        return wheelPickers.get(indexPos);
    }

    /**
     * Initialize all wheel pickers
     */
    protected abstract void initWheelPickers();

    /**
     * Configure the given wheel picker
     *
     * @param indexPos  the position of the given wheel picker
     * @param current   the current wheel picker
     * @param next      null if indexPos is the last one, else the next wheel picker
     */
    protected abstract void configurePicker(int indexPos, @NonNull WheelPicker current, @Nullable WheelPicker next);

    /**
     * Number of wheels; the constructor loops and setView's last-wheel padding check use it.
     */
    protected abstract int getWheelPickerNum();



}
