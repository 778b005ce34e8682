/*
 * Shows a job wheel picker in a bottom sheet and returns the chosen job name through a
 * JobPickListener. The cancel and ok buttons call the listener first and then cancel the dialog.
 * The sheet's behaviour object, read by reflection, is forced back to expanded whenever the sheet
 * is dragged, so the buttons are the way to close it.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.wheelpicker.widgets.WheelJobsPicker;

import java.lang.reflect.Field;

public class JobPickerDialog {
    private BottomSheetDialog dialog;
    private WheelJobsPicker jobPicker;
    private JobPickListener listener;
    /**
     * Holds the last confirmed name. In this class it is written only when ok is pressed.
     */
    private String selectedJob;

    public JobPickerDialog(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_job_picker);

        jobPicker = dialog.findViewById(R.id.job_picker);

        Button cancel = dialog.findViewById(R.id.job_picker_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dialog.cancel();
            }
        });

        Button ok = dialog.findViewById(R.id.job_picker_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read at the moment ok is pressed, so the listener gets whatever the
                // wheel shows then.
                selectedJob = jobPicker.getJobName();
                if (listener != null) {
                    listener.onJobSelected(selectedJob);
                }
                dialog.cancel();
            }
        });

        try {
            // The private field named behavior holds the sheet's BottomSheetBehavior. If it cannot
            // be found or read, the error is only printed and dragging works as usual.
            Field behaviorField = dialog.getClass().getDeclaredField("behavior");
            behaviorField.setAccessible(true);
            final BottomSheetBehavior behavior = (BottomSheetBehavior) behaviorField.get(dialog);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Forcing the expanded state on each drag keeps the user from swiping the
                    // sheet away.
                    if(newState == BottomSheetBehavior.STATE_DRAGGING){
                        behavior.setState( BottomSheetBehavior.STATE_EXPANDED );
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

    public void setListener(JobPickListener listener) {
        // With no listener set, both buttons still close the sheet.
        this.listener = listener;
    }

    public void show() {
        WheelJobsPicker jobPicker = dialog.findViewById(R.id.city_picker);
        dialog.show();
    }

    public interface JobPickListener {
        void onJobSelected(String job);

        void onCancel();
    }
}
