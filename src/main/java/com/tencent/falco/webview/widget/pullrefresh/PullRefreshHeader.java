/*
 * Default pull-to-refresh header, an inflated layout holding a text label and a progress view. The
 * frame's state callbacks toggle them: text only while a pull is prepared, progress only while
 * refreshing, and both hidden on completion. Position changes are ignored. Every constructor looks
 * the views up, so the callbacks use them without null checks, provided the layout contains both
 * ids.
 */
package com.tencent.falco.webview.widget.pullrefresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.falco.base.IWebViewService;
import com.tencent.falco.webview.R;
import com.tencent.pulltorefreshlayout.PtrFrameLayout;
import com.tencent.pulltorefreshlayout.PtrIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRefreshHeader extends IWebViewService.CommonPTRHeader {
    private View mHeaderProgress;
    private TextView mHeaderText;
    private Logger logger = LoggerFactory.getLogger("PullRefreshHeader");

    public PullRefreshHeader(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PullRefreshHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PullRefreshHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated layout directly under this header.
        inflater.inflate(R.layout.x_pull_refresh_header_layout, this);
        mHeaderText = findViewById(R.id.x_pull_refresh_text);
        mHeaderProgress = findViewById(R.id.x_pull_refresh_loading);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Only the progress view is hidden; the text keeps the visibility it had from the previous
        // state.
        mHeaderProgress.setVisibility(GONE);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        mHeaderText.setVisibility(VISIBLE);
        mHeaderProgress.setVisibility(GONE);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mHeaderText.setVisibility(GONE);
        mHeaderProgress.setVisibility(VISIBLE);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mHeaderText.setVisibility(GONE);
        mHeaderProgress.setVisibility(GONE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

    }


}
