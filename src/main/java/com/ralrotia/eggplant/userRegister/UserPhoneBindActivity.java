/*
 * Lets a user signed in through a third-party login bind a phone number: they request a code, then
 * submit phone and code along with the stored user id and key. Text watchers keep the Next button
 * active only for an 11-character phone and a non-empty code, while a one-second countdown on the
 * get-code button holds off repeated requests. The watchers, requestCode and the countdown
 * runnable share codeCounting and countdownSeconds. PhoneBindGuard receives 0 on a successful bind
 * and 1 whenever the activity is destroyed, so a success is followed by 1 once finish completes.
 */
package com.ralrotia.eggplant.userRegister;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.common.utils.text.StringUtils;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.base.BaseActivity;
import com.ralrotia.ui.button.UIButton;

public class UserPhoneBindActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private UIButton getCodeButton;
    private UIButton nextButton;

    /**
     * True from startCountdown until resetCountdown; while true, phone edits leave the get-code
     * button untouched and the running countdown keeps ticking.
     */
    private boolean codeCounting = false;
    private Runnable countdownTask = null;
    /**
     * Restored to 59 on each reset, so every request counts down from the same start.
     */
    private int countdownSeconds = 59;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_phone_bind);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        phoneInput = findViewById(R.id.user_register_view_phone);
        codeInput = findViewById(R.id.user_register_view_code);
        getCodeButton = findViewById(R.id.user_register_view_get_code);
        nextButton = findViewById(R.id.user_register_view_next);
        getCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked, not the digits. A short number dims the get-code
                // button only when it is idle and not counting down. During a countdown, phone
                // edits leave the get-code button alone; the Next button always follows the lengths.
                updateNextButton(nextButton, phoneInput.getText().length(), codeInput.getText().length());
                if (phoneInput.getText().length() < 11) {
                    if (!codeCounting && getCodeButton.getState() == 0) {
                        getCodeButton.setState(3);
                    }
                    return;
                }
                // At 11 or more characters with no countdown running, the get-code button is
                // re-enabled and restyled to its normal colors.
                if (!codeCounting) {
                    updateGetCodeButton();
                    updateNextButton(nextButton, phoneInput.getText().length(), codeInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton(nextButton, phoneInput.getText().length(), codeInput.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        NavigationBar navigationBar = findViewById(R.id.top_bar);
        navigationBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updateGetCodeButton() {
        getCodeButton.setEnabled(true);
        getCodeButton.setState(0);
        getCodeButton.setTextColor(getResources().getColor(R.color.button_main_text_normal_color));
        getCodeButton.setBackgroundColor(getResources().getColor(R.color.button_main_normal_start_color));
    }

    /**
     * State 0 with the normal color only for a phone of exactly 11 characters and a non-empty
     * code, else state 3 with the press color; for example a 12-character phone gives state 3 even
     * though requestCode accepts it. An unchanged state skips the repaint.
     */
    private void updateNextButton(UIButton button, int phoneLen, int codeLen) {
        if (button == null) {
            return;
        }
        int state = 3;
        int colorId = R.color.button_main_press_start_color;
        if (phoneLen == 11 && codeLen > 0) {
            state = 0;
            colorId = R.color.button_main_normal_start_color;
        }
        int preState = button.getState();
        if (preState == state) {
            return;
        }
        button.setBackgroundColor(getResources().getColor(colorId));
        button.setState(state);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_register_view_get_code:
                requestCode();
                break;
            case R.id.user_register_view_next:
                bindPhone();
                break;
        }
    }

    /**
     * Only a length below 11 is rejected. The countdown starts right after the request is issued,
     * without waiting for onSent; an onError reset stops it because the runnable checks
     * codeCounting.
     */
    private void requestCode() {
        if (phoneInput.getText().length() < 11) {
            Toast.makeText(AppContext.getContext(), "电话号码格式错误，请输入正确号码", Toast.LENGTH_SHORT).show();
            return;
        }
        getCodeButton.setEnabled(false);
        getCodeButton.setState(3);
        codeInput.setText("");
        codeInput.setFocusable(true);//设置输入框可聚焦
        codeInput.setFocusableInTouchMode(true);//设置输入框可聚焦
        codeInput.requestFocus();//请求焦点
        LoginApi.sendVcode(phoneInput.getText().toString(), new LoginApi.VcodeCallback() {
            @Override
            public void onSent() {
                Toast.makeText(AppContext.getContext(), "验证码已发送", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(AppContext.getContext(), "验证码失败（" + error + "）", Toast.LENGTH_SHORT).show();
                resetCountdown();
                adjustSoftInput();
            }
        });
        startCountdown();
    }

    /**
     * Stored loginType 2 maps to union type 0 and 1 to 1; any other loginType sends no request.
     * Phone and code are sent without a length check here.
     */
    private void bindPhone() {
        adjustSoftInput();
        String tel = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        UserInfo userInfo = UserManager.getInstance().userInfo;
        int type = -1;
        if (userInfo.loginType == 2) {
            type = 0;
        } else if (userInfo.loginType == 1) {
            type = 1;
        }
        if (type != -1) {
            LoginApi.loginWithUnion(tel, type, userInfo.userId, userInfo.userKey, code, new LoginApi.LoginCallback() {
                @Override
                public void onSuccess(boolean firstLogin, long miliaoId, String bhToken, String sdkAppId,
                                      long sdkAppIdNumer, String name, String userIcon, String accessCode) {
                    // The bound flag is saved before reporting 0 and finishing; an error instead
                    // shows a ToastMessage, falling back to a default when empty, and keeps the
                    // screen open.
                    UserManager.getInstance().userInfo.phoneBound = 1;
                    UserManager.getInstance().saveUserInfo();
                    PhoneBindGuard.notifyResult(0);
                    finish();
                }

                @Override
                public void onError(String error) {
                    if (StringUtils.isEmpty(error)) {
                        error = "绑定失败";
                    }
                    new ToastMessage(UserPhoneBindActivity.this, error, ToastMessage.ToastType.ERROR).show();

                }
            });
        }
    }

    /**
     * Clearing codeCounting makes any pending countdown run return without reposting, and the
     * label goes back to its request text.
     */
    private void resetCountdown() {
        codeCounting = false;
        getCodeButton.setEnabled(true);
        getCodeButton.setState(0);
        getCodeButton.setText("获取验证码");
        countdownSeconds = 59;
    }

    /**
     * Sets the soft-input mode to always hidden, used after a send error and before binding.
     */
    private void adjustSoftInput() {
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //倒计时发送验证码
    private void startCountdown() {
        // A previous runnable is removed before a new one is posted so two countdowns never update
        // the same label; the first tick is posted with no delay.
        codeCounting = true;
        if (countdownTask != null) {
            getCodeButton.removeCallbacks(countdownTask);
        }
        countdownTask = new Runnable() {
            @Override
            public void run() {
                if (getCodeButton == null || !codeCounting) {
                    return;
                }
                // Trace: the first run shows 59s and leaves 58; the run showing 1s leaves 0, and
                // the run one second later resets the button, about 59 seconds after the request.
                if (countdownSeconds <= 0) {
                    resetCountdown();
                    return;
                }
                String text = "重新发送(" + countdownSeconds + "s)";
                getCodeButton.setText(text);
                countdownSeconds--;
                getCodeButton.postDelayed(this, 1000);
            }
        };
        getCodeButton.postDelayed(countdownTask, 0);
    }

    @Override
    protected void onDestroy() {
        // Sends 1 on every destroy, including after a successful bind that already sent 0.
        PhoneBindGuard.notifyResult(1);
        super.onDestroy();
    }



    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
