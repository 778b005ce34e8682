/*
 * Builds a phone-number login panel from the user_login_tel_panel layout, with a phone field, a
 * verification-code field, a button that requests a code and a button that submits both. Text
 * watchers on the two fields set the UIButton states. Requesting a code checks the number, calls
 * LoginApi.sendVcode and starts a once-per-second countdown on the code button, and a send error
 * cuts the countdown short. The counting flag is shared by the phone watcher and the countdown so
 * that typing does not re-enable the code button mid-countdown. Submitting hands the phone and
 * code text to the LoginCallback, and hideSoftInput reads the activity stored by setWeakActivity,
 * so that call has to come first.
 */
package com.ralrotia.eggplant.userRegister;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.report.ReportSender;
import com.ralrotia.ui.button.UIButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TelLoginView extends LinearLayout implements View.OnClickListener {
    private EditText phoneInput;
    private EditText codeInput;
    private UIButton codeButton;
    private UIButton nextButton;

    /**
     * Pending countdown tick posted on codeButton; it is stopped through the counting flag, which
     * the runnable checks on every tick.
     */
    private Runnable countdownTask = null;
    private boolean counting = false;
    /**
     * Seconds left to show; startCountdown counts it down to zero and stopCountdown puts it back
     * to 59.
     */
    private int countdownSeconds = 59;

    /**
     * Held weakly so the view does not keep the hosting activity alive; read only by
     * hideSoftInput.
     */
    private WeakReference<Activity> activityRef;

    private LoginCallback callback;

    public TelLoginView(Context context) {
        super(context);
        initView(context);
    }

    public TelLoginView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Prefills the phone before the watchers are attached, so the prefill neither runs the phone
     * watcher nor sends its report.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.user_login_tel_panel, this);

        phoneInput = findViewById(R.id.user_register_view_phone);
        codeInput = findViewById(R.id.user_register_view_code);
        codeButton = findViewById(R.id.user_register_view_get_code);
        nextButton = findViewById(R.id.user_register_view_next);

        codeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        prefillPhone();

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Below 11 characters the code button drops from state 0 to state 3, but only
                // outside a countdown; the next button is not re-evaluated on this path.
                if (phoneInput.getText().length() < 11) {
                    if (!counting
                            && codeButton.getState() == 0) {
                        codeButton.setState(3);
                    }
                    return;
                }

                // At 11 or more characters and outside a countdown, the code button is made usable
                // again and the next button re-evaluated; each such edit also sends the
                // phone-input report.
                if (!counting) {
                    resetCodeButton();
                    updateNextButtonState(nextButton, phoneInput.getText().length(), codeInput.getText().length());
                    ReportSender.send("login_page_phone_input", null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit of the code re-evaluates the next button against both lengths.
                updateNextButtonState(nextButton, phoneInput.getText().length(), codeInput.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    public void setWeakActivity(Activity act) {
        activityRef = new WeakReference<>(act);
    }

    public void setCallback(LoginCallback call) {
        callback = call;
    }

    /**
     * Returns the submit button so callers can drive its state directly.
     */
    public UIButton getLoadingButton() {
        return nextButton;
    }

    /**
     * Puts the code button back to state 0 with the normal text and background colours.
     */
    private void resetCodeButton() {
        codeButton.setEnabled(true);
        codeButton.setState(0);

        codeButton.setTextColor(getResources().getColor(R.color.button_main_text_normal_color));
        codeButton.setBackgroundColor(getResources().getColor(R.color.button_main_normal_start_color));
    }

    /**
     * Restores the last login number, stripping a leading 86- prefix, so 86- followed by 11 digits
     * leaves the 11 digits; at exactly 11 characters the code button is usable at once.
     */
    private void prefillPhone() {
        String lastTellno = UserManager.getInstance().getLastLoginTel();
        if (!Strings.isNullOrEmpty(lastTellno) && lastTellno.startsWith("86-")) {
            lastTellno = lastTellno.substring("86-".length());
        }

        String render_tel = lastTellno;
        if (render_tel.length() > 0) {
            phoneInput.setText(render_tel);
            if (phoneInput.getText().length() == 11) {
                resetCodeButton();
            }
        }
    }



    /**
     * Next button gets state 0 and the normal colour only when the phone has exactly 11 characters
     * and the code is non-empty, otherwise state 3 and the pressed colour; lengths 11 and 4 give
     * state 0, lengths 12 and 4 give state 3.
     */
    private void updateNextButtonState(UIButton targetButton, int nPhoneLengh, int nCodeLength) {
        if (null == targetButton) {
            return;
        }

        int targetButtonState = 3;
        int colorId = R.color.button_main_press_start_color;
        if (nPhoneLengh == 11 && nCodeLength > 0) {
            colorId = R.color.button_main_normal_start_color;
            targetButtonState = 0;
        }

        // Skips redrawing when the button already has the target state, so repeated keystrokes do
        // not reset its colour.
        if (targetButton.getState() == targetButtonState) {
            return;
        }

        targetButton.setBackgroundColor(getResources().getColor(colorId));
        targetButton.setState(targetButtonState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_register_view_get_code:
                requestVerificationCode();
                break;
            case R.id.user_register_view_next:
                submit();
                break;
        }
    }

    /**
     * The click is reported with the typed number before validation, so rejected numbers are
     * reported too.
     */
    void requestVerificationCode() {
        String phoneNumber = phoneInput.getText().toString();
        Map<String, String> properties = new HashMap<>();
        if (phoneNumber != null) {
            properties.put("phone_number", phoneNumber);
        }
        ReportSender.send("login_page_verification_code_click", properties);

        // Only numbers of at least 11 characters that start with 1 get a code; anything else shows
        // an error toast and leaves the code button as it was.
        if (phoneNumber.length() < 11 || !phoneNumber.startsWith("1")) {
            String errorMsg = "";
            new ToastMessage(getContext(), errorMsg, ToastMessage.ToastType.ERROR).show();
            return;
        }


        // Disables the code button, clears any old code and moves focus to the code field before
        // the request goes out.
        codeButton.setEnabled(false);
        codeButton.setState(3);
        codeInput.setText("");

        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);    //输入框获取焦点
        codeInput.requestFocus();

        // onError replaces an empty reason with a default message, then stops the countdown, which
        // re-enables the code button, and hides the keyboard.
        LoginApi.sendVcode(phoneInput.getText().toString(), new LoginApi.VcodeCallback() {
            @Override
            public void onSent() {
                Toast.makeText(AppContext.getContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String reason) {
                if (Strings.isNullOrEmpty(reason)) {
                    reason = "发送失败，请重试";
                }

                Toast.makeText(AppContext.getContext(), reason, Toast.LENGTH_SHORT).show();
                stopCountdown();
                hideSoftInput();
            }
        });

        // The countdown starts right after the request is issued, without waiting for onSent.
        startCountdown();
    }

    /**
     * Puts the next button into state 2 and hides the keyboard, then passes the phone and code
     * text as typed to the callback.
     */
    private void submit() {
        setNextButtonLoading(true);
        hideSoftInput();
        String tellno = phoneInput.getText().toString();
        String vcode = codeInput.getText().toString();

        if (null != callback) {
            callback.onSubmit(tellno, vcode);
        }
    }

    private void hideSoftInput() {
        Activity activity = activityRef.get();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * counting is set before the first tick so the phone watcher leaves the code button alone. The
     * first tick runs at once and shows 59, and each later one a second after the last, so the
     * text runs from 59 down to 1 before the tick that sees zero calls stopCountdown.
     */
    private void startCountdown() {
        counting = true;

        // ticks once per second, showing the remaining seconds on the code button
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // A tick still queued after stopCountdown sees counting false and ends without
                // reposting.
                if (null == codeButton || !counting) {
                    return;
                }

                if (countdownSeconds <= 0) {
                    stopCountdown();
                    return;
                }

                String buttonText = "" + countdownSeconds + "";

                codeButton.setText(buttonText);
                countdownSeconds--;
                codeButton.postDelayed(this, 1000);
            }
        };
        codeButton.postDelayed(countdownTask, 0);
    }

    /**
     * Clears the flag so any queued tick exits, then restores the code button and the 59-second
     * start for the next countdown.
     */
    private void stopCountdown() {
        counting = false;
        codeButton.setEnabled(true);
        codeButton.setState(0);
        codeButton.setText("");
        countdownSeconds = 59;
    }

    /**
     * true sets state 2, false sets state 0.
     */
    public void setNextButtonLoading(boolean enabled) {
        if (enabled) {
            nextButton.setState(2);
        } else {
            nextButton.setState(0);
        }
    }

    /**
     * Receives the phone and code text exactly as typed when the next button is clicked.
     */
    public interface LoginCallback {
        void onSubmit(String phoneNumber, String vcode);
    }

}
