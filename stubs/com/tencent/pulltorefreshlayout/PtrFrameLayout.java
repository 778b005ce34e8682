// Stand-in for the pull-to-refresh library (the Tencent fork of Ultra-Pull-To-Refresh, package
// com.tencent.pulltorefreshlayout), which no registry serves. A small working layout: pulling the
// content down past the header's height starts a refresh, refreshComplete ends it.
package com.tencent.pulltorefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PtrFrameLayout extends FrameLayout {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * Nothing in this stub ever sets mContent, so until a subclass assigns it every touch goes
     * straight to FrameLayout; Ultra-Pull-To-Refresh picks its content child itself once the
     * layout is inflated.
     */
    protected View mContent;
    /** Whether a pull may start a refresh (the fork's switch). */
    protected boolean isPullRefreshEnable = true;
    private View mHeaderView;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private final PtrIndicator mIndicator = new PtrIndicator();
    private byte mStatus = PTR_STATUS_INIT;
    private float mLastY;
    private boolean mPulling;

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        if (header != null) {
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            header.setVisibility(GONE);
        }
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public boolean isRefreshing() {
        return mStatus == PTR_STATUS_LOADING;
    }

    /**
     * Starts a refresh as if the content had been pulled past the header.
     */
    public void autoRefresh() {
        if (mStatus == PTR_STATUS_LOADING) {
            return;
        }
        prepare();
        startRefresh();
    }

    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshComplete(this);
        }
        // The content snaps back to 0 at once here; the library scrolls it back over time.
        moveTo(0, false);
        mStatus = PTR_STATUS_INIT;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(GONE);
        }
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIReset(this);
        }
    }

    /**
     * The plain FrameLayout dispatch, without the pull handling.
     */
    public boolean dispatchTouchEventSupper(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isPullRefreshEnable || mContent == null || mStatus == PTR_STATUS_LOADING) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                if (!mPulling && dy > 0 && (mPtrHandler == null
                        || mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView))) {
                    mPulling = true;
                    prepare();
                }
                if (mPulling) {
                    // Halving the finger distance means a 100 px drag moves the content 50 px; the
                    // library's default resistance is 1.7.
                    moveTo(Math.max(0, (int) (dy / 2)), true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    // This stub refreshes once the pull reaches the header's height; the library's
                    // default threshold is 1.2 times that height.
                    if (mIndicator.isOverOffsetToRefresh()) {
                        startRefresh();
                    } else {
                        mStatus = PTR_STATUS_LOADING;
                        refreshComplete();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void prepare() {
        mStatus = PTR_STATUS_PREPARE;
        mIndicator.headerHeight = mHeaderView == null ? 0 : mHeaderView.getHeight();
        if (mHeaderView != null) {
            mHeaderView.setVisibility(VISIBLE);
        }
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshPrepare(this);
        }
    }

    private void startRefresh() {
        mStatus = PTR_STATUS_LOADING;
        moveTo(mIndicator.headerHeight, false);
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshBegin(this);
        }
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void moveTo(int pos, boolean underTouch) {
        mIndicator.currentPos = pos;
        if (mContent != null) {
            // The content is shifted with setTranslationY and the header is not moved; the library
            // offsets both the header and the content.
            mContent.setTranslationY(pos);
        }
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIPositionChange(this, underTouch, mStatus, mIndicator);
        }
    }
}
