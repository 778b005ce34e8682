/*
 * Shows a contract page in a WebView with a read-agreement check box, a cancel button and a
 * confirm button, under a top bar that carries a title. Callers set the title, texts, contract URL
 * and sign listener through the setters. onCreateView inflates the layout, wires the listeners and
 * then copies the stored values into the views once. Ticking the box switches the confirm button's
 * state, and a confirm tap is passed to the listener, while back and cancel both close the host
 * activity.
 */
package com.ralrotia.eggplant.commonUI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.ReportingFragment;
import com.ralrotia.ui.button.UIButton;

public class ContractSignFragment extends ReportingFragment {

    private NavigationBar topBar;
    private WebView webView;
    private AppCompatCheckBox checkBox;
    private TextView contactReadedText;
    private UIButton cancelButton;
    private UIButton confirmButton;

    /**
     * These values are held until the views exist. applyContent reads them only during
     * onCreateView, so setting them after the view is built does not change what is shown.
     */
    private String confirmText;
    private String agreementText;
    private String titleText;
    private String contractUrl;

    private SignListener signListener;

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_contract_sign_view, container, false);

        topBar = rootView.findViewById(R.id.top_bar);
        webView = rootView.findViewById(R.id.contrast_content_web_view);
        checkBox = rootView.findViewById(R.id.contact_checkBox);
        contactReadedText = rootView.findViewById(R.id.contact_readed_text);
        cancelButton = rootView.findViewById(R.id.contract_cancel_btn);
        confirmButton = rootView.findViewById(R.id.contract_confirm_ok_btn);

        bindTopBar();
        bindCheckBox();
        bindCancelButton();
        bindConfirmButton();
        // Runs after the views are found and wired, so the stored texts and URL land on views that
        // already exist.
        applyContent();

        return rootView;
    }

    private void applyContent() {
        confirmButton.setText(this.confirmText);
        contactReadedText.setText(this.agreementText);
        topBar.setTitle(this.titleText);
        loadContractUrl(this.contractUrl);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setAgreementText(String agreementText) {
        this.agreementText = agreementText;
    }

    public void setTitle(String title) {
        this.titleText = title;
    }

    public void setContractUrl(String contractUrl) {
        this.contractUrl = contractUrl;
    }

    /**
     * Uses webView, so it only works once onCreateView has assigned it. applyContent calls it with
     * the stored URL.
     */
    public void loadContractUrl(String contractUrl) {
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl(contractUrl);
    }

    private void bindTopBar() {
        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void bindCheckBox() {
        // This is unchecked before the listener is attached, so nothing fires here. The confirm
        // button keeps its layout state (disabled, 3) until the user toggles the box.
        checkBox.setChecked(false);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box gives the confirm button state 0, and an unchecked box gives it
                // state 3.
                if (isChecked) {
                    confirmButton.setState(0);
                } else {
                    confirmButton.setState(3);
                }
            }
        });
    }

    private void bindCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void bindConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a confirm tap does nothing.
                if(signListener != null) {
                    signListener.onConfirm();
                }
            }
        });
    }

    /**
     * Can be called before or after the view is created, because the click handler reads the field
     * at tap time.
     */
    public void setSignListener(SignListener signListener) {
        this.signListener = signListener;
    }

    /**
     * The host implements this to act on a confirm tap. It takes no arguments, so the check box
     * state is not passed on.
     */
    public interface SignListener{
        void onConfirm();
    }
}
