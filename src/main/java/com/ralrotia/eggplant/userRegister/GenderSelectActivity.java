/*
 * Registration step where the user picks a gender before continuing. The two choice buttons
 * restyle each other, store the choice as 0 or 1, play a matching guide video from the app's raw
 * resources and report a selection event. The next button stores the choice in RegisterSession,
 * returns RESULT_OK and finishes. Playback is paused in onPause and restarted in onResume or after
 * a seek, coordinated through the pausedVideo flag. A white background covers the video until
 * frames render.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.SplashActivity;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.button.UIButton;

import java.util.HashMap;
import java.util.Map;

public class GenderSelectActivity extends ReportBaseActivity implements View.OnClickListener {

    private UIButton maleButton, femaleButton, nextButton;
    private TextView tipsLabel;
    /**
     * 0 for male and 1 for female, as set by selectMale and selectFemale. Reports send this value
     * plus one.
     */
    private int selectedGender = 0;
    private VideoView videoView;
    /**
     * Set in onPause and cleared by whichever runs first: onResume or the seek-complete listener.
     * This stops a second start() when both fire.
     */
    private boolean pausedVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_select);
        pageType = "login_gender_selection_page";
        maleButton = findViewById(R.id.user_register_male_btn);
        femaleButton = findViewById(R.id.user_register_female_btn);
        tipsLabel = findViewById(R.id.register_gender_tips_label);
        nextButton = findViewById(R.id.register_gender_next_btn);
        videoView = findViewById(R.id.video_view);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        scheduleVideoPlayback();
    }

    private void scheduleVideoPlayback() {
        // Makes male the default, which already plays a video and sends a selection report. The
        // delayed task then starts the guide again, 200 ms later, for whichever gender is selected
        // at that moment.
        selectMale();
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                playGuideVideo(selectedGender);
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
            // Covers the paused frame with white. The info listener clears this once rendering
            // starts again.
            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
            pausedVideo = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            if (pausedVideo) {
                pausedVideo = false;
                videoView.resume();
                videoView.start();
            }
        }
    }

    private void playGuideVideo(int state) {
        if (videoView != null) {
            videoView.setMediaController(null);
            videoView.setKeepScreenOn(true);
            videoView.setClickable(false);

            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own and the failure passes silently.
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Height is set equal to the layout-params width, which gives a square view
                    // when the layout fixes the width.
                    adjustVideoHeight();
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            if (pausedVideo) {
                                videoView.start();
                                pausedVideo = false;
                            }
                        }
                    });
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // The white cover stays until the first video frame is drawn, so no
                            // black frame shows before playback begins.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }
                            return true;
                        }
                    });

                }
            });
        }
        // Builds an android.resource URI from the package name and the raw resource id chosen by
        // getGuideVideoRes.
        String uri = "android.resource://" + getPackageName() + "/" + getGuideVideoRes(state);
        videoView.setVideoURI(Uri.parse(uri));
        videoView.start();
    }

    private void adjustVideoHeight() {
        if (videoView != null) {
            ViewGroup.LayoutParams lp = videoView.getLayoutParams();
            int vw = lp.width;
            lp.height = vw;
            videoView.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_register_male_btn:
                selectMale();
                break;
            case R.id.user_register_female_btn:
                selectFemale();
                break;
            case R.id.register_gender_next_btn:
                submitGender();
                break;
        }
    }

    private void selectMale() {
        selectedGender = 0;
        maleButton.setState(1);
        maleButton.setBorderColor(getResources().getColor(R.color.button_main_normal_start_color));
        maleButton.setTextColor(getResources().getColor(R.color.button_main_normal_start_color));
        // The selected button takes the main-button colours, and the other button gets the plain
        // white and grey styling.
        maleButton.setBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        maleButton.setPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        maleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));

        femaleButton.setState(0);
        femaleButton.setBorderColor(getResources().getColor(R.color.cfg_common_font_white_light));
        femaleButton.setTextColor(getResources().getColor(R.color.cfg_common_deepgray));
        femaleButton.setBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        femaleButton.setPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        femaleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));

        tipsLabel.setText("我是男生，我要认领小姐姐当助手");
        applyGender(selectedGender);
    }

    private void selectFemale() {
        selectedGender = 1;
        maleButton.setState(0);
        maleButton.setBorderColor(getResources().getColor(R.color.cfg_common_font_white_light));
        maleButton.setTextColor(getResources().getColor(R.color.cfg_common_deepgray));
        maleButton.setBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        maleButton.setPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        maleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));

        femaleButton.setState(1);
        femaleButton.setBorderColor(getResources().getColor(R.color.button_main_normal_start_color));
        femaleButton.setTextColor(getResources().getColor(R.color.button_main_normal_start_color));
        femaleButton.setBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        femaleButton.setPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        femaleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));

        tipsLabel.setText("我是女生，我要认领小哥哥当助手");
        applyGender(selectedGender);
    }

    private void applyGender(int gender) {
        playGuideVideo(gender);
        Map<String, String> map = new HashMap<>();
        // Reported as 1 for male and 2 for female.
        map.put("gender", String.valueOf(gender + 1));
        ReportSender.send("login_gender_selection_page_option_selected", map);
    }

    private void submitGender() {
        // Stores the 0/1 index, not the plus-one value sent in reports.
        RegisterSession.getInstance().setState(selectedGender);
        // The result Intent names SplashActivity, so the calling activity receives RESULT_OK with
        // that Intent.
        setResult(RESULT_OK, new Intent(this, SplashActivity.class));
        finish();
        Map<String, String> map = new HashMap<>();
        map.put("gender", String.valueOf(selectedGender + 1));
        ReportSender.send("login_gender_selection_page_submit_click", map);
    }

    private int getGuideVideoRes(int state) {
        int guideVideoRes;
        // State 1, the female choice, picks the resource named for men. Any other value picks the
        // one named for women, so the video shows the opposite gender, matching each tip text.
        if (state == 1) {
            guideVideoRes = R.raw.gender_select_guide_man;
        } else {
            guideVideoRes = R.raw.gender_select_guide_women;
        }
        return guideVideoRes;
    }
}
