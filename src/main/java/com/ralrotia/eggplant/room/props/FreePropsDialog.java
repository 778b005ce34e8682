/*
 * Shows a full-screen promotion dialog filled from a PayCallbackRegistry. setActivityInfo must be
 * called before show(Callback), because onCreate reads it to set the texts, start the animations
 * and report an impression. An optional image is loaded into the centre view. An optional PAG
 * resource is downloaded and its first .pag file is played, after which the go button and the
 * image both beat; without a PAG URL only the button beats. Clicks go to the Callback, and the go
 * button can first fly the animation container toward a target point before onOk runs.
 */
package com.ralrotia.eggplant.room.props;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotia.commonutils.AsyncTasks;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.Dialog.UIDialog;
import com.ralrotia.eggplant.promotion.PayCallbackRegistry;
import com.ralrotia.eggplant.room.materials.MaterialManager;
import com.ralrotia.report.EventReporter;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;
import com.tencent.qcloud.tim.uikit.utils.ScreenUtil;

import java.io.File;
import java.util.HashMap;

import org.libpag.PAGFile;
import org.libpag.PAGView;

/**
 * The constructor passes the screen width and height to UIDialog, and isCancelTouchOut returns
 * false, so touches outside the content do not close it.
 */
public class FreePropsDialog extends UIDialog implements View.OnClickListener {


    /**
     * Values for setPropsType. In this class only FREE_PROP_TYPE_FREE_GIFT changes anything:
     * reportExpose sends props_type "2" for it and "1" for every other value, including LOVE_FUND.
     */
    public final static int FREE_PROP_TYPE_ON_LIVE_CARD = 1;
    public final static int FREE_PROP_TYPE_FREE_GIFT = 2;
    public final static int LOVE_FUND = 3;

    /**
     * Set by show(Callback). While it is null, onClick returns at once, so no button does
     * anything.
     */
    protected Callback callback;

    private UIButton goBtn;

    private UIButton closeBtn;

    private TextView titleView;

    private TextView subTitleView;

    private ImageView animationImageView;

    private PayCallbackRegistry activityInfo;

    private TextView helpView;

    /**
     * Applied once in updateUI, so setGoBtnText has an effect only when called before the dialog
     * is created.
     */
    private String goBtnText = "立即体验";

    private String curMainTab;

    private long curRoomID;

    /**
     * A value of -1 means unset. showCloseAnimation uses these only when both are greater than
     * zero, as the point the container centre flies to.
     */
    private int closeAnimationTargetX = -1;
    private int closeAnimationTargetY = -1;

    private int propsType;

    private PAGView pagView;

    /**
     * Kept so that stopAnimation can cancel them. imgAnimation stays null when activityInfo has no
     * PAG URL.
     */
    private AnimatorSet goBtnAnimation;
    private AnimatorSet imgAnimation;

    private View animationView;


    public FreePropsDialog(@NonNull Context context) {
        super(context, ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));
    }

    @Override
    protected int getResId() {
        return R.layout.layout_free_props_dialog;
    }

    @Override
    protected boolean isCancelTouchOut() {
        return false;
    }

    @Override
    protected int getMargin() {
        return DisplayUtils.dpToPx(getContext(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updateUI runs before reportExpose, and both dereference activityInfo, so it must be
        // non-null by now.
        updateUI();
        reportExpose();
    }

    public FreePropsDialog setActivityInfo(PayCallbackRegistry activityInfo) {
        this.activityInfo = activityInfo;
        return this;
    }

    public void setPropsType(int propsType) {
        this.propsType = propsType;
    }

    public void setCurRoomID(long roomId) {
        this.curRoomID = roomId;
    }

    public void setCurMainTab(String curMainTab) {
        this.curMainTab = curMainTab;
    }

    private void updateUI() {
        goBtn = findViewById(R.id.ok_btn);
        helpView = findViewById(R.id.help_btn);
        closeBtn = findViewById(R.id.close_btn);
        titleView = findViewById(R.id.gift_panel_title);
        subTitleView = findViewById(R.id.gift_panel_subtitle);
        animationImageView = findViewById(R.id.animation_center_image_view);
        animationView = findViewById(R.id.animation_container_view);

        titleView.setText(activityInfo.getTitle());
        subTitleView.setText(activityInfo.getSubTitle());
        helpView.setText(activityInfo.getHelpText());
        helpView.setOnClickListener(this);
        goBtn.setOnClickListener(this);
        // When the close button is hidden it gets no click listener.
        if (activityInfo.isCloseHidden()){
            closeBtn.setVisibility(View.GONE);
        }else {
            closeBtn.setOnClickListener(this);
        }
        goBtn.setText(goBtnText);
        if (activityInfo.imageUrl != null) {
            com.ralrotia.eggplant.image.SafeImageLoader.loadImage(context, activityInfo.imageUrl, animationImageView);
        }
        if (activityInfo.pagUrl != null) {
            // The callback runs when the download finishes. On a download error, or when no .pag
            // file is found, the PAG view is skipped, but the button and image still beat.
            loadPagRes(activityInfo.pagUrl, new ResLoadListener() {
                @Override
                public void onResult(boolean success, File filePath) {
                    if (success && filePath != null){
                        loadPAGView(filePath.getPath());
                    }
                    startAnimation();
                }
            });
        }else {
            startGoBtnAnimation();
        }
    }


    private void loadPAGView(String pagPath) {
        pagView = findViewById(R.id.pag_animation_view);
        PAGFile mPagFile = PAGFile.Load(pagPath);
        pagView.setFile(mPagFile);
        pagView.setScaleMode(3);
        pagView.setRepeatCount(10000);
        pagView.play();
    }


    public void setCloseAnimationTargetX(int x){
        this.closeAnimationTargetX = x;
    }

    public void setCloseAnimationTargetY(int y){
        this.closeAnimationTargetY = y;
    }

    public void show(Callback callback) {
        this.callback = callback;
        super.show();
    }

    public void setGoBtnText(String goBtnText) {
        this.goBtnText = goBtnText;
    }


    /**
     * Scales the view from 1.0 to 1.15 and back on both axes. One cycle lasts 1440 ms, because the
     * set's duration overrides both children, and it restarts forever until cancelled.
     */
    private AnimatorSet getBeatAnimator(View animationView) {
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(animationView, View.SCALE_X, 1.0f, 1.15f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(animationView, View.SCALE_Y, 1.0f, 1.15f, 1.0f);
        animatorX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorX.setRepeatMode(ObjectAnimator.RESTART);
        animatorY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorY.setRepeatMode(ObjectAnimator.RESTART);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.setDuration(1440);
        return animatorSet;
    }


    private void startAnimation() {
        goBtnAnimation = getBeatAnimator(goBtn);
        imgAnimation = getBeatAnimator(animationImageView);
        goBtnAnimation.start();
        imgAnimation.start();
    }

    private void startGoBtnAnimation() {
        goBtnAnimation = getBeatAnimator(goBtn);
        goBtnAnimation.start();
    }

    /**
     * Each animation is null-checked because which ones were started depends on the PAG URL. The
     * method is reached from both showCloseAnimation and dismiss, so on the fly-away path it runs
     * twice.
     */
    private void stopAnimation() {
        if (goBtnAnimation != null) {
            goBtnAnimation.cancel();
        }
        if (imgAnimation != null) {
            imgAnimation.cancel();
        }
        if (pagView != null) {
            pagView.stop();
        }
    }

    /**
     * Every way out, the buttons and the back key alike, stops the beats and the PAG view.
     */
    @Override
    public void dismiss() {
        stopAnimation();
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (callback == null) {
            return;
        }
        // onClose is called before dismiss, and only then is the dismiss event reported.
        if (id == R.id.close_btn) {
            if (callback != null) {
                callback.onClose();
            }
            dismiss();
            reportDismiss();
        } else if (id == R.id.ok_btn) {
            // With the close animation, onClickOK is deferred until the fly-away ends, plus a 300
            // ms delay.
            if (activityInfo.needCloseAnimation()){
                showCloseAnimation();
            }else {
                onClickOK();
            }

        } else if (id == R.id.help_btn) {
            if (callback != null) {
                // The dialog stays open after help. The callback receives
                // activityInfo.helpCallback as it is.
                callback.onHelp(activityInfo.helpCallback);
            }
            reportClick("secondary");
        }
    }

    /**
     * onOk runs before dismiss, so the callback sees the dialog still showing. The primary click
     * is reported last.
     */
    private void onClickOK() {
        callback.onOk();
        dismiss();
        reportClick("primary");
    }

    /**
     * Hides everything but the animation container and stops the beats and the PAG view, then
     * flies the container away. When the move ends, onClickOK runs.
     */
    public void showCloseAnimation() {
        goBtn.setVisibility(View.INVISIBLE);
        helpView.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        subTitleView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        subTitleView.setVisibility(View.INVISIBLE);
        helpView.setVisibility(View.INVISIBLE);
        goBtn.setVisibility(View.INVISIBLE);
        if (pagView!=null){
            pagView.setVisibility(View.INVISIBLE);
        }
        stopAnimation();
        // These are the container's centre in its parent's coordinates. The translation below is
        // the offset from this centre to the target.
        int x = (animationView.getLeft() + animationView.getRight()) / 2;
        int y = (animationView.getBottom() + (animationView.getTop())) / 2;
        int screenW = ScreenUtil.getScreenWidth(context);
        int screenH = ScreenUtil.getScreenHeight(context);


        // The default target is 120 dp from the right screen edge and 50 dp from the bottom edge.
        // For example, with a screen 1080 px wide, a centre x of 540 and 3 px per dp, endX = 1080
        // - 540 - 360 = 180.
        float endX = screenW - x - DisplayUtils.dpToPx(getContext(), 120);
        float endY = screenH - y - DisplayUtils.dpToPx(getContext(), 50);;

        // A custom target replaces the default only when both coordinates are positive. Its y is
        // lifted 30 dp, so for a target y of 1800, a centre y of 900 and 3 px per dp, endY = 1800
        // - 900 - 90 = 810.
        if (closeAnimationTargetX>0 && closeAnimationTargetY>0){
            endX = closeAnimationTargetX - x ;
            endY = closeAnimationTargetY - y - DisplayUtils.dpToPx(getContext(), 30);;
        }


        if (callback != null) {
            callback.onCloseAnimationStart();
        }
        // The move takes 500 ms after a 100 ms start offset, and its end triggers onClickOK.
        moveViewWithAnimation(animationView, 0, endX, 0, endY, 500, 100, new AnimationEndListener() {
            @Override
            public void onFinished() {
                onClickOK();
            }
        });
    }

    /**
     * Combines a shrink to 40% around the view centre with a linear move from (startX, startY) to
     * (endX, endY). The set's duration of time applies to both parts. The listener is attached to
     * the translation.
     */
    public void moveViewWithAnimation(View view, float startX, float endX, float startY, float endY, int time, int startOffset, AnimationEndListener listener) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.4f, 1f, 0.4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(time);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setRepeatCount(1);
        TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, startY, endY);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(time);
        translateAnimation.setStartOffset(startOffset);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // View animations do not change the view's own properties, so the scale is set
                // directly to keep the view small once the animation ends.
                view.setScaleX(0.4f);
                view.setScaleY(0.4f);
                if (listener != null) {
                    // The listener fires on AsyncTasks.postDelayed 300 ms after the move ends. It
                    // is skipped when listener is null.
                    AsyncTasks.postDelayed(() -> {listener.onFinished();}, 300);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AnimationSet finalAnimationSet = new AnimationSet(true);
        finalAnimationSet.addAnimation(scaleAnimation);
        finalAnimationSet.addAnimation(translateAnimation);
        finalAnimationSet.setDuration(time);
        view.startAnimation(finalAnimationSet);
    }

    /**
     * Downloads the material and treats the completed file as a directory. Success is reported
     * even when no .pag file is inside, with a null file, and an error reports false with null.
     */
    private void loadPagRes(String url, ResLoadListener listener) {
        MaterialManager.getInstance().downloadMaterial(url, new MaterialManager.MaterialCallback() {
            @Override
            public void onReady() {

            }

            @Override
            public void onComplete(@NonNull File file) {
                File pagFile = null;
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        File item = files[i];
                        // The pagFile == null check keeps the first match in listFiles order, so
                        // later .pag files are ignored.
                        if (item.getName().endsWith(".pag") && pagFile == null) {
                            pagFile = item;
                        }
                    }
                }
                if (listener != null) {
                    listener.onResult(true, pagFile);
                }
            }

            @Override
            public void onProgress(int completedSize) {

            }

            @Override
            public void onError(int errorCode) {
                if (listener != null) {
                    listener.onResult(false, null);
                }
            }
        });

    }


    /**
     * When curRoomID is positive the context is "live_room" with the room id; otherwise context_id
     * is "0" and context is curMainTab, or "" if it is null. For example, room 42 gives context_id
     * "42".
     */
    public void reportExpose() {
        HashMap<String, String> map = new HashMap<>();
        map.put("promotion_id", activityInfo.promotionId != null ? activityInfo.promotionId : "");
        map.put("surface", "megaphone");
        if (curRoomID > 0) {
            map.put("context_id", curRoomID+"");
            map.put("context", "live_room");
        } else {
            map.put("context_id", "0");
            map.put("context", curMainTab != null ? curMainTab : "");
        }
        map.put("props_type", propsType == FREE_PROP_TYPE_FREE_GIFT ? "2" : "1");
        EventReporter.report("promotion_impression", map);
    }

    /**
     * cta is "primary" for the go button and "secondary" for help.
     */
    public void reportClick(String cta) {
        HashMap<String, String> map = new HashMap<>();
        map.put("promotion_id", activityInfo.promotionId != null ? activityInfo.promotionId : "");
        map.put("surface", "megaphone");
        map.put("cta", cta);
        EventReporter.report("promotion_click", map);
    }

    public void reportDismiss() {
        HashMap<String, String> map = new HashMap<>();
        map.put("promotion_id", activityInfo.promotionId != null ? activityInfo.promotionId : "");
        map.put("surface", "megaphone");
        EventReporter.report("promotion_dismiss_click", map);
    }


    /**
     * success is false only on a download error. A true result may still carry a null file.
     */
    private interface ResLoadListener {
        void onResult(boolean success, File filePath);
    }


    /**
     * Call order from this dialog: onClose before dismiss, onCloseAnimationStart before the
     * fly-away starts, and onOk before dismiss.
     */
    public interface Callback {
        void onClose();

        void onOk();

        void onHelp(PayCallbackRegistry.PayCallback data);

        void onCloseAnimationStart();
    }

    public interface AnimationEndListener {
        void onFinished();
    }
}
