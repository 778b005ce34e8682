/*
 * Image view that shows a user's avatar. loadAvatar loads the avatar URI when the user has an
 * iconUrl. With no iconUrl, or when that load fails, it falls back to showDefaultAvatar, which
 * loads a gender-based drawable and paints a background that depends on the shape. The useIcon
 * styled attribute picks which drawable and color set that default uses. Padding is zero for a
 * loaded photo and minPadding for the default icon.
 */
package com.ralrotia.eggplant.commonUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.image.SafeImageLoader;

public class IconImageView extends ShapeImageView {

    private boolean useIcon;

    /**
     * Smallest of the four XML paddings, captured once at construction: paddings 8, 4, 6 and 10
     * give 4.
     */
    private int minPadding;

    public IconImageView(Context context) {
        this(context, null);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        minPadding = Math.min(Math.min(paddingTop, paddingBottom), Math.min(paddingLeft, paddingRight));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconImageView);
        useIcon = a.getBoolean(R.styleable.IconImageView_useIcon, false);
        a.recycle();
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    // Shape types 1 and 3 get rounded corners, type 2 a plain background
    private void applyBackground(int shape, int color) {
        // Any shape value other than 1, 2 or 3 leaves the background unchanged.
        if (shape == 1 || shape == 3) {
            CornerBackground.of(color, new float[]{getRadius()}).applyTo(this);
        } else if (shape == 2) {
            CornerBackground.of(color).applyTo(this);
        }
    }

    public void showDefaultAvatar(UserInfo userInfo) {
        if (userInfo == null) {
            // A null user is treated as gender 0, so it gets the male drawable.
            userInfo = new UserInfo();
            userInfo.gender = 0;
        }
        setPadding(minPadding, minPadding, minPadding, minPadding);
        int defaultIcon = userInfo.gender == 0 ? R.drawable.vector_personal_page_male : R.drawable.vector_personal_page_female;
        // Any gender other than 0 selects a female drawable.
        int icon = useIcon ? userInfo.gender == 0 ? R.drawable.ic_male : R.drawable.ic_female : defaultIcon;
        SafeImageLoader.loadImage(AppContextHolder.getCurrentActivity(), icon, this);

        int color = useIcon ? R.color.black35 : R.color.colorF7F7F7;
        applyBackground(getType(), color);
    }

    public void loadAvatar(UserInfo userInfo) {
        loadAvatar(userInfo, null);
    }

    public void loadAvatar(UserInfo userInfo, SafeImageLoader.LoadListener loadListener) {
        // A null user or an empty iconUrl goes straight to the default.
        if (TextUtils.isEmpty(userInfo == null ? "" : userInfo.iconUrl)) {
            showDefaultAvatar(userInfo);
        } else {
            // Clears the inset so the photo fills the view; showDefaultAvatar puts minPadding
            // back.
            setPadding(0, 0, 0, 0);
            SafeImageLoader.loadImage(getContext(), userInfo.getAvatarUri().toString(), this, new SafeImageLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    if (loadListener != null) {
                        loadListener.onSuccess();
                    }
                }

                @Override
                public void onFailed() {
                    // userInfo is non-null here, because the null case went to the default branch
                    // above. The fallback therefore follows the user's gender, and only then is
                    // the caller told the load failed.
                    showDefaultAvatar(userInfo);
                    if (loadListener != null)
                        loadListener.onFailed();
                }
            });
        }
    }
}
