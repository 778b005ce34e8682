/*
 * An overlay view with share, share-current, remote-service and cancel buttons over a mask, which
 * the caller attaches to a ViewManager through show. show keeps the manager so the sheet can later
 * remove itself. Any tap first removes the sheet through dismiss and only then reports the choice
 * to the optional listener.
 */
package com.ralrotia.report.inspector;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrotia.report.R;

public class ReportMoreSheet extends FrameLayout implements View.OnClickListener {

    private ViewGroup mask;
    private TextView shareButton;
    private TextView shareCurrentButton;
    private TextView remoteServiceButton;
    private TextView cancelButton;

    private Listener listener;
    /**
     * Set by show. While it is null, dismiss does nothing, so dismissing a sheet that was never
     * shown has no effect.
     */
    private ViewManager windowManager;

    public interface Listener {
        // 分享
        void share();

        // 分享当前
        void shareCurrent();

        // 远程服务
        void remoteService();

        // 取消
        void cancel();
    }

    public ReportMoreSheet(@NonNull Context context) {
        this(context, null);
    }

    public ReportMoreSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReportMoreSheet(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must contain every id looked up below, because findViewById returns null for
        // a missing one and the following setOnClickListener call would then throw.
        inflate(context, R.layout.layout_report_more_sheet, this);

        this.mask = findViewById(R.id.report_more_mask);
        this.mask.setOnClickListener(this);

        this.shareButton = findViewById(R.id.report_more_share);
        this.shareButton.setOnClickListener(this);

        this.shareCurrentButton = findViewById(R.id.report_more_share_current);
        this.shareCurrentButton.setOnClickListener(this);

        this.remoteServiceButton = findViewById(R.id.report_more_remote_service);
        this.remoteServiceButton.setOnClickListener(this);

        this.cancelButton = findViewById(R.id.report_more_cancel);
        this.cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Removing the sheet first means every tap closes it. A tap on the mask matches no branch
        // below, so it closes the sheet without calling the listener.
        dismiss();

        if (v == this.cancelButton) {
            if (this.listener != null) {
                this.listener.cancel();
            }
            return;
        }

        if (v == this.shareButton) {
            if (this.listener != null) {
                this.listener.share();
            }
            return;
        }

        if (v == this.shareCurrentButton) {
            if (this.listener != null) {
                this.listener.shareCurrent();
            }
            return;
        }

        if (v == this.remoteServiceButton) {
            if (this.listener != null) {
                this.listener.remoteService();
            }
            return;
        }
    }

    /**
     * Returns this so it can be chained before show. With a null listener, taps only close the
     * sheet.
     */
    public ReportMoreSheet setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Stores the manager so that dismiss removes the view from the same place it was added.
     */
    public void show(ViewManager windowManager, ViewGroup.LayoutParams params) {
        this.windowManager = windowManager;
        windowManager.addView(this, params);
    }

    public void dismiss() {
        if (this.windowManager != null) {
            this.windowManager.removeView(this);
        }
    }
}
