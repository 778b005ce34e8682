package com.ralrotia.eggplant.commonUI;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.view.VoiceCoinView;

/**
 * Circular header with pulsing live rings. It listens to its own animator sets to track whether
 * they run and to toggle a hardware layer on the header image.
 */
public class LiveHeaderView extends RelativeLayout implements Animator.AnimatorListener {

    public IconImageView headerImg;
    public ImageView innerCircle;
    public ImageView outerCircle;
    public View liveFlag;
    public VoiceCoinView voiceAnimationView;
    public int circleSize;
    public TextView livingText;
    public TextView microphoneText;

    private AnimatorSet headerAnimator;
    private AnimatorSet outerCircleAnimator;
    private boolean running = false;

    public LiveHeaderView(Context context) {
        this(context, null);
    }

    public LiveHeaderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LiveHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LiveHeaderView, defStyleAttr, defStyleRes);
        // The circle size is 0 when unset.
        circleSize = (int) a.getDimension(R.styleable.LiveHeaderView_circleSize, 0);
        a.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.layout_live_header_view, this);
        innerCircle = findViewById(R.id.live_flag_inner_circle);
        outerCircle = findViewById(R.id.live_flag_out_circle);
        headerImg = findViewById(R.id.live_header_img);
        voiceAnimationView = findViewById(R.id.voice_animation_view);
        livingText=findViewById(R.id.live_item_text_view_living);
        microphoneText=findViewById(R.id.live_item_text_view_microphone);

        liveFlag = findViewById(R.id.live_header_live_flag);
        // Only a positive size overrides the header image size from the layout file.
        if (circleSize > 0) setHeaderSize(circleSize);


    }

    /**
     * Edits the header image's existing params in place. They must be RelativeLayout params, as in
     * the inflated layout, or the cast fails.
     */
    public void setHeaderSize(int size) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerImg.getLayoutParams();
        lp.width = size;
        lp.height = size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the view square: height follows the measured width
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The incoming height spec is ignored. For example, a 120 px width spec gives a 120×120
        // view.
        int squareMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, squareMeasureSpec);
    }

    /**
     * Controls only the rings, flag and voice animation. The pulse sets of startAnimation are not
     * started or stopped here.
     */
    public void setLive(boolean live) {

        if (live) {
            innerCircle.setVisibility(VISIBLE);
            outerCircle.setVisibility(VISIBLE);
            liveFlag.setVisibility(VISIBLE);
            voiceAnimationView.startAnimation();
        } else {
            innerCircle.setVisibility(GONE);
            outerCircle.setVisibility(GONE);
            liveFlag.setVisibility(GONE);
            voiceAnimationView.stopAnimation();
        }

    }

    /**
     * Mode 2 shows the microphone text and mode 1 the live text. Any other value hides both texts
     * and also turns the live indicators off.
     */
    public void setMode(int mode) {

        if (mode == 2) {
            microphoneText.setVisibility(VISIBLE);
            livingText.setVisibility(GONE);
        } else if (mode == 1) {
            livingText.setVisibility(VISIBLE);
            microphoneText.setVisibility(GONE);
        } else {
            livingText.setVisibility(GONE);
            microphoneText.setVisibility(GONE);
            setLive(false);
        }

    }

    public void startAnimation() {
        // running is set in onAnimationStart, so a repeat call while running does nothing. The
        // sets are built once and reused. The listener is added only at creation so it is never
        // registered twice.
        if (!running) {
            if (headerAnimator == null) {
                headerAnimator = getHeaderAnimator();
                headerAnimator.addListener(this);
                outerCircleAnimator = getOuterCircleAnimator();
                outerCircleAnimator.addListener(this);
            }
            headerAnimator.start();
            outerCircleAnimator.start();
        }
    }

    public void stopAnimation() {
        // Cancelling fires onAnimationCancel and onAnimationEnd, which clear running and drop the
        // hardware layer.
        if (headerAnimator != null && running) headerAnimator.cancel();
        if (outerCircleAnimator != null) outerCircleAnimator.cancel();
    }

    private AnimatorSet getHeaderAnimator() {
        // Pulses between 0.95 and 1.05 every 800 ms and repeats forever. The set never ends by
        // itself; only cancel stops it.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(headerImg, View.SCALE_X, 0.95f, 1.05f, 0.95f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(headerImg, View.SCALE_Y, 0.95f, 1.05f, 0.95f);
        animatorX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorX.setRepeatMode(ObjectAnimator.RESTART);
        animatorY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorY.setRepeatMode(ObjectAnimator.RESTART);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.setDuration(800);
        return animatorSet;
    }

    private AnimatorSet getOuterCircleAnimator() {
        // The ring grows from 0.9 to 1.01 while fading from 1 through 0.25 to 0, every 1500 ms.
        // The 500 ms start delay applies once, before the first cycle.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(outerCircle, View.SCALE_X, 0.9f, 1.01f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(outerCircle, View.SCALE_Y, 0.9f, 1.01f);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(outerCircle, View.ALPHA, 1, 0.25f, 0);
        animatorX.setStartDelay(500);
        animatorX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorX.setRepeatMode(ObjectAnimator.RESTART);
        animatorY.setStartDelay(500);
        animatorY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorY.setRepeatMode(ObjectAnimator.RESTART);
        animatorAlpha.setStartDelay(500);
        animatorAlpha.setRepeatCount(ObjectAnimator.INFINITE);
        animatorAlpha.setRepeatMode(ObjectAnimator.RESTART);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY, animatorAlpha);
        animatorSet.setDuration(1500);
        return animatorSet;
    }

    /**
     * Both sets share this listener, so running reflects whichever set reported last. The hardware
     * layer is kept only while scaling.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        headerImg.setLayerType(LAYER_TYPE_HARDWARE, null);
        running = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        running = false;
        headerImg.setLayerType(LAYER_TYPE_NONE, null);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        running = false;
        headerImg.setLayerType(LAYER_TYPE_NONE, null);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
