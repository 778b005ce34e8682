/*
 * Lets the user choose a height range with the two thumbs of a range seek bar in a bottom sheet,
 * and hands the rounded whole-number bounds to a listener on confirm. The chosen bounds live in
 * static fields. They are therefore shared by every instance, and each new dialog opens at the
 * last range picked, starting from 170 to 180.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.seekbar.OnRangeChangedListener;
import com.ralrotia.ui.seekbar.RangeSeekBar;

public class HeightRangeDialog {
    public static int defaultMin = 145;
    public static int defaultMax = 200;
    private static int step = 1;

    private static int selectedMin = 170;
    private static int selectedMax = 180;

    private BottomSheetDialog dialog;
    private HeightRangeListener listener;
    private RangeSeekBar seekBar;

    public HeightRangeDialog(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_height_range_selector);

        seekBar = dialog.findViewById(R.id.range_seek_bar);
        // The format "0" shows the indicator values as whole numbers over the range 145 to 200 in
        // steps of 1.
        seekBar.setIndicatorTextDecimalFormat("0");
        seekBar.setRange(defaultMin, defaultMax, step);
        seekBar.setValue(selectedMin, selectedMax);

        seekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Rounding turns float thumb values such as 172.6 and 179.4 into 173 and 179. This
                // runs on every change, whether the user made it or not.
                selectedMin = Math.round(min);
                selectedMax = Math.round(max);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        UIButton confirmButton = dialog.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm reports the last values the range listener stored, then dismisses the
                // dialog rather than cancelling it.
                if (listener != null) {
                    listener.onRangeSelected(selectedMin, selectedMax);
                }
                dialog.dismiss();
            }
        });
    }

    public void setRange(int min, int max) {
        // This moves the thumbs. The stored bounds follow only if the seek bar reports the change
        // through the listener above.
        seekBar.setValue(min, max);
    }

    public void setListener(HeightRangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface HeightRangeListener {
        void onRangeSelected(int min, int max);
    }
}
