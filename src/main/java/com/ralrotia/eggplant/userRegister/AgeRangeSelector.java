/*
 * Shows a bottom-sheet dialog with a two-thumb seek bar for picking an age range, and passes the
 * chosen pair to a listener when the confirm button is pressed. The seek bar's change listener
 * writes the rounded thumb values into static fields, and the confirm handler reads them back.
 * Because those fields are static, every instance shares them.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.seekbar.RangeChangeListener;
import com.ralrotia.ui.seekbar.RangeSeekBar;

public class AgeRangeSelector {
    private BottomSheetDialog dialog;
    /**
     * Static bounds of the bar: 18 to 80 in whole-year steps.
     */
    private static int minAge = 18;
    private static int maxAge = 80;
    private static int step = 1;

    // the default age range
    private static int selectedMin = 24;
    /**
     * Because these are static, a range written by one dialog becomes the starting range of the
     * next selector built in the same process.
     */
    private static int selectedMax = 31;

    private RangeSeekBar seekBar;
    private AgeSelectListener listener;

    public AgeRangeSelector(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_age_range_selector);

        seekBar = dialog.findViewById(R.id.range_seek_bar);
        // Decimal-format pattern: the integer value followed by a literal age-unit suffix.
        seekBar.setIndicatorTextDecimalFormat("0岁");
        seekBar.setRange(minAge, maxAge, step);
        seekBar.setSelectedRange(selectedMin, selectedMax);

        seekBar.setOnRangeChangedListener(new RangeChangeListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Thumb values arrive as floats and are rounded to the nearest int, so 24.6 is
                // stored as 25.
                selectedMin = Math.round(leftValue);
                selectedMax = Math.round(rightValue);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        UIButton confirmBtn = dialog.findViewById(R.id.confirm_button);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog is dismissed either way.
                if (listener != null) {
                    listener.onAgeRangeSelected(selectedMin, selectedMax);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves only the thumbs. The 18 to 80 bounds stay as they are, and the parameters shadow the
     * static bounds of the same names.
     */
    public void setRange(int minAge, int maxAge) {
        seekBar.setSelectedRange(minAge, maxAge);
    }

    public void setListener(AgeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface AgeSelectListener {
        void onAgeRangeSelected(int min, int max);
    }


}
