/*
 * A progress bar paired with a text line: setProgress moves the bar and rewrites the text as a
 * loaded-percent message, while setTips replaces the text with any message, so whichever is called
 * last decides what is shown.
 */
package com.ralrotia.eggplant.room.videoMaterial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

public class MaterialProgressBar extends LinearLayout {

    private ProgressBar progressBar;
    private TextView tipsView;
    private int progress;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_room_material_panel_progress_view, this);
        progressBar = findViewById(R.id.progress_bar);
        tipsView = findViewById(R.id.progress_text_view);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        progressBar.setProgress(progress);
        // The text shows the raw value, while the ProgressBar clamps to its own range, so a value
        // past its maximum fills the bar yet the text shows the larger number.
        tipsView.setText("已加载" + progress + "%");
    }

    public void setTips(String text) {
        // Overwrites the percent text until the next setProgress call writes it again.
        tipsView.setText(text);
    }
}
