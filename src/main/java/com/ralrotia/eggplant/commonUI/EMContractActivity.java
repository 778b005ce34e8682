/*
 * Shows a contract-signing screen from values passed in the launching intent, either full screen
 * or as a bottom sheet. onCreate reads the extras, places a ContractSignFragment in
 * R.id.contract_content, hooks its confirm event and passes it the title, button text, agreement
 * text and URL. On confirm, the callback stored in ContractCallbackHolder runs once, is cleared,
 * and the activity finishes. A caller that wants to hear about the confirmation sets that static
 * callback before launching.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.ui.base.BaseActivity;

/**
 * 全局协议弹框
 */

public class EMContractActivity extends BaseActivity {
    private ContractSignFragment contractFragment;

    private String title;
    private String readText;
    private String confirmButtonTitle;
    private String contentUrl;
    private boolean fullScreen;     //true: 全屏弹框  false:底部弹框

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emcontract);
        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        readText = intent.getStringExtra("readText");
        confirmButtonTitle = intent.getStringExtra("confirmButtonTitle");
        contentUrl = intent.getStringExtra("contentUrl");
        // A missing fullScreen extra means full screen; only an explicit false gives the bottom
        // sheet.
        fullScreen = intent.getBooleanExtra("fullScreen",true);
        contractFragment = new ContractSignFragment();
        // commitAllowingStateLoss does not throw if the activity state was already saved, at the
        // cost that the transaction may be lost on restore.
        getFragmentManager().beginTransaction().replace(R.id.contract_content,contractFragment).commitAllowingStateLoss();
        contractFragment.setSignListener(new ContractSignFragment.SignListener() {
            @Override
            public void onConfirm() {
                EMContractActivity.this.onConfirm();
            }
        });
        bindContractFragment();

        if (!fullScreen) {
            setDialogWindowSize();
        }

    }

    /**
     * Because the static field is cleared after the call, a second confirm, or a later launch with
     * no new callback set, only finishes the activity.
     */
    private void onConfirm(){
        if (ContractCallbackHolder.callback != null) {
            ContractCallbackHolder.callback.onConfirm();
            ContractCallbackHolder.callback = null;
        }
        finish();
    }

    @Override
    public void useActivityAnimation() {
        overridePendingTransition(R.anim.activity_bottom_in_animation, R.anim.activity_bottom_out_animation);
    }

    private void bindContractFragment() {
        contractFragment.setTitle(title);
        contractFragment.setConfirmText(confirmButtonTitle);
        contractFragment.setAgreementText(readText);
        contractFragment.setContractUrl(contentUrl);
    }

    /**
     * 设置为固定高度,靠底部的Dialog
     */
    private void setDialogWindowSize() {

        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // Height is 85% of the display, e.g. a 1600 px display gives 1360 px. The window spans the
        // full width, is anchored to the bottom, and has a half-strength dim behind it.
        windowParams.height = (int) (d.getHeight() * 0.85);
        windowParams.width = d.getWidth();
        windowParams.alpha = 1.0f;
        windowParams.dimAmount = 0.5f;
        windowParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(windowParams);
    }
}
