/*
 * Registration screen step that collects gender, age and city, and plays a guide video when the
 * session has verification enabled. Both constructors read the starting gender from
 * RegisterSession and then build the UI, which highlights one gender button and may start the
 * city-select video. Taps go through onClick to private handlers. The age and city pickers write
 * selectAge, province and city and then call updateNextState, which enables the next button and
 * plays the completion video once. The host supplies a Callback, feeds location results through
 * setLbsProvince then setLbsCity, and forwards pause and resume to the video.
 */
package com.ralrotia.eggplant.userRegister;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.DataPickerDialog;
import com.ralrotia.eggplant.userRegister.register.RegisterSession;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UITapButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnClickListener itself, so one onClick serves all six buttons and tells them apart by
 * view id.
 */
public class UserInfoMoreView extends LinearLayout implements View.OnClickListener {
    private Button backButton;
    private Button ageButton;
    private Button cityButton;
    private UIButton nextButton;
    private VideoView videoView;
    private UITapButton maleButton;
    private UITapButton femaleButton;
    private Callback callback;

    /**
     * Holds -1 until an age is picked; after that it is always a value from the picker list, 18 to
     * 80.
     */
    private int selectAge = -1;
    /**
     * 0 means male and 1 means female, as written by selectMale and selectFemale; initView
     * overwrites the session value straight away.
     */
    private int gender;
    private String province;
    private String city;
    /**
     * Set only by pauseVideo, so resumeVideo restarts playback only after a real pause.
     */
    private boolean paused;
    /**
     * Latches the first time next becomes enabled, so the completion video plays at most once per
     * view.
     */
    private boolean completeShown;

    public UserInfoMoreView(Context context) {
        super(context);

        // Must be read before initView, which picks the highlighted button from it.
        gender = RegisterSession.getInstance().getState();
        initView(context);
    }

    public UserInfoMoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        gender = RegisterSession.getInstance().getState();
        initView(context);
    }

    private void initView(Context context) {
        // Inflates into this view, so the findViewById calls below find the layout's children.
        LayoutInflater.from(context).inflate(R.layout.user_info_more_view, this);

        backButton = findViewById(R.id.user_register_more_back);
        ageButton = findViewById(R.id.user_age_select_btn);
        cityButton = findViewById(R.id.user_city_location);
        nextButton = findViewById(R.id.user_birthday_next);
        maleButton = findViewById(R.id.user_birthday_male);
        femaleButton = findViewById(R.id.user_birthday_female);
        videoView = findViewById(R.id.video_view);
        backButton.setOnClickListener(this);
        ageButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        cityButton.setOnClickListener(this);

        // Any state other than 0 selects female. Both branches send a gender report, so building
        // the view alone sends one.
        if (gender == 0) {
            selectMale();
        } else {
            selectFemale();
        }

        // Without verification the video panel keeps its layout visibility and no video is
        // started.
        if (RegisterSession.getInstance().isVerifyEnabled()) {
            playVideo(context, getVideoResId());

            findViewById(R.id.video_panel).setVisibility(VISIBLE);
        }
    }

    /**
     * Shows a white background until the first frame renders, so the viewer does not see an empty
     * or black surface while the clip loads.
     */
    private void playVideo(Context context, int id) {
        if (videoView != null) {
            videoView.setMediaController(null);
            videoView.setKeepScreenOn(true);
            videoView.setClickable(false);
            videoView.requestFocus();
            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog and the white background stays.
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Only the first rendered frame switches the background to transparent
                            // and makes the view visible.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                videoView.setVisibility(VISIBLE);
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }

                            return true;
                        }
                    });

                    // Runs on every prepare, so the completion video gets the same sizing as the
                    // first clip.
                    adjustVideoHeight();
                }
            });
        }


        // An android.resource URI plays the raw resource with this id from the app's own package.
        videoView.setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + id));

        videoView.start();
    }

    /**
     * Copies width into height for a square video area, e.g. a width of 600 gives a height of 600.
     */
    private void adjustVideoHeight() {
        if (videoView != null) {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.height = params.width;

            videoView.setLayoutParams(params);
        }
    }

    private int getVideoResId() {
        // Session state 1 picks the man clip; any other state picks the woman clip.
        if (RegisterSession.getInstance().getState() == 1) {
            return R.raw.city_select_man;
        } else {
            return R.raw.city_select_woman;
        }
    }

    /**
     * Reuses playVideo, so the completion clip replaces the city-select clip in the same
     * VideoView.
     */
    private void playCompleteVideo() {
        int resId;

        if (RegisterSession.getInstance().getState() == 1) {
            resId = R.raw.complete_man;
        } else {
            resId = R.raw.complete_woman;
        }

        playVideo(getContext(), resId);
    }

    public int getGender() {
        return gender;
    }

    public int getSelectAge() {
        return selectAge;
    }

    public String getCurProvince() {
        return province;
    }

    public String getCurCity() {
        return city;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setLbsProvince(String province) {
        this.province = province;
    }

    /**
     * Call setLbsProvince first, because updateLocationText reads the province field. A null or
     * empty city leaves the label as it is but still recomputes next, which then stays disabled.
     */
    public void setLbsCity(String city) {
        this.city = city;

        if (city != null && city.length() > 0) {
            updateLocationText();
        }

        updateNextState();
    }

    /**
     * The white background hides the frozen frame while playback is paused.
     */
    public void pauseVideo() {
        if (videoView != null) {
            paused = true;

            videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));
            videoView.pause();
        }
    }

    public void resumeVideo() {
        if (videoView != null && paused) {
            videoView.start();
            paused = false;
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed fall to default and are ignored.
        switch (view.getId()) {
        case R.id.user_age_select_btn:
            showAgePicker();
            break;

        case R.id.user_birthday_next:
            handleNext();
            break;

        case R.id.user_birthday_male:
            selectMale();
            break;

        case R.id.user_birthday_female:
            selectFemale();
            break;

        case R.id.user_register_more_back:
            handleBack();
            break;

        case R.id.user_city_location:
            showLocationPicker();
            break;
            
        default: break;
        }
    }

    private void selectMale() {
        gender = 0;


        maleButton.setState(1);
        maleButton.setBorderColor(getResources().getColor(R.color.button_main_normal_start_color));
        maleButton.setTextColor(getResources().getColor(R.color.button_main_normal_start_color));
        maleButton.setBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        maleButton.setPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));
        maleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.button_main_press_start_color));

        femaleButton.setState(0);
        femaleButton.setBorderColor(getResources().getColor(R.color.cfg_common_font_white_light));
        femaleButton.setTextColor(getResources().getColor(R.color.cfg_common_deepgray));
        femaleButton.setBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        femaleButton.setPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));
        femaleButton.setGradientPressedBackgroundColor(getResources().getColor(R.color.cfg_common_bg_white));

        HashMap<String, String> params = new HashMap<>();
        // The report sends 1 for male while the stored gender is 0; selectFemale sends 2 for a
        // stored 1.
        params.put("gender", String.valueOf(1));
        ReportSender.send("reg_identity_info_gender_option_selcted", params);
    }

    private void selectFemale() {
        gender = 1;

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

        HashMap<String, String> params = new HashMap<>();
        params.put("gender", String.valueOf(2));
        ReportSender.send("reg_identity_info_gender_option_selcted", params);
    }

    private void handleBack() {
        // Playback stops and the view turns white before the host is told to go back.
        videoView.stopPlayback();
        videoView.setBackground(new ColorDrawable(getResources().getColor(R.color.white)));

        // onBack runs 10 ms later rather than inline. The callback is read when the runnable runs,
        // not when it is posted.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBack();
                }
            }
        }, 10);
    }

    private void handleNext() {
        if (callback != null) {
            callback.onNext();
        }
    }

    /**
     * The host can force a state here, but the next updateNextState call replaces it.
     */
    public void setNextButtonState(int state) {
        nextButton.setState(state);
    }

    private void showAgePicker() {
        DataPickerDialog picker = new DataPickerDialog(getContext());

        picker.setTitle("选择年龄");

        List<String> data = new ArrayList<>();
        // Ages 18 to 80 inclusive give 63 entries, so an entry's index is its age minus 18.
        for (int i = 18; i <= 80; ++i) {
            data.add(String.valueOf(i));
        }

        picker.setData(data);
        // Index 6 preselects "24", since index 0 is 18.
        picker.setCurrentPosition(6);
        picker.setListener(new DataPickerDialog.DataPickListener() {
            @Override
            public void onDataSelected(String data) {
                // The string always comes from the list above, so it parses to an int.
                int age = Integer.valueOf(data);

                selectAge = age;

                String dataText = String.valueOf(selectAge);

                ageButton.setText(dataText);
                ageButton.setTextColor(Color.BLACK);

                updateNextState();

                HashMap<String, String> params = new HashMap<>();
                params.put("age", String.valueOf(age));
                ReportSender.send("reg_identity_info_age_selcted", params);
            }

            @Override
            public void onCancel() {

            }
        });

        picker.show();
    }

    private void showLocationPicker() {
        CityPicker cityPicker = new CityPicker(getContext());

        cityPicker.setListener(new CityPicker.CityPickListener() {
            @Override
            public void onCitySelected(String newProvince, String newCity) {
                // Both values come from the picker at once, so label and state use the new pair
                // together.
                province = newProvince;
                city = newCity;

                updateLocationText();
                updateNextState();

                HashMap<String, String> params = new HashMap<>();
                params.put("location", newCity);
                ReportSender.send("reg_identiy_info_location_selected", params);
            }

            @Override
            public void onCancelled() {

            }
        });

        cityPicker.show();

        // onLocationClick fires right after the picker opens, before any choice, so it also fires
        // when the user cancels.
        if (callback != null) {
            callback.onLocationClick();
        }
    }

    private void updateLocationText() {
        if (cityButton != null) {
            cityButton.setText(province + " " + city);
            cityButton.setTextColor(Color.BLACK);
        }
    }

    private void updateNextState() {
        // Next stays in state 3 until a city is set and an age of at least 18 is picked. selectAge
        // starts at -1, so a new view always starts with next disabled. A null or empty city
        // blocks it.
        if (city == null || city.length() == 0 || selectAge < 18) {
            nextButton.setState(3);
        } else {
            nextButton.setState(0);

             // Once set, later toggles between disabled and enabled never replay the completion
             // video.
             if (!completeShown) {
                 completeShown = true;

                 // completeShown is set even when verification is off, so turning it on later will
                 // not start the completion video here.
                 if (RegisterSession.getInstance().isVerifyEnabled()) {
                     playCompleteVideo();
                 }

             }
        }
    }

    /**
     * onNext comes from the next button, onBack after the 10 ms delay in handleBack, and
     * onLocationClick when the city picker opens.
     */
    public interface Callback {
        void onNext();
        void onBack();
        void onLocationClick();
    }
}
