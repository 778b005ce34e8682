/*
 * Shows an invitation image, one user's avatar, name and ID, and an input box for an ID. setData
 * fills the user fields from a ShipSuccessData. getMasterId returns whatever text was typed.
 * showIdError reveals an error tip, and the text watcher hides it again on the next change to the
 * input.
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.imageview.RoundedImageView;

import java.lang.ref.WeakReference;

public class ShipInputView extends LinearLayout {
    private TextView idErrorTip;
    private TextView userName;
    private TextView userIdText;
    private RoundedImageView userIcon;
    private EditText inputId;
    /**
     * Held weakly. setData skips all updates once this reference is cleared.
     */
    private WeakReference<Context> contextRef;

    public ShipInputView(Context context) {
        super(context);
        initViews(context);
    }

    public ShipInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        contextRef = new WeakReference<>(context);
        LayoutInflater.from(context).inflate(R.layout.ship_input_view, this);
        ImageView tipCover = findViewById(R.id.tip_cover);
        // Glide loads the fixed cover drawable once, at construction.
        Glide.with(context)
                .load(R.drawable.admission_invitation)
                .into(tipCover);

        userIcon = findViewById(R.id.user_icon);
        userName = findViewById(R.id.user_name);
        userIdText = findViewById(R.id.user_id);

        inputId = findViewById(R.id.input_id);
        idErrorTip = findViewById(R.id.id_error_tip);
        //输入框字符变化时隐藏错误提示
        inputId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the error tip, so it stays visible only until the user changes
                // the input after showIdError.
                idErrorTip.setVisibility(GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }



    /**
     * Runs no check of its own; the caller decides that the entered ID is invalid.
     */
    public void showIdError(){
        idErrorTip.setVisibility(VISIBLE);
    }

    /**
     * Returns the raw, unparsed text, which may be empty or non-numeric. Any check is left to the
     * caller.
     */
    public String getMasterId() {
        return inputId.getText().toString();
    }

    public void setData(final ShipSuccessView.ShipSuccessData data) {
        if (data == null) {
            return;
        }
        if (contextRef!=null && contextRef.get()!=null){
            //设置头像
            if(TextUtils.isEmpty(data.iconUrl)){
                SafeImageLoader.loadImage(contextRef.get(), R.drawable.default_user_icon, userIcon);
            } else {
                // Uses the default avatar when the URL is null or empty.
                SafeImageLoader.loadImage(contextRef.get(), data.iconUrl, userIcon);
            }
            userName.setText(data.name);
            // String concatenation, so an ID of 42 shows as "ID:42".
            userIdText.setText("ID:"+data.id);
        }
    }
}
