/*
 * Hosts a settings fragment and, when the fragment reports a sign-out, opens a contract page that
 * asks the user to confirm account removal. Once the user confirms, the account is removed on the
 * server and the local user is logged out. The confirm callback is passed to the contract page
 * through the static ContractCallbackHolder.callback field, not through the intent.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.ContractCallbackHolder;
import com.ralrotia.eggplant.commonUI.EMContractActivity;
import com.ralrotia.eggplant.session.LoginApi;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.ui.base.BaseActivity;
import com.tencent.qcloud.tim.uikit.utils.ToastUtil;

public class SettingActivity extends BaseActivity {

    private SettingFragment settingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        settingFragment = new SettingFragment();
        // commitAllowingStateLoss lets the replace go ahead even if the activity state has already
        // been saved. The transaction runs later on the main thread, not at this call.
        getFragmentManager().beginTransaction().replace(R.id.main, settingFragment)
                .commitAllowingStateLoss();
        // The callback is set on the same fragment instance right after the commit, so it is in
        // place before the queued transaction attaches the fragment.
        settingFragment.setCallback(new SettingFragment.FragmentCallback() {
            @Override
            public void onSignedOut() {
                openContractPage();
            }
        });
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void openContractPage() {
        // The extras set the contract page's title, its acknowledgement text, the label of its
        // confirm button, and a bundled HTML asset as its content.
        Intent intent = new Intent(this, EMContractActivity.class);
        intent.putExtra("Title", "注销");
        intent.putExtra("readText", "我已经阅读并了解注销账户的情况。");
        intent.putExtra("confirmButtonTitle", "确认注销");
        intent.putExtra("contentUrl", "file:///android_asset/web/remove_account_tips.html");

        startActivity(intent);
        // The contract page invokes this once the user confirms the account removal
        ContractCallbackHolder.callback = new ContractCallbackHolder.ContractCallback() {
            @Override
            public void onConfirm() {
                cancelAccount();
            }
        };
    }

    /**
     * Logs the user out locally only when the server reports success. A false result and a network
     * error each show a different short toast, and in both cases the user stays logged in.
     */
    private void cancelAccount() {
        LoginApi.logout(new LoginApi.LogoutCallback() {
            @Override
            public void onResult(boolean suc) {
                if (suc) {
                    UserManager.getInstance().logout(UserManager.LogoutReason.logout);
                } else {
                    ToastUtil.toastShortMessage("注销失败，请稍后再试");
                }
            }

            @Override
            public void onError(String toastMsg) {
                ToastUtil.toastShortMessage("网络失败， 请重试！");
            }
        });
    }

    @Override
    public boolean useNoTitleActionBar() {
        return true;
    }
}
