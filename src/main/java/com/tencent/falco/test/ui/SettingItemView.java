/*
 * Builds one horizontal row: a weighted title that fills the width, then either a non-clickable
 * checkbox for a switch or a grey ">" for an opening action. A click on the row runs the given
 * OnClick and shows any IOException's message as a short toast. The checkbox state is pulled from
 * the SetSelected callback on construction and on each update, so the row never toggles itself.
 */
package com.tencent.falco.test.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * One row of the test page: its label and, for a switch, whether it is on.
 */
public class SettingItemView extends LinearLayout {

    public interface OnClick {
        void onClick() throws IOException;
    }

    public interface SetSelected {
        boolean setSelected();
    }

    private final TextView mTitle;
    private final CheckBox mSwitch;
    private final SetSelected mSetSelected;

    SettingItemView(Context context, String title, SettingPageLogic.SettingItemType type, final OnClick onClick,
                    SetSelected setSelected) {
        super(context);
        mSetSelected = setSelected;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Twelve density-independent pixels converted to pixels, for example 36 on a density-3
        // screen.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextColor(type == SettingPageLogic.SettingItemType.centerPink ? Color.rgb(0xE9, 0x1E, 0x63) : Color.BLACK);
        mTitle.setGravity(type == SettingPageLogic.SettingItemType.centerPink ? Gravity.CENTER : Gravity.START);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (type == SettingPageLogic.SettingItemType.selector) {
            mSwitch = new CheckBox(context);
            // Not clickable, so a tap reaches the row's listener rather than toggling the box
            // directly.
            mSwitch.setClickable(false);
            addView(mSwitch);
        } else {
            mSwitch = null;
            if (type == SettingPageLogic.SettingItemType.arrowBottom) {
                TextView arrow = new TextView(context);
                arrow.setText(">");
                arrow.setTextColor(Color.GRAY);
                addView(arrow);
            }
        }
        setOnClickListener(v -> {
            try {
                onClick.onClick();
            } catch (IOException e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        update();
    }

    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * False for rows that have no switch.
     */
    public boolean isChecked() {
        return mSwitch != null && mSwitch.isChecked();
    }

    /**
     * Does nothing for rows without a switch or without a SetSelected callback.
     */
    void update() {
        if (mSwitch != null && mSetSelected != null) {
            mSwitch.setChecked(mSetSelected.setSelected());
        }
    }
}
