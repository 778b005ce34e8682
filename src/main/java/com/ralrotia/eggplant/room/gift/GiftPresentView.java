/*
 * Fills one row announcing a gift: sender avatar and nickname, "送给" plus the receiver's nickname,
 * gift icon, a count and a background chosen by price. bind returns false without changing the row
 * when sender, receiver, gift or context is missing, and also returns false if any step throws.
 * The @Keep setters expose scale and number values as named properties.
 */
package com.ralrotia.eggplant.room.gift;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.RoomMember;
import com.ralrotia.ui.imageview.UIImageView;
import com.ralrotia.ui.layout.UILinearLayout;

public class GiftPresentView extends RelativeLayout
{
    private UIImageView icon;
    private ImageView logoIcon;
    private LottieAnimationView logoAnim;
    private TextView nameText, contentText, numText;
    private ViewGroup numLayout;
    private UILinearLayout background;

    public GiftPresentView(Context context)
    {
        this(context, null);
    }

    public GiftPresentView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GiftPresentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.layout_room_gift_present_view, this);
        icon = findViewById(R.id.room_gift_present_view_icon);
        logoIcon = findViewById(R.id.room_gift_present_view_logo_icon);
        logoAnim = findViewById(R.id.room_gift_present_view_logo_anim);
        nameText = findViewById(R.id.room_gift_present_view_txt_name);
        contentText = findViewById(R.id.room_gift_present_view_txt_content);
        numLayout = findViewById(R.id.room_gift_present_view_num_layout);
        numText = findViewById(R.id.room_gift_present_view_num_layout_num);

        background = findViewById(R.id.room_gift_present_view_bg_layout);
    }

    /**
     * Images are cleared before Glide loads new ones, so a reused row does not show the previous
     * sender or gift meanwhile. Tiers: price 1500 gets the super bling and purple colours, 1000 or
     * 50 get the warm colours, and 10 or less gets grey with no gradient colour set.
     */
    public boolean bind(GiftPresent data){
        RoomMember sender = data.sender, receiver = data.receiver;
        GiftItem gift = data.gift;
        Context context = getContext();
        if (sender == null || receiver == null || gift == null || context == null) {
            return false;
        }

        try {
            icon.setImageBitmap(null);
            com.bumptech.glide.Glide.with(context).load(sender.userInfo.iconUrl).into(icon);
            logoIcon.setImageBitmap(null);
            com.bumptech.glide.Glide.with(context).load(gift.iconUrl).into(logoIcon);
            if (data.gift.price > 1000) {
                playBling(true);
                background.setBackgroundColor(Color.parseColor("#2B9619FF"));
                background.setGradient_backgroundColor(Color.parseColor("#A8F8198A"));
                background.setBorderColor(Color.parseColor("#EF9CC6"));
                background.setBorderGradientColor(Color.parseColor("#B272E8"));
            } else {
                playBling(false);
                if (data.gift.price > 10) {
                    background.setBackgroundColor(Color.parseColor("#ADFFBC79"));
                    background.setGradient_backgroundColor(Color.parseColor("#5EFFBC79"));
                    background.setBorderColor(Color.parseColor("#FFD1A2"));
                    background.setBorderGradientColor(Color.parseColor("#E7C9AC"));
                } else {
                    background.setBackgroundColor(Color.parseColor("#4D000000"));
                    background.setBorderColor(Color.parseColor("#C1C1C1"));
                    background.setBorderGradientColor(Color.parseColor("#A3A3A3"));
                }
            }

            nameText.setText(sender.userInfo.nickName);
            contentText.setText("送给" + receiver.userInfo.nickName);
            // Displays comboCount + 1, so comboCount 0 shows 1 and comboCount 4 shows 5.
            setNumValue(gift.comboCount + 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tier last loaded into logoAnim; it starts false.
     */
    private boolean superEffect;
    /**
     * Reloads and plays only when the tier changes, so binding gifts of the same tier leaves the
     * current animation running; a new view bound to a normal-tier gift loads nothing here.
     */
    private void playBling(boolean isSuperEffect) {
        if (isSuperEffect == superEffect) {
            return;
        }
        superEffect = isSuperEffect;
        String folder;
        if (isSuperEffect) {
            folder = "animations/gift_bling_super";
        } else {
            folder = "animations/gift_bling";
        }
        logoAnim.setAnimation(folder + "/data.json");
        logoAnim.setImageAssetsFolder(folder + "/images/");
        logoAnim.playAnimation();
    }

    @Keep
    public void setNumScaleX(float value){
        numLayout.setScaleX(value);
    }
    @Keep
    public void setNumScaleY(float value){
        numLayout.setScaleY(value);
    }

    @Keep
    public void setImgScaleX(float value){
        logoIcon.setScaleX(value);
    }
    @Keep
    public void setImgScaleY(float value){
        logoIcon.setScaleY(value);
    }

    /**
     * Sets only the number text; bind fills it with comboCount + 1.
     */
    @Keep
    public void setNumValue(int value){
        numText.setText(value + "");
    }


}
