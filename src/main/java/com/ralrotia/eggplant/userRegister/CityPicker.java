/*
 * Shows a cancelable bottom-sheet dialog holding a province and city wheel, and reports the user's
 * choice. The constructor builds the dialog and wires both buttons. Each button notifies the
 * listener, if one is set, and then cancels the dialog.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.wheelpicker.widgets.WheelAreaPicker;

import java.lang.reflect.Field;

public class CityPicker {

    private WheelAreaPicker picker;

    private BottomSheetDialog dialog;

    /**
     * Stays null until setListener is called; until then the buttons only close the dialog.
     */
    private CityPickListener listener = null;
    /**
     * Written only when OK is pressed, from the wheel's current province and city.
     */
    private String province;
    private String city;

    public CityPicker(Context context) {
        dialog = new BottomSheetDialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.city_picker);

        picker = dialog.findViewById(R.id.city_picker);
        Button button = dialog.findViewById(R.id.date_picker_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelled();
                }
                dialog.cancel();
            }
        });

        button = dialog.findViewById(R.id.date_picker_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                province = picker.getProvince();
                city = picker.getCity();
                if (listener != null) {
                    listener.onCitySelected(province, city);
                }
                dialog.cancel();
            }
        });


        // Reads the dialog's private behavior field by reflection. Any drag then snaps the sheet
        // back to expanded, so it cannot be swiped down to close. It still closes through the
        // buttons or, being cancelable, the back key.
        try {
            Field field = dialog.getClass().getDeclaredField("behavior");
            field.setAccessible(true);

            BottomSheetBehavior behavior = (BottomSheetBehavior) field.get(dialog);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        } catch (NoSuchFieldException e) {
            // If the field is missing or inaccessible, the trace is printed and the sheet keeps
            // its default drag behaviour.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public void setListener(CityPickListener listener) {
        this.listener = listener;
    }
    /**
     * Shows the dialog built in the constructor, so the listener must be set before this to
     * receive the choice.
     */
    public void show() {
        final WheelAreaPicker picker = dialog.findViewById(R.id.city_picker);
        dialog.show();

    }

    public interface CityPickListener {

        void onCancelled();

        void onCitySelected(String province, String city);

    }

}
