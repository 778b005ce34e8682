/*
 * Frame that wraps web content, usually a FalcoWebView, with a pull-to-refresh header, acting as
 * the refresh parent for the web framework. The header is built once per construction, from the
 * static ptrHeaderClazz when it is set and otherwise from the default class. setRefreshListener
 * installs the handler that decides when pulling is allowed and arms a 15-second timer that forces
 * completion if stopRefresh is not called; stopRefresh cancels that timer first. When horizontal
 * interception is on, dispatchTouchEvent classifies each gesture as horizontal or vertical once it
 * passes the touch slop, and sends horizontal or undecided ones through dispatchTouchEventSupper.
 */
package com.tencent.falco.webview.widget.pullrefresh;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.webview.FalcoWebView;
import com.tencent.okweb.framework.widget.IWebRefreshParent;
import com.tencent.pulltorefreshlayout.PtrFrameLayout;
import com.tencent.pulltorefreshlayout.PtrHandler;
import com.tencent.pulltorefreshlayout.PtrUtils;

import java.lang.reflect.Constructor;

/**
 * 刷新
 */

public class FalcoWebPullRefreshLayout extends PtrFrameLayout implements IWebRefreshParent {

    /**
     * Read only in initViews, so it must be set before an instance is built. The class needs a
     * public constructor taking a Context; if it lacks one or that constructor throws, the default
     * header is used.
     */
    public static Class<? extends IWebViewService.CommonPTRHeader> ptrHeaderClazz;
    /**
     * Timeout in milliseconds (15000) after which a started refresh is completed automatically.
     */
    private static final int DELAY = 15 * 1000;
    private IWebViewService.CommonPTRHeader mPullRefreshHeader;
    private RefreshListener mRefreshListener;
    private float startY;
    private float startX;
    private boolean mIsHorizontalMove;
    private int mTouchSlop;
    /**
     * True once the current gesture's direction is decided; later MOVE events keep that decision
     * until UP or CANCEL clears it.
     */
    private boolean isDeal;
    private boolean mWithViewPager;

    /**
     * Posted when a refresh begins and removed in refreshFinish, so a refresh lasts at most DELAY
     * even if the caller never stops it.
     */
    private Runnable mPerformRefreshCompleteDelay = new Runnable() {
        @Override
        public void run() {
            refreshComplete();
        }
    };

    public FalcoWebPullRefreshLayout(Context context) {
        super(context);
        initViews();
    }

    public FalcoWebPullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FalcoWebPullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        if (ptrHeaderClazz != null) {
            try {
                // Any reflection failure, including a missing (Context) constructor, lands in the
                // catch block below and falls back to the default header.
                Constructor<? extends IWebViewService.CommonPTRHeader> constructor = ptrHeaderClazz.getConstructor(Context.class);
                mPullRefreshHeader = constructor.newInstance(getContext());
            } catch (Exception e) {
                mPullRefreshHeader = new PullRefreshHeader(getContext());
            }
        } else {
            mPullRefreshHeader = new PullRefreshHeader(getContext());
        }
        // Registered both as the header view and as a UI handler, so the header also receives the
        // state callbacks such as onUIRefreshBegin.
        setHeaderView(mPullRefreshHeader);
        addPtrUIHandler(mPullRefreshHeader);
    }

    public IWebViewService.CommonPTRHeader getHeader() {
        return mPullRefreshHeader;
    }

    @Override
    public void removeContentView() {
        if (mContent != null) {
            removeView(mContent);
        }
        // The field is cleared even when it was already null, so the next addContentView adopts
        // whatever view it is given.
        mContent = null;
    }

    @Override
    public void addContentView(View contentView) {
        if (contentView == null) {
            return;
        }
        // Only the first view is adopted while mContent is set. A different view passed later is
        // ignored, and the existing one is re-added if it had been detached.
        if (mContent == null) {
            mContent = contentView;
        }
        // A view that already has a parent, here or elsewhere, is not added again;
        // ViewGroup.addView would throw for it.
        if (mContent.getParent() != null) {
            return;
        }
        addView(mContent);
    }

    @Override
    public void setEnableRefresh(boolean isPullRefreshEnable) {
        this.isPullRefreshEnable = isPullRefreshEnable;
    }

    @Override
    public void startRefresh() {
        if (mContent != null) {
            if (mContent instanceof FalcoWebView) {
                FalcoWebView falcoWebView = (FalcoWebView) mContent;
                // For a FalcoWebView the scroll position is read and reset on its inner view, not
                // on the wrapper, so the refresh starts with the page at its top.
                if (falcoWebView.getView().getScrollY() != 0) {
                    falcoWebView.getView().scrollTo(falcoWebView.getView().getScrollX(), 0);
                }
            } else {
                if (mContent.getScrollY() != 0) {
                    mContent.scrollTo(mContent.getScrollX(), 0);
                }
            }
        }
        autoRefresh();
    }

    private void refreshFinish() {
        // The pending timeout is cancelled first so it cannot fire later against a new refresh.
        removeCallbacks(mPerformRefreshCompleteDelay);
        refreshComplete();
    }

    @Override
    public void stopRefresh() {
        refreshFinish();
    }

    @Override
    public void setRefreshListener(RefreshListener refreshListener) {
        mRefreshListener = refreshListener;
        // Replaces any earlier handler. The listener is read from the field when a refresh begins,
        // so a later call also takes effect for that refresh.
        setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                View target = content;
                if (target instanceof FalcoWebView) {
                    // The pull-down check must look at the inner view, whose scroll position
                    // reflects the page.
                    target = ((FalcoWebView) target).getView();
                }
                return PtrUtils.checkContentCanBePulledDown(frame, target, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mRefreshListener != null) {
                    mRefreshListener.onRefresh(frame);
                }
                // The timeout is armed each time a refresh begins.
                postDelayed(mPerformRefreshCompleteDelay, DELAY);
            }
        });
    }

    @Override
    public void setInterceptHorizonScroll(boolean intercept) {
        mWithViewPager = intercept;
        // mTouchSlop is read only when mWithViewPager is true, which this call sets, so the
        // gesture logic never uses its default value of zero.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While refreshing, every touch is consumed here and none reaches the content.
        if (isRefreshing()) {
            return true;
        }
        if (!mWithViewPager) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                mIsHorizontalMove = false;
                isDeal = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDeal) {
                    break;
                }
                // Until a direction is decided, the move counts as horizontal. For example, with a
                // slop of 16, moving dx 3 and dy 1 fits neither branch below and stays horizontal.
                mIsHorizontalMove = true;
                float endY = ev.getY();
                float endX = ev.getX();
                float distanceX = Math.abs(endX - startX);
                float distanceY = Math.abs(endY - startY);
                // Equal distances, including no movement at all, give no direction; the event
                // keeps the horizontal default.
                if (distanceX == distanceY) {
                    break;
                }

                // With a slop of 16, dx 30 and dy 10 locks the gesture as horizontal.
                if (distanceX > mTouchSlop && distanceX > distanceY) {
                    mIsHorizontalMove = true;
                    isDeal = true;
                    break;
                }

                // With a slop of 16, dy 20 and dx 5 locks it as vertical; so does dx 30 with dy
                // 40, since the horizontal test above failed.
                if (distanceY > mTouchSlop) {
                    mIsHorizontalMove = false;
                    isDeal = true;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsHorizontalMove = false;
                isDeal = false;
                break;

            default:
                break;
        }
        // Horizontal and still-undecided gestures go through dispatchTouchEventSupper instead of
        // this frame's own dispatch.
        if (mIsHorizontalMove) {
            return dispatchTouchEventSupper(ev);
        }


        return super.dispatchTouchEvent(ev);
    }
}
