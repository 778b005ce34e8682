/*
 * Builds and shows styled toasts whose icon, background, text color and placement depend on a type
 * constant and on the device. A QQToast is set up through its setters or a makeText factory. show
 * then builds the view in create, wraps it in a ProtectedToast and passes it to QQToastConsumer,
 * recording the time that isShowing later compares against. ProtectedToast cancels itself after a
 * short delay and, unless the app-ops check says notifications are allowed, shows and hides
 * through Toast's inner TN object by reflection. Static helpers map a type to an icon, colors and
 * an icon tint, with useIOSLikeUI switching between two looks.
 */
package com.tencent.falco.widget.toast;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.falco.widget.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 提供QQstyle的Toast
 */
public class QQToast {
    /**
     * Cached result of isNotificationEnabled shared by all instances: -1 means not yet checked, 1
     * allowed, 0 not allowed, 2 unknown.
     */
    private static int useCustomToast = -1;

    private Context mContext;
    private Resources mResources;
    private LayoutInflater mInflater;

    private Drawable icon = null;
    private int mToastType = 0;
    private CharSequence message = null;
    private int mDuration = 0;

    /**
     * Set by both show methods; isShowing measures elapsed time from it.
     */
    private long mLastShowedTime = 0;
    /**
     * Set by the touch listener in create and cleared on each show, so a tapped toast stops
     * counting as showing.
     */
    private boolean isUserTouched = false; // touch close Toast

    public static final String TAG = "QQToast";

    /**
     * Each QZONE type shares the styling of its plain counterpart in every lookup, and unlisted
     * values such as ICON_NONE fall to the default branch.
     */
    public static final int ICON_DEFAULT = 0;
    public static final int ICON_ERROR = 1;
    public static final int ICON_SUCCESS = 2;
    public static final int ICON_NONE = -1;
    public static final int ICON_QZONE_DEFAULT = 3;
    public static final int ICON_QZONE_ERROR = 4;
    public static final int ICON_QZONE_SUCCESS = 5;
    public static final int ICON_QZONE_SHARE_MOOD = 6;

    /**
     * Compared against locationY in create to offset the toast by the status bar height instead of
     * the title bar height.
     */
    public static final int UNDERTHE_STATUS_BAR = 6316128;

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    /**
     * Reflection handles cached on first use in isNotificationEnabled so later checks skip the
     * lookups.
     */
    private static Class sAppOpsClass;
    private static Method sCheckOpNoThrow;
    private static Field sOpPostNotification;

    public QQToast(Context context) {
        // Only the application context is stored, so the caller's context is not retained by this
        // object.
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        mInflater = (LayoutInflater) LayoutInflater.from(mContext);
    }

    /**
     * Returns 1 when the app-ops check for posting notifications reports MODE_ALLOWED and 0 for
     * any other mode. It returns 2 below API level 19 or when any reflective step throws.
     */
    @TargetApi(19)
    private int isNotificationEnabled() {
        try {
            if (Build.VERSION.SDK_INT < 19) return 2;
            AppOpsManager appOpsMgr = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            String pkg = mContext.getPackageName();
            int uid = appInfo.uid;

            if (sAppOpsClass == null) {
                sAppOpsClass = Class.forName(AppOpsManager.class.getName());
            }
            if (sCheckOpNoThrow == null) {
                sCheckOpNoThrow = sAppOpsClass.getMethod(CHECK_OP_NO_THROW, new Class[]{int.class, int.class, String.class});
            }
            if (sOpPostNotification == null) {
                sOpPostNotification = sAppOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            }

            // The field is static, so the argument to get is ignored and the op code is read from
            // the class.
            int value = (int) sOpPostNotification.get(Integer.class);
            // Calls checkOpNoThrow(op, uid, packageName) on the system service instance.
            return ((int) sCheckOpNoThrow.invoke(appOpsMgr, value, uid, pkg) == AppOpsManager.MODE_ALLOWED) ? 1 : 0;
        } catch (Throwable e) {
            return 2;
        }
    }

    /**
     * Toast subclass that hides itself on a timer. When canUseCustomToast is true, it shows and
     * hides by calling the private show and hide methods of Toast's inner TN object.
     */
    private class ProtectedToast extends Toast {
        /**
         * A no-argument Handler binds to the current thread's Looper, so the toast must be
         * constructed on a thread that has one.
         */
        private Handler mHandler = new Handler();
        private static final int SHORT_DELAY = 2000;
        private static final int LONG_DELAY = 3500;

        /**
         * Filled lazily by show; cancel reuses mTNField and TNClass, so it expects show to have
         * run first.
         */
        private Class TNClass;
        private WindowManager.LayoutParams params;
        private Field mTNField;
        private Field mNextViewField;
        private Method showMethod;
        private Method hideMethod;

        ProtectedToast(Context context) {
            super(context);
        }

        /**
         * Posted by show and removed at the start of cancel, so a manual cancel leaves no second
         * cancel pending.
         */
        public Runnable cancelRunnable = new Runnable() {
            public void run() {
                cancel();

            }
        };

        @Override
        public void show() {
            try {
                // The throw is caught below, so a toast without a view simply does nothing.
                if (getView() == null) throw new RuntimeException("setView must have been called");
                if (mTNField == null) {
                    mTNField = Toast.class.getDeclaredField("mTN");
                    mTNField.setAccessible(true);
                }
                // The TN instance behind this toast, used both for the window changes and for the
                // direct show call.
                Object tn = mTNField.get(this);

                if (useIOSLikeUI()) { // android 4.4 kitkat
                    // Edits the window params TN will use: translucent status bar, no focus,
                    // touches outside pass through, plus the custom animation.
                    Field tnParamsField = tn.getClass().getDeclaredField("mParams");
                    tnParamsField.setAccessible(true);
                    params = (WindowManager.LayoutParams) tnParamsField.get(tn);
                    params.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    params.windowAnimations = R.style.custom_animation_toast;
                }

                // 手动控制Toast的消失，短消息提前消失
                TextView msgView = getView().findViewById(R.id.toast_msg);
                // Example: a 5-character message is cancelled after 900 ms, one of 6 or more
                // characters after 1900 ms, whatever duration was set; a missing toast_msg view
                // keeps 1900.
                long showDuration = 1900;
                if (msgView != null && msgView.getText().length() < 6) {
                    showDuration = 900;
                }
                // Posted before either show path is chosen, so the timed cancel applies in both.
                mHandler.postDelayed(cancelRunnable, showDuration);

                // When notifications are known to be allowed, the normal Toast show is used.
                if (!canUseCustomToast(false)) {
                    super.show();
                    return;
                }

                if (TNClass == null) {
                    TNClass = Class.forName("android.widget.Toast$TN");
                }
                if (mNextViewField == null) {
                    mNextViewField = TNClass.getDeclaredField("mNextView");
                    mNextViewField.setAccessible(true);
                }
                // Places our view into TN's mNextView so TN's own show displays it, instead of
                // going through super.show.
                mNextViewField.set(tn, getView());
                if (showMethod == null) {
                    showMethod = TNClass.getDeclaredMethod("show");
                    showMethod.setAccessible(true);
                }
                showMethod.invoke(tn);
            } catch (Throwable e) {
            }
        }

        @Override
        public void cancel() {
            try {
                // Drops the pending timed cancel first so it does not run again after this call.
                mHandler.removeCallbacks(cancelRunnable);
                // Uses the same cached decision as show, so a toast is hidden the same way it was
                // shown unless the cache changed in between.
                if (!canUseCustomToast(false)) {
                    super.cancel();
                    return;
                }

                Object tn = mTNField.get(this);
                if (hideMethod == null) {
                    hideMethod = TNClass.getDeclaredMethod("hide");
                    hideMethod.setAccessible(true);
                }
                hideMethod.invoke(tn);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 设置Toast图标
     */
    public void setToastIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * 设置Toast图标
     */
    public void setToastIcon(int iconId) {
        setToastIcon(ContextCompat.getDrawable(mContext, iconId));
    }

    /**
     * 设置Toast类型
     */
    public void setType(int type) {
        mToastType = type; // default is 0(blue/none)
    }

    /**
     * 设置Toast标题
     */
    public void setToastMsg(CharSequence msg) {
        message = msg;
    }

    /**
     * 设置Toast标题
     */
    public void setToastMsg(int resId) {
        setToastMsg(mResources.getString(resId));
    }

    /**
     * durationTime
     *
     * @param d
     */
    public void setDuration(int d) {// 0 == SHORT 1 == LONG
        mDuration = d;
    }

    /**
     * 获取Toast图标资源
     */
    public static int getIconRes(int type) {
        // Unlisted types, including ICON_NONE, get the info icon.
        switch (type) {
            case ICON_QZONE_DEFAULT:
            case ICON_QZONE_SHARE_MOOD:
            case ICON_DEFAULT:
                return R.drawable.common_black_tips_icon_info;
            case ICON_QZONE_ERROR:
            case ICON_ERROR:
                return R.drawable.qzone_commo_black_tips_icon_caution;
            case ICON_QZONE_SUCCESS:
            case ICON_SUCCESS:
                return R.drawable.qzone_commo_black_tips_icon_success;
        }
        return R.drawable.common_black_tips_icon_info;
    }

    /**
     * 获取背景颜色
     */
    public static int getBgColor(int type) {
        // The result depends on both the type and useIOSLikeUI; error types get their own pair of
        // colors and every other type shares the default pair.
        switch (type) {
            case ICON_QZONE_DEFAULT:
            case ICON_QZONE_SHARE_MOOD:
            case ICON_DEFAULT:
                return useIOSLikeUI() ? Color.WHITE : 0xe5000000;
            case ICON_QZONE_ERROR:
            case ICON_ERROR:
                return useIOSLikeUI() ? 0xfffe6c6c : 0xe5fe6c6c;
            case ICON_QZONE_SUCCESS:
            case ICON_SUCCESS:
                return useIOSLikeUI() ? Color.WHITE : 0xe5000000;
        }
        return useIOSLikeUI() ? Color.WHITE : 0xe5000000;
    }

    /**
     * Returns a color value rather than a type; error types always get white text, other types get
     * black in the iOS-like look and white otherwise.
     */
    private static int getTextColorType(int type) {
        switch (type) {
            case ICON_QZONE_DEFAULT:
            case ICON_QZONE_SHARE_MOOD:
            case ICON_DEFAULT:
                return useIOSLikeUI() ? Color.BLACK : Color.WHITE;
            case ICON_QZONE_ERROR:
            case ICON_ERROR:
                return Color.WHITE;
            case ICON_QZONE_SUCCESS:
            case ICON_SUCCESS:
                return useIOSLikeUI() ? Color.BLACK : Color.WHITE;
        }
        return useIOSLikeUI() ? Color.BLACK : Color.WHITE;
    }

    public static void setUseNew(int value) {
    }

    /**
     * With renew false, the app-ops check runs once per process and later calls reuse
     * useCustomToast. Example: below API level 19 the check returns 2, so every toast takes the
     * reflective path.
     */
    private boolean canUseCustomToast(boolean renew) {
        if (useCustomToast == -1 || renew) {
            useCustomToast = isNotificationEnabled();
        }
        // use the custom toast unless notifications are known to be enabled
        return useCustomToast != 1;
    }

    /**
     * get color filter for icon
     *
     * @param type
     * @return
     */
    public static int getIconColor(int type) {
        // Tint multiplied into the icon in create; error types get white, which leaves the icon's
        // colors unchanged under MULTIPLY.
        switch (type) {
            case ICON_QZONE_DEFAULT:
            case ICON_QZONE_SHARE_MOOD:
            case ICON_DEFAULT:
                return 0xff12b7f5;
            case ICON_QZONE_ERROR:
            case ICON_ERROR:
                return 0xffffffff;
            case ICON_QZONE_SUCCESS:
            case ICON_SUCCESS:
                return 0xff89d043;
        }
        return 0xff12b7f5;
    }

    public static boolean useIOSLikeUI() { // use ios like position and style of toast
        // Returns false below API level 19 and for a fixed list of brand and model pairs; every
        // other device gets the top-anchored, full-width look.
        if (Build.VERSION.SDK_INT < 19) // android 4.4 kitkat
            return false;
        if (Build.BRAND.equals("Meizu") && Build.MODEL.equals("U20")) {
            return false;
        }
        if (Build.BRAND.equals("Meizu") && Build.MODEL.equals("M3s")) {
            return false;
        }
        if (Build.BRAND.equals("xiaolajiao") && Build.MODEL.equals("HLJ-GM-Q1")) {
            return false;
        }
        if (Build.BRAND.equals("UOOGOU") && Build.MODEL.equals("UOOGOU")) {
            return false;
        }

        if (Build.BRAND.equals("samsung") && Build.MODEL.equals("SM-A9000")) {
            return false;
        }
        return true;
    }

    /**
     * Uses the default layout through the two-argument create.
     */
    public Toast create(int locationY) {
        return create(locationY, R.layout.qq_toast_main_layout);
    }

    /**
     * Inflates resId and styles whichever of toast_background, bottom_line and toast_main are
     * present, then sets gravity, view and duration. toast_icon is looked up without a null check
     * on both branches, and toast_msg whenever a message is set, so a custom layout must contain
     * them.
     */
    public Toast create(int locationY, int resId) {
        final Toast toast = new ProtectedToast(mContext);

        // Inflated with no parent, so the root view's own layout params from the XML are not
        // applied.
        View resView = mInflater.inflate(resId, null);
        View backgroundView = resView.findViewById(R.id.toast_background);
        View bottomLineView = resView.findViewById(R.id.bottom_line);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(getBgColor(mToastType));
        }

        View toastMainView = resView.findViewById(R.id.toast_main);
        if (useIOSLikeUI()) { // layout change: top margin below the status bar and a visible bottom line
            if (toastMainView != null && bottomLineView != null) {
                // The cast requires toast_main to sit inside a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) toastMainView.getLayoutParams();
                layoutParams.topMargin = getStatusBarHeight();
                toastMainView.setLayoutParams(layoutParams);
                bottomLineView.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomLineView != null) {
                bottomLineView.setVisibility(View.GONE);
            }
        }

        if (icon != null) {
            ImageView iconView = resView.findViewById(R.id.toast_icon);
            iconView.setImageDrawable(icon);
            // MULTIPLY scales the drawable's own colors by the type's tint.
            iconView.setColorFilter(getIconColor(mToastType), PorterDuff.Mode.MULTIPLY);
        } else {
            ImageView iconView = resView.findViewById(R.id.toast_icon);
            iconView.setVisibility(View.GONE);
        }

        if (message != null) {
            TextView msgView = resView.findViewById(R.id.toast_msg);
            msgView.setTextColor(getTextColorType(mToastType));
            msgView.setText(message);
            String msgString = message.toString();
            float msgLen = msgView.getPaint().measureText(msgString);

            DisplayMetrics dm = mResources.getDisplayMetrics();
            // Margin of 50 times the integer density bucket: densityDpi / 160 is integer division,
            // so 480 dpi gives 3 × 50 = 150 px and 240 dpi gives 1 × 50 = 50 px.
            float bestLen = 50 * (dm.densityDpi / 160);
            // When the measured text is wider than the screen minus that margin, the size shrinks
            // once to 5/6. Example: 48 px text at density 3 becomes 48 × 5/6 / 3 ≈ 13.3 sp, which
            // is 5/6 of the old size when the font scale is 1.
            if (msgLen > dm.widthPixels - bestLen) {
                float ratio = (5 / 6f);
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgView.getTextSize() * ratio / dm.density);
            }
        }

        if (useIOSLikeUI()) {
            // In the iOS-like look locationY is ignored and the toast sits flush at the top; the
            // status bar gap comes from toast_main's top margin instead.
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP | Gravity.CENTER, 0, 0);
        } else if (locationY == UNDERTHE_STATUS_BAR) { // toast should show just underthe status bar
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, getStatusBarHeight());
        } else {
            // Any other locationY, including 0, places the toast below getTitleBarHeight;
            // locationY is only compared, never used as an offset.
            toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, getTitleBarHeight());
        }
        toast.setView(resView);
        // Values 0 and 1 match Toast's short and long lengths, while the timed cancel in
        // ProtectedToast.show still applies.
        toast.setDuration(mDuration);

        if (useIOSLikeUI()) { // close Toast on tap
            // Consuming ACTION_DOWN dismisses the toast on the first touch, and isUserTouched then
            // makes isShowing report false before its time window ends.
            resView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        toast.cancel();
                        isUserTouched = true;
                        return true;
                    }
                    return false;
                }
            });
        }
        return toast;
    }

    public static boolean isMX2() {
        // Case-sensitive substring match on the board name.
        return Build.BOARD.contains("mx2") ? true : false;
    }

    /**
     * @return status bar height in pixels
     */
    public int getStatusBarHeight() {
        int statusHeight;
        try {
            // getIdentifier returns 0 for an unknown name and looking up 0 throws, which sends
            // control to the fallback.
            statusHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem()
                    .getIdentifier("status_bar_height", "dimen", "android"));
        } catch (Exception e) {
            // Example: density 2 gives (int)(50 + 0.5) = 50 px; adding 0.5 rounds to the nearest
            // pixel.
            statusHeight = (int) (mResources.getDisplayMetrics().density * 25 + 0.5); // 25 DIP
        }
        return statusHeight;
    }

    /**
     * @return navigation bar height in pixels, used as the title bar offset
     */
    public int getTitleBarHeight() {
        int statusHeight;
        try {
            // Reads the system navigation bar height, which create uses as the offset for the
            // default position.
            statusHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem()
                    .getIdentifier("navigation_bar_height", "dimen", "android"));
        } catch (Exception e) {
            // Example: density 3 gives (int)(132 + 0.5) = 132 px.
            statusHeight = (int) (mResources.getDisplayMetrics().density * 44 + 0.5); // 44 DIP
        }
        return statusHeight;
    }

    public Toast show() {
        Toast toast = null;
        // On matching boards create receives the status bar height as locationY, which create only
        // compares against UNDERTHE_STATUS_BAR.
        if (isMX2()) {
            toast = create(getStatusBarHeight());
            QQToastConsumer.getInstance().enqueueToast(toast);
        } else {
            toast = create(0);
            QQToastConsumer.getInstance().enqueueToast(toast);
        }
        // Reset after enqueuing so isShowing starts a fresh time window for this toast.
        isUserTouched = false;
        mLastShowedTime = System.currentTimeMillis();
        return toast;
    }

    public boolean isShowing() {
        // Example: with mDuration 0, a toast enqueued 1500 ms ago counts as showing and one
        // enqueued 2500 ms ago does not; any other duration uses 3500 ms.
        long delay = 3500;
        if (mDuration == 0) {
            delay = 2000;
        }
        return (System.currentTimeMillis() - mLastShowedTime) <= delay && !isUserTouched;
    }

    /**
     * Like show() but with the caller's locationY and without the board check.
     */
    public Toast show(int locationY) {
        Toast toast = create(locationY);
        QQToastConsumer.getInstance().enqueueToast(toast);
        mLastShowedTime = System.currentTimeMillis();
        isUserTouched = false;
        return toast;
    }

    /**
     * The one type sets both the icon resource and the type used for colors, so the icon and its
     * tint always come from the same type.
     */
    public static QQToast makeText(Context context, int statusType, CharSequence message, int duration) {
        QQToast qToast = new QQToast(context);
        qToast.setToastIcon(QQToast.getIconRes(statusType));
        qToast.setType(statusType);
        qToast.setToastMsg(message);
        qToast.setDuration(duration);
        return qToast;
    }

    public static QQToast makeText(Context context, int statusType, int message, int duration) {
        QQToast qToast = new QQToast(context);
        qToast.setToastIcon(QQToast.getIconRes(statusType));
        qToast.setType(statusType);
        qToast.setToastMsg(message);
        qToast.setDuration(duration);
        return qToast;
    }

    /**
     * Shortcuts that apply ICON_DEFAULT styling.
     */
    public static QQToast makeText(Context context, CharSequence message, int duration) {
        return makeText(context, ICON_DEFAULT, message, duration);
    }

    public static QQToast makeText(Context context, int message, int duration) {
        return makeText(context, ICON_DEFAULT, message, duration);
    }
}
