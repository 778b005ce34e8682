/*
 * A compound row that inflates the quick-login layout and forwards its two button clicks to a
 * QuickLoginListener. Clicks are ignored while no listener is set. The login button is exposed so
 * the owner can drive its loading state.
 */
package com.ralrotia.eggplant.userRegister;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.button.UIButton;

import java.lang.ref.WeakReference;

public class QuickLoginView extends LinearLayout implements View.OnClickListener {

    private UIButton loginButton, changeTelButton;
    private QuickLoginListener callback;
    /**
     * Held weakly so this view does not keep the activity from being collected.
     */
    private WeakReference<Activity> activityRef;

    public interface QuickLoginListener {
        void onLoginClick();

        void onChangeTelClick();
    }

    public QuickLoginView(Context context) {
        super(context);
        initView(context);
    }

    public QuickLoginView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this view as root, so the layout's children attach here and the
        // findViewById calls that follow can find them.
        inflater.inflate(R.layout.user_login_quick_register, this);
        loginButton = findViewById(R.id.quick_login_btn);
        changeTelButton = findViewById(R.id.quick_login_change_tel);

        loginButton.setOnClickListener(this);
        changeTelButton.setOnClickListener(this);
    }

    public void setCallback(QuickLoginListener lis) {
        callback = lis;
    }

    public void setWeakActivity(Activity activity){
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns the same button whose clicks trigger onLoginClick.
     */
    public UIButton getLoadingButton() {
        return loginButton;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quick_login_btn:
                if (callback != null) {
                    callback.onLoginClick();
                }
                break;
            case R.id.quick_login_change_tel:
                if (callback != null) {
                    callback.onChangeTelClick();
                }
                break;
        }
    }
}
