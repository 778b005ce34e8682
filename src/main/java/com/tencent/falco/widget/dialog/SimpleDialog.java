/*
 * Dialog fragment that shows either a caller-supplied content view or a built-in layout with an
 * optional title, message and up to two buttons. Setters only store values in fields. onCreateView
 * inflates the layout and computes the shared padding rects once, and onViewCreated applies the
 * stored values, hiding any part left empty. Builder collects strings or resource ids and either
 * returns a configured instance (build) or also adds it to the activity's fragment manager (show).
 * A button click optionally dismisses the dialog, then forwards to the stored listener.
 */
package com.tencent.falco.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.falco.widget.R;

public class SimpleDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The built-in title, message and button block, hidden when a custom content view is used.
     */
    private View mSimpleLayout;
    private ViewGroup mRootContent;

    private View mContentView;
    private TextView mTvTitle;
    private TextView mBtnLeft;
    private TextView mBtnRight;
    private TextView mTvMsg;


    private String mTitle;
    private String mMsg;
    private Spanned mMsgSpanned;

    private String mLeftBtnText;
    private String mRightBtnText;
    private boolean mDismissWhenClickBtn = true; //点击按钮后是否消失

    private View.OnClickListener mLeftBtnClickListener;
    private View.OnClickListener mRightBtnClickListener;

    /**
     * Static, so they are computed once per process from the first density seen and shared by
     * every instance.
     */
    private static Rect sMsgTextPadding;
    private static Rect sMsgTextPaddingNoTitle;

    public void setLeftButtonText(String text) {
        mLeftBtnText = text;
    }

    public void setRightButtonText(String text) {
        mRightBtnText = text;
    }


    public void setLeftButtonOnClickListener(View.OnClickListener listener) {
        mLeftBtnClickListener = listener;
    }


    public void setRightButtonOnClickListener(View.OnClickListener listener) {
        mRightBtnClickListener = listener;
    }


    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMsg = message;
    }

    public void setMessage(Spanned message) {
        mMsgSpanned = message;
    }

    public void setDismissWhenClickBtn(boolean dismiss) {
        mDismissWhenClickBtn = dismiss;
    }

    public void setContentView(View customView) {
        mContentView = customView;
    }

    public SimpleDialog() {
        super();
        // STYLE_NO_TITLE removes the platform title bar; any title is shown by tvTitle in the
        // layout instead.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.SimpleDialogStyle;
        setStyle(style, theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_dialog_layout, null);
        // The cast requires the layout's root to be a ViewGroup, since custom content views are
        // added to it.
        mRootContent = (ViewGroup) view;
        mSimpleLayout = view.findViewById(R.id.simpleLayout);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvMsg = view.findViewById(R.id.tvMsg);
        mBtnLeft = view.findViewById(R.id.btnLeft);
        mBtnRight = view.findViewById(R.id.btnRight);
        mBtnLeft.setOnClickListener(this);
        mBtnRight.setOnClickListener(this);
        //msg padding
        Resources r = view.getResources();
        float density = r.getDisplayMetrics().density;
        // Example at density 2.0: the padding with a title is 40, 40, 40, 0 px, and without a
        // title 40, 68, 40, 30 px.
        if (sMsgTextPadding == null) {
            int p = (int) (20 * density);
            sMsgTextPadding = new Rect(p, p, p, 0);
        }
        if (sMsgTextPaddingNoTitle == null) {
            int l = (int) (20 * density);
            int t = (int) (34 * density);
            int r1 = l;
            int b = (int) (15 * density);
            sMsgTextPaddingNoTitle = new Rect(l, t, r1, b);
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContentView != null) {
            // A custom view attached to another parent is detached first. One already inside
            // mRootContent stays where it is, so reusing the same view does not add it twice.
            if (mContentView.getParent() != null && mContentView.getParent() != mRootContent) {
                ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            }
            if (mContentView.getParent() == null) {
                mRootContent.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mSimpleLayout.setVisibility(View.GONE);
        } else {
            mSimpleLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(mTitle)) {
                mTvTitle.setVisibility(View.GONE);
            } else {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setText(mTitle);
            }
            // The message is hidden only when both forms are absent. A non-empty Spanned wins over
            // the plain string.
            if (TextUtils.isEmpty(mMsg) && mMsgSpanned == null) {
                mTvMsg.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(mMsgSpanned)) {
                    mTvMsg.setText(mMsgSpanned);
                } else {
                    mTvMsg.setText(mMsg);
                }
                mTvMsg.setVisibility(View.VISIBLE);
                // The title's visibility, set above, selects the padding; without a title the
                // message gets the larger top and bottom padding.
                if (mTvTitle.getVisibility() == View.VISIBLE) {
                    mTvMsg.setPadding(sMsgTextPadding.left, sMsgTextPadding.top, sMsgTextPadding.right, sMsgTextPadding.bottom);
                } else {
                    mTvMsg.setPadding(sMsgTextPaddingNoTitle.left, sMsgTextPaddingNoTitle.top, sMsgTextPaddingNoTitle.right, sMsgTextPaddingNoTitle.bottom);
                }
            }
            // An empty button text hides that button; if both are empty, no button is shown.
            if (TextUtils.isEmpty(mLeftBtnText)) {
                mBtnLeft.setVisibility(View.GONE);
            } else {
                mBtnLeft.setVisibility(View.VISIBLE);
                mBtnLeft.setText(mLeftBtnText);
            }
            if (TextUtils.isEmpty(mRightBtnText)) {
                mBtnRight.setVisibility(View.GONE);
            } else {
                mBtnRight.setVisibility(View.VISIBLE);
                mBtnRight.setText(mRightBtnText);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Returns early when there is no dialog or window to size.
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        float popWidthRate = 0.75f;
        // Despite its name, rightMargin holds the width: 75% of the screen, e.g. 1080 px gives 810
        // px, with the height wrapping the content.
        int rightMargin = (int) (getResources().getDisplayMetrics().widthPixels * popWidthRate);
        dialog.getWindow().setLayout(rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onDestroyView() {
        // Listeners are dropped along with the view, so if the view is created again, clicks reach
        // no listener unless they are set again.
        mLeftBtnClickListener = null;
        mRightBtnClickListener = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnLeft) {
            // Dismissal runs before the listener. The state-loss variant does not throw when the
            // activity's state has already been saved.
            if (mDismissWhenClickBtn) {
                dismissAllowingStateLoss();
            }
            if (mLeftBtnClickListener != null) {
                mLeftBtnClickListener.onClick(v);
            }
        } else if (v == mBtnRight) {
            if (mDismissWhenClickBtn) {
                dismissAllowingStateLoss();
            }
            if (mRightBtnClickListener != null) {
                mRightBtnClickListener.onClick(v);
            }
        }
    }

    public static class Builder {
        private String mTag;
        private int mTitleResId;
        private String mTitle;
        private int mMsgResId;
        private String mMsg;
        private Spanned mMsgSpanned;
        private int mLeftBtnTextResId;
        private String mLeftBtnText;
        private int mRightBtnTextResId;
        private String mRightBtnText;
        /**
         * Defaults to false, unlike the dialog's own default of true, so Builder-made dialogs stay
         * open on click unless dissmissWhenClickButton(true) is called (except the custom-content
         * path of build, which leaves the dialog's default).
         */
        private boolean mDismissWhenClickBtn;
        private View.OnClickListener mLeftBtnClickListener;
        private View.OnClickListener mRightBtnClickListener;
        /**
         * Defaults to false, so dialogs from this Builder cannot be cancelled unless
         * setCancelable(true) is called.
         */
        private boolean mCancelable;
        private int mContentViewLayoutId;
        private View mContentView;

        public Builder setTitle(int titleResId) {
            mTitleResId = titleResId;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int msgId) {
            mMsgResId = msgId;
            return this;
        }

        public Builder setMessage(String msg) {
            mMsg = msg;
            return this;
        }

        public Builder setMessage(Spanned msg) {
            mMsgSpanned = msg;
            return this;
        }

        public Builder setLeftButtonText(int textId) {
            mLeftBtnTextResId = textId;
            return this;
        }

        public Builder setLeftButtonText(String text) {
            mLeftBtnText = text;
            return this;
        }

        public Builder setRightButtonText(int textId) {
            mRightBtnTextResId = textId;
            return this;
        }

        public Builder setRightButtonText(String text) {
            mRightBtnText = text;
            return this;
        }

        public Builder setLeftButtonClickListener(View.OnClickListener listener) {
            mLeftBtnClickListener = listener;
            return this;
        }

        public Builder setRightButtonClickListener(View.OnClickListener listener) {
            mRightBtnClickListener = listener;
            return this;
        }

        public Builder dissmissWhenClickButton(boolean dismiss) {
            mDismissWhenClickBtn = dismiss;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public void setContentView(View contentView) {
            mContentView = contentView;
        }

        public void setContentView(int layoutResId) {
            mContentViewLayoutId = layoutResId;
        }

        /**
         * Precedence is a View, then a layout id, then the built-in parts. On either custom path,
         * title, message, buttons, listeners and the dismiss flag are not passed on. The result is
         * not shown.
         */
        public SimpleDialog build(Context context) {
            SimpleDialog dialog = new SimpleDialog();
            if (mContentView != null) {
                dialog.setContentView(mContentView);
            } else if (mContentViewLayoutId > 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(mContentViewLayoutId, null);
                dialog.setContentView(view);
            } else {
                // A non-empty string wins over a resource id: with setTitle("A") and a title id
                // both set, the title is "A".
                if (!TextUtils.isEmpty(mTitle)) {
                    dialog.setTitle(mTitle);
                } else if (mTitleResId > 0) {
                    dialog.setTitle(context.getString(mTitleResId));
                }
                // A Spanned is passed only when neither a message string nor a message id is set.
                if (!TextUtils.isEmpty(mMsg)) {
                    dialog.setMessage(mMsg);
                } else if (mMsgResId > 0) {
                    dialog.setMessage(context.getString(mMsgResId));
                } else if (mMsgSpanned != null) {
                    dialog.setMessage(mMsgSpanned);
                }
                if (!TextUtils.isEmpty(mLeftBtnText)) {
                    dialog.setLeftButtonText(mLeftBtnText);
                } else if (mLeftBtnTextResId > 0) {
                    dialog.setLeftButtonText(context.getString(mLeftBtnTextResId));
                }
                if (!TextUtils.isEmpty(mRightBtnText)) {
                    dialog.setRightButtonText(mRightBtnText);
                } else if (mRightBtnTextResId > 0) {
                    dialog.setRightButtonText(context.getString(mRightBtnTextResId));
                }
                dialog.setLeftButtonOnClickListener(mLeftBtnClickListener);
                dialog.setRightButtonOnClickListener(mRightBtnClickListener);
                dialog.setDismissWhenClickBtn(mDismissWhenClickBtn);
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        /**
         * Unlike build, this always passes the text fields, listeners and dismiss flag, and a
         * layout id takes precedence over a View. A null mContentView leaves the built-in layout
         * in use.
         */
        public SimpleDialog show(Activity activity, String tag) {
            SimpleDialog dialog = new SimpleDialog();
            if (!TextUtils.isEmpty(mTitle)) {
                dialog.setTitle(mTitle);
            } else if (mTitleResId > 0) {
                dialog.setTitle(activity.getString(mTitleResId));
            }
            if (!TextUtils.isEmpty(mMsg)) {
                dialog.setMessage(mMsg);
            } else if (mMsgResId > 0) {
                dialog.setMessage(activity.getString(mMsgResId));
            } else if (mMsgSpanned != null) {
                dialog.setMessage(mMsgSpanned);
            }
            if (!TextUtils.isEmpty(mLeftBtnText)) {
                dialog.setLeftButtonText(mLeftBtnText);
            } else if (mLeftBtnTextResId > 0) {
                dialog.setLeftButtonText(activity.getString(mLeftBtnTextResId));
            }
            if (!TextUtils.isEmpty(mRightBtnText)) {
                dialog.setRightButtonText(mRightBtnText);
            } else if (mRightBtnTextResId > 0) {
                dialog.setRightButtonText(activity.getString(mRightBtnTextResId));
            }
            //set custom view
            if (mContentViewLayoutId > 0) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(mContentViewLayoutId, null);
                dialog.setContentView(view);
            } else {
                dialog.setContentView(mContentView);
            }
            dialog.setLeftButtonOnClickListener(mLeftBtnClickListener);
            dialog.setRightButtonOnClickListener(mRightBtnClickListener);
            dialog.setDismissWhenClickBtn(mDismissWhenClickBtn);
            dialog.setCancelable(mCancelable);
            // The dialog is added only while the activity is neither finishing nor destroyed;
            // isDestroyed exists from API 17, so older versions check only finishing. The instance
            // is returned whether or not it was added.
            if (!activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                if (TextUtils.isEmpty(tag)) {
                    tag = "SimpleDialog";
                }
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dialog, tag);
                // commitAllowingStateLoss does not throw when the activity's state has already
                // been saved.
                ft.commitAllowingStateLoss();
            }
            return dialog;
        }

    }
}
