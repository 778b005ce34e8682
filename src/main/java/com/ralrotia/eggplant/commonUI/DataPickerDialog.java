/*
 * Wraps a bottom-sheet dialog around one wheel picker so a caller can pick an item from a list and
 * get it back as a string. The caller fills it through setData, setTitle and setCurrentPosition,
 * registers a DataPickListener and calls show. The cancel and complete buttons report through that
 * listener and then cancel the sheet. The sheet's behaviour object is reached by reflection so
 * that dragging snaps the sheet back open instead of letting it slide away.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.DensityUtils;
import com.ralrotia.ui.wheelpicker.WheelPicker;

import java.lang.reflect.Field;
import java.util.List;

public class DataPickerDialog {

    private BottomSheetDialog dialog;
    private TextView titleView;
    private WheelPicker wheelPicker;
    private DataPickListener listener;

    public DataPickerDialog(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_wheel_data_view);

        titleView = dialog.findViewById(R.id.data_picker_title_view);

        wheelPicker = dialog.findViewById(R.id.wheel_picker);
        wheelPicker.setCurved(true);
        wheelPicker.setAtmospheric(true);
        wheelPicker.setCurtain(true);
        wheelPicker.setCurtainColor(0x88DCDCDC);
        // Spacing and text size are given in dp and converted to pixels, so they scale with screen
        // density.
        wheelPicker.setItemSpace(DensityUtils.dp2px(context, 32f));
        wheelPicker.setItemTextSize(DensityUtils.dp2px(context, 16f));

        Button cancel = dialog.findViewById(R.id.data_picker_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is cancelled, so it still sees the dialog
                // open.
                if (listener != null) {
                    listener.onCancel();
                }
                dialog.cancel();
            }
        });

        Button ok = dialog.findViewById(R.id.data_picker_complete);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = wheelPicker.getCurrentItemPosition();
                // String.valueOf turns any element type into text, and a null element becomes the
                // string "null".
                String data = String.valueOf(wheelPicker.getData().get(index));

                if (listener != null) {
                    listener.onDataSelected(data);
                }
                dialog.cancel();
            }
        });

        try {
            // The sheet's BottomSheetBehavior is read from a private field named behavior. If that
            // field is absent or unreadable, the catch blocks only print the error and the sheet
            // stays freely draggable.
            Field behaviorField = dialog.getClass().getDeclaredField("behavior");
            behaviorField.setAccessible(true);
            final BottomSheetBehavior behavior = (BottomSheetBehavior) behaviorField.get(dialog);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Every drag is answered by forcing the expanded state, so the user cannot
                    // swipe the sheet shut and must close it another way, such as the buttons.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setCurrentPosition(int position) {
        // The position indexes the list given to setData and is applied without animation.
        wheelPicker.setSelectedItemPosition(position, false);
    }

    public void setData(List list) {
        wheelPicker.setData(list);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setListener(DataPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface DataPickListener {
        void onDataSelected(String data);

        void onCancel();
    }
}
