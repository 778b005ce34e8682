package com.ralrotia.eggplant.image;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralrotia.eggplant.commonUI.WebViewActivity;
import com.ralrotia.eggplant.uibase.QueryDialog;

/**
 * The privacy consent dialog shown before the first login: the user agreement and the privacy
 * policy are links in the message, which open in WebViewActivity. Agree and disagree go to the
 * listener, and either closes the dialog.
 */
public class AgreementSpans {

    private static final String AGREEMENT_URL = "https://docs.example/protocol.html";
    private static final String PRIVACY_URL = "https://privacy.qq.com";

    public static void showAgreementDialog(Activity activity, String appName, QueryDialog.QueryDialogListener listener) {
        String agreement = "《用户协议》";
        String privacy = "《隐私协议》";
        String text = "欢迎使用" + appName + "！请阅读" + agreement + "和" + privacy
                + "，同意后再开始使用。";
        SpannableString message = new SpannableString(text);
        link(activity, message, agreement, "用户协议", AGREEMENT_URL);
        link(activity, message, privacy, "隐私协议", PRIVACY_URL);
        QueryDialog.showSpan(true, activity, "用户协议与隐私协议", message, "同意", "不同意", listener);
    }

    private static void link(Activity activity, SpannableString message, String part, String title, String url) {
        int start = message.toString().indexOf(part);
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        }, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
