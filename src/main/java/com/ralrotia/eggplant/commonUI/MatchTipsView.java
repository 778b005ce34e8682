package com.ralrotia.eggplant.commonUI;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;

public class MatchTipsView extends LinearLayout {

    private ProgressRing progressRing;
    private TextView rateText;

    public MatchTipsView(Context context) {
        this(context, null);
    }

    public MatchTipsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchTipsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_match_tips_view, this);
        rateText = findViewById(R.id.match_tips_view_rate);
        progressRing = findViewById(R.id.match_tips_view_pr);
    }

    public void animateRate(int rate) {
        // The "rate" property makes the animator call setRate(int) on every frame, so the text
        // counts up from 0 to rate over 1000 ms. Renaming setRate breaks this. The ring jumps
        // straight to the final value.
        ObjectAnimator oa = ObjectAnimator.ofInt(this, "rate", 0, rate);
        oa.setDuration(1000);
        oa.start();
        progressRing.setProgress(rate);
    }

    public void setRate(int rate) {
        // Shows the bare number with no unit, e.g. 85 → "85".
        rateText.setText(rate + "");
    }
}
