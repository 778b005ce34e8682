/*
 * A title bar view with a left icon area, a centered title and a right icon area, inflated from a
 * layout into itself. Construction from XML reads the background color, title text, color and
 * size, and normal and pressed image resources. The left container, the right container and the
 * title share one touch listener. On down it swaps a side's icon to its pressed image, and on up
 * or cancel it swaps it back. On up it also reports the touched area to a TopBarCallback set
 * through setCallback.
 */
package com.ralrotia.ui.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.ui.R;

/**
 * 顶部栏
 */
public class DMTopBar extends LinearLayout {

    private ViewGroup leftContainer;
    private ViewGroup rightContainer;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView titleView;
    /**
     * Resource ids for each icon, where 0 means no image was given. The touch listener then
     * declines touches on that side.
     */
    private int leftImageRes;
    private int leftImagePressRes;
    private int rightImageRes;
    private int rightImagePressRes;
    /**
     * Receives clicks. While it is null, touches still swap images but no click is reported.
     */
    private TopBarCallback callback;

    /**
     * Built in code, the bar reads no attributes, so both image ids stay 0 and the listener
     * declines touches on both sides. Only the title can report clicks.
     */
    public DMTopBar(Context context) {
        super(context);
        initView(context);
    }

    public DMTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initView must run before the attributes are read, because the steps below write into the
        // views it looks up.
        initView(context);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DMTopBar, 0, 0);

        int backgroundColor = a.getColor(R.styleable.DMTopBar_backgroundColor, 0xffffff);
        setBackgroundColor(backgroundColor);

        if (a.hasValue(R.styleable.DMTopBar_titleColor)) {
            int titleColor = a.getColor(R.styleable.DMTopBar_titleColor, 0);
            titleView.setTextColor(titleColor);
        }

        // The default is 30 raw pixels, and the size is applied in px so a dimension taken from
        // XML is not scaled a second time.
        int titleSize = a.getDimensionPixelSize(R.styleable.DMTopBar_titleSize, 30);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

        String title = a.getString(R.styleable.DMTopBar_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }


        leftImageRes = a.getResourceId(R.styleable.DMTopBar_leftImage, 0);
        leftIcon.setImageResource(leftImageRes);

        rightImageRes = a.getResourceId(R.styleable.DMTopBar_rightImage, 0);
        rightIcon.setImageResource(rightImageRes);

        // With no pressed image given, the pressed id falls back to the normal one, so pressing
        // shows no visible change.
        leftImagePressRes = a.getResourceId(R.styleable.DMTopBar_leftImagePress, leftImageRes);
        rightImagePressRes = a.getResourceId(R.styleable.DMTopBar_rightImagePress, rightImageRes);

        a.recycle();

    }


    public void setCallback(TopBarCallback callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Uses TextView's default unit, scaled pixels, unlike the px size taken from XML.
     */
    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    /**
     * Colors the inflated inner container rather than this layout itself. The constructor calls
     * this after initView, so the container exists by then.
     */
    @Override
    public void setBackgroundColor(int color) {
        findViewById(R.id.top_bar_container).setBackgroundColor(color);
    }

    /**
     * A null drawable is ignored and the current image is kept. rightImageRes is not updated, so
     * touch handling still follows the id from XML.
     */
    public void setRightDrawable(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        rightIcon.setImageDrawable(drawable);
    }

    private void initView(Context context) {
        // Inflates with this view as parent, so the layout's views become children of the bar.
        LayoutInflater.from(context).inflate(R.layout.dm_top_bar, this);

        leftIcon = findViewById(R.id.top_bar_left_icon);
        rightIcon = findViewById(R.id.top_bar_right_icon);

        leftContainer = findViewById(R.id.left);
        leftContainer.setOnTouchListener(touchListener);

        rightContainer = findViewById(R.id.right);
        rightContainer.setOnTouchListener(touchListener);

        titleView = findViewById(R.id.top_bar_title);
        titleView.setOnTouchListener(touchListener);
    }

    /**
     * Shared by the left container, the right container and the title, which it tells apart by
     * identity.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // 没有设置图片时不处理
            if ((v == leftContainer || v == leftIcon) && leftImageRes == 0
                    || (v == rightContainer || v == rightIcon) && rightImageRes == 0) {
                // && binds tighter than ||, so this declines a touch on either side whose normal
                // image id is 0. Returning false lets the event pass on.
                return false;
            }

            // 没有标题时不处理
            if ((v == titleView) && TextUtils.isEmpty(titleView.getText())) {
                return false;
            }

            // Returning true on down is what lets this listener receive the later up or cancel of
            // the gesture. The title has no pressed image, so for it down only claims the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v == leftContainer) {
                    leftIcon.setImageResource(leftImagePressRes);
                } else if (v == rightContainer) {
                    rightIcon.setImageResource(rightImagePressRes);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Images are restored before the callback check, so the icon returns to normal
                // even when no callback is set.
                if (v == leftContainer) {
                    leftIcon.setImageResource(leftImageRes);
                } else if (v == rightContainer) {
                    rightIcon.setImageResource(rightImageRes);
                }

                if (callback == null) {
                    return false;
                }

                if (v == leftContainer) {
                    callback.onLeftClick();
                } else if (v == rightContainer) {
                    callback.onRightClick();
                } else if (v == titleView) {
                    callback.onTitleClick();
                }
                return true;

            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (v == leftContainer) {
                    leftIcon.setImageResource(leftImageRes);
                } else if (v == rightContainer) {
                    rightIcon.setImageResource(rightImageRes);
                }
            }

            return false;
        }
    };


    /**
     * 顶部栏的回调
     */
    public interface TopBarCallback {

        void onLeftClick();

        default void onTitleClick() {
        }

        default void onRightClick() {
        }
    }
}
