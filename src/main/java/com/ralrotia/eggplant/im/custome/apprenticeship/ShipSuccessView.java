/*
 * Shows a success image plus one user's avatar, name and ID. init inflates the layout and loads
 * the fixed image. setData fills the user fields from a ShipSuccessData, whose defaults make empty
 * input show an empty name and "ID:0".
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.imageview.RoundedImageView;

import java.lang.ref.WeakReference;

public class ShipSuccessView extends LinearLayout {

    private RoundedImageView userIcon;
    private TextView userName;
    private TextView userIdText;
    private WeakReference<Context> contextRef;

    public ShipSuccessView(Context context) {
        super(context);
        init(context);
    }

    public ShipSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        contextRef = new WeakReference<>(context);
        LayoutInflater.from(context).inflate(R.layout.ship_success_view, this);
        ImageView tipCover = findViewById(R.id.tip_cover);
        // contextRef was just built from the live constructor argument, so get() is non-null at
        // this point.
        SafeImageLoader.loadImage(contextRef.get(), R.drawable.ship_success, tipCover);
        userIcon = findViewById(R.id.user_icon);
        userName = findViewById(R.id.user_name);
        userIdText = findViewById(R.id.user_id);
    }



    /**
     * Does nothing for null data or a cleared context. A null or empty URL falls back to the
     * default avatar.
     */
    public void setData(final ShipSuccessData data) {
        if (data == null) {
            return;
        }
        if (contextRef!=null && contextRef.get()!=null){
            //设置头像
            if(TextUtils.isEmpty(data.iconUrl)){
                SafeImageLoader.loadImage(contextRef.get(), R.drawable.default_user_icon, userIcon);
            } else {
                SafeImageLoader.loadImage(contextRef.get(), data.iconUrl, userIcon);
            }
            userName.setText(data.name);
            userIdText.setText("ID:"+data.id);
        }
    }

    /**
     * Fields default to "", "" and 0, so unset values show a blank name and "ID:0" rather than
     * null text. ShipInputView also takes this type.
     */
    public static class ShipSuccessData {
        public String iconUrl = "";
        public String name = "";
        public long id = 0;
    }
}
