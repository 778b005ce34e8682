/*
 * Renders one recommended-chat entry as a horizontal row and forwards taps to an
 * ItemClickListener. The constructor runs initView once, which inflates one of two layouts based
 * on the current user's recommend style and caches the child views; views missing from the chosen
 * layout stay null. bindData can be called again on the same instance, and each call overwrites
 * avatar, name, signature, online status, thumbnails, live indicators and click listeners for the
 * new item. The listeners read callback only when tapped, so setCallBack works whether it is
 * called before or after binding.
 */
package com.ralrotia.eggplant.recommend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.commonUI.IconImageView;
import com.ralrotia.eggplant.commonUI.LiveHeaderView;
import com.ralrotia.eggplant.commonUI.SafeClickListener;
import com.ralrotia.eggplant.commonUI.SexView;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.recommend.data.RecommendChatItem;
import com.ralrotia.eggplant.room.view.VoiceCoinView;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.UIView;
import com.ralrotia.ui.imageview.UIImageView;
import com.tencent.qcloud.tim.uikit.utils.ScreenUtil;

import java.util.List;

public class RecommendChatView extends LinearLayout {

    /**
     * Read at click time; while null, every tap is silently dropped.
     */
    private ItemClickListener callback;

    public RecommendChatView(Context context) {
        this(context, null);
    }

    public RecommendChatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so initView runs exactly once per instance.
     */
    public RecommendChatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private ImageView avatar;
    private LiveHeaderView liveHeader;
    private TextView userName;
    private SexView sexView;
    private TextView userComment;
    private UIView statusDot;
    private TextView statusText;
    private LinearLayout imageContainer;
    private LinearLayout liveFlagLayout;
    private VoiceCoinView voiceCoinView;
    private TextView liveText;

    private void initView(Context context) {
        // The layout variant is fixed when the view is built; later calls to isLiteMode only
        // change line counts and thumbnail sizing, not which layout is inflated.
        if (isLiteMode()) {
            LayoutInflater.from(context).inflate(R.layout.fragment_recommend_list_chat_b, this);

        } else {
            LayoutInflater.from(context).inflate(R.layout.fragment_recommend_list_chat, this);
        }
        // findViewById returns null for ids absent from the inflated layout, which is why
        // liveHeader, liveFlagLayout, voiceCoinView and liveText are null-checked later, while
        // avatar, userName, sexView, userComment, statusDot, statusText and imageContainer are
        // used unchecked.
        avatar = findViewById(R.id.fragment_recommend_list_chat_item_img);
        liveHeader = findViewById(R.id.fragment_recommend_list_live_header_view);
        userName = findViewById(R.id.fragment_recommend_list_chat_item_user_name);
        sexView = findViewById(R.id.fragment_recommend_list_chat_item_user_info);
        userComment = findViewById(R.id.fragment_recommend_list_chat_item_user_comment);
        statusDot = findViewById(R.id.fragment_recommend_list_chat_item_status_indicator);
        statusText = findViewById(R.id.fragment_recommend_list_chat_item_status_txt);
        imageContainer = findViewById(R.id.fragment_recommend_ugc_post_image_container);
        liveFlagLayout = findViewById(R.id.recommend_list_live_flag_view);
        voiceCoinView = findViewById(R.id.voice_animation);
        liveText = findViewById(R.id.recommend_list_live_item_text_view);

        // Fall back to the header's views when the layout has no own ones
        if (avatar == null && liveHeader != null) {
            avatar = liveHeader.headerImg;
        }
        if (voiceCoinView == null && liveHeader != null) {
            voiceCoinView = liveHeader.voiceAnimationView;
        }

        // Gives the live flag a left-to-right two-colour gradient with a 17 corner radius, only
        // when the layout contains the flag.
        if (liveFlagLayout != null) {
            CornerBackground.create(
                    new int[]{R.color.colorF41A8A, R.color.colorFF4837},
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new float[]{17.0F}
            ).applyTo(liveFlagLayout);
        }
    }

    /**
     * A null item returns early and leaves the previous item's content on screen.
     */
    public void bindData(RecommendChatItem item) {
        if (item == null) {
            return;
        }
        //直播状态
        if (liveHeader != null) {
            liveHeader.setMode(item.liveState);
        }

        // Clearing the bitmap first keeps a reused row from showing the previous avatar while the
        // new one loads.
        avatar.setImageBitmap(null);
        UserInfo userInfo = item.userInfo;
        if (avatar instanceof IconImageView) {
            ((IconImageView) avatar).loadAvatar(userInfo);
        } else {
            SafeImageLoader.loadImage(getContext(), userInfo.getAvatarUri(), avatar);
        }
        userName.setText(userInfo.nickName);
        sexView.setUserInfo(userInfo);
        // A null signature is set to empty text so a reused row does not keep the old signature.
        if (userInfo.signature != null) {
            userComment.setText(userInfo.signature);
        } else {
            userComment.setText("");
        }

        // Only the value 1 counts as online with a teal dot; any other value, including 0, shows
        // the orange "recently online" state.
        if (item.onlineStatus == 1) {
            statusDot.setBackgroundColor(Color.parseColor("#32CFCC"));
            statusText.setText("在线");
        } else {
            statusDot.setBackgroundColor(Color.parseColor("#FFBF7F"));
            statusText.setText("刚刚在线");
        }

        List<String> list = item.getImageList();
        // In lite mode the signature gets one line when thumbnails are shown and three when the
        // image strip is hidden.
        if (list != null && list.size() > 0) {
            imageContainer.setVisibility(VISIBLE);
            loadImages(imageContainer, list);
            if (isLiteMode()) {
                userComment.setLines(1);
            }
        } else {
            imageContainer.setVisibility(GONE);
            if (isLiteMode()) {
                userComment.setLines(3);
            }
        }

        // A fresh listener is attached on each bind and captures the current item, so a reused row
        // reports the latest item.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemClick(item);
                }
            }
        });

        // A live item's avatar reports liveId through onUserClick, even though that parameter is
        // named uid; otherwise, tapping the avatar behaves like tapping the whole row.
        if (item.isLive()) {
            setLiveState(true);
            if (voiceCoinView != null) {
                voiceCoinView.startAnimation();
            }
            avatar.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (callback != null) {
                        callback.onUserClick(item.liveId);
                    }
                }
            });
        } else {
            avatar.setOnClickListener(view -> notifyItemClick(item, view));
            setLiveState(false);
        }


        // Only states 1 and 2 write text; any other state leaves whatever text was there before.
        if (liveText != null) {
            if (item.liveState == 1) {
                liveText.setText("直播中");
            } else if (item.liveState == 2) {
                liveText.setText("上麦中");
            }
        }
    }

    private void notifyItemClick(RecommendChatItem item, View view) {
        if (callback != null) {
            callback.onItemClick(item);
        }

    }


    /**
     * The flag layout takes precedence; the header's live mode and animation are used only when
     * the layout has no flag view.
     */
    private void setLiveState(boolean isLive) {
        if (isLive) {
            if (liveFlagLayout != null) {
                liveFlagLayout.setVisibility(VISIBLE);
            } else if (liveHeader != null) {
                liveHeader.setLive(true);
                liveHeader.startAnimation();
            }
        } else {
            if (liveFlagLayout != null) {
                liveFlagLayout.setVisibility(GONE);
            } else if (liveHeader != null) {
                liveHeader.setLive(false);
                liveHeader.stopAnimation();
            }
        }
    }

    /**
     * A recommendStyle of 1 selects the full layout and any other value selects lite. This depends
     * on UserManager already holding a non-null userInfo.
     */
    public static boolean isLiteMode() {
        return UserManager.getInstance().userInfo.recommendStyle != 1;
    }


    /**
     * Removing the old children first keeps rebinding from stacking thumbnails. The full layout
     * uses 64dp tiles with 6dp gaps, for example 64+6+64+6+64 = 204dp for three images; lite uses
     * 48dp tiles with 2dp gaps.
     */
    private void loadImages(LinearLayout imageContainer, List<String> imgList) {
        imageContainer.removeAllViews();
        int padding = ScreenUtil.getPxByDp(6);
        int size = ScreenUtil.getPxByDp(64);
        if (isLiteMode()) {
            padding = ScreenUtil.getPxByDp(2);
            size = ScreenUtil.getPxByDp(48);
        }

        // The thumbnails are created and loaded with the current foreground activity rather than
        // this view's own context.
        Activity activity = AppContextHolder.getCurrentActivity();
        int count = imgList.size();
        for (int i = 0; i < count; i++) {
            // Only the first three images are shown; a five-image list stops after index 2.
            if (i == 3) {
                break;
            }
            String img = imgList.get(i);
            UIImageView view = new UIImageView(activity);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            SafeImageLoader.loadImage(activity, img, view);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            // The first tile gets no start margin, so spacing appears only between tiles.
            layoutParams.setMargins(i == 0 ? 0 : padding, 0, 0, 0);
            layoutParams.gravity = Gravity.START;
            view.setLayoutParams(layoutParams);
            view.setRadius(ScreenUtil.getPxByDp(2));
            imageContainer.addView(view);
        }
    }

    public void setCallBack(ItemClickListener callback) {
        this.callback = callback;
    }

    public interface ItemClickListener {
        void onUserClick(long uid);

        void onItemClick(RecommendChatItem item);
    }

}
