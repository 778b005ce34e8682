/*
 * Shows one live-room recommendation card with an avatar, age, location and an optional tag,
 * filled from a RecommendLiveItem by bindData.
 */
package com.ralrotia.eggplant.recommend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.recommend.data.RecommendLiveItem;
import com.ralrotia.eggplant.room.view.VoiceCoinView;
import com.ralrotia.eggplant.utils.AppUtils;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.imageview.UIImageView;

public class RecommendLiveItemView extends RelativeLayout {
    private UIImageView avatar;
    private TextView tagText;
    private TextView ageText;
    private TextView addressText;

    public RecommendLiveItemView(Context context) {
        this(context, null);
    }

    public RecommendLiveItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendLiveItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fragment_recommend_list_live_item, this);
        // Lets child views draw outside this layout's bounds.
        setClipChildren(false);
        avatar = findViewById(R.id.fragment_recommend_list_live_item_img);
        tagText = findViewById(R.id.fragment_recommend_list_live_item_tag);
        ageText = findViewById(R.id.fragment_recommend_list_live_item_age);
        addressText = findViewById(R.id.fragment_recommend_list_live_item_address);
        // The voice animation starts once, when the view is built, and does not depend on any
        // bound item.
        VoiceCoinView voiceCoinView = findViewById(R.id.voice);
        voiceCoinView.startAnimation();
    }

    public void bindData(RecommendLiveItem item) {
        if (item == null) {
            return;
        }
        // Clears the old picture before loading the new avatar, so a reused card does not keep the
        // previous user's image.
        avatar.setImageBitmap(null);
        UserInfo userInfo = item.userInfo;
        SafeImageLoader.loadImage(getContext(), userInfo.getAvatarUri(), avatar);
        // Appends the age unit to the number; for example, age 25 shows as 25岁.
        ageText.setText(userInfo.getAge() + "岁");
        addressText.setText(AppUtils.formatLocation(userInfo.province, userInfo.city));
        // Whether the tag shows comes from comparing the current user with this card's user. Both
        // branches set the visibility, so a reused card never keeps its old tag state.
        if (AppUtils.shouldShowTag(UserManager.getInstance().userInfo, userInfo)) {
            tagText.setVisibility(VISIBLE);
        } else {
            tagText.setVisibility(GONE);
        }
    }
}
