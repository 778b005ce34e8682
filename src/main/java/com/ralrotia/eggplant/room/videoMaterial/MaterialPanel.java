/*
 * Hosts two tabs, materials and filters, and a confirm button that passes the current tab's choice
 * to PanelCallback. A material other than the id -1 entry is first downloaded through
 * MaterialManager while a loading view shows, and its local path is stored before the callback
 * fires. A filter goes to the callback directly. setStatus and setProgress, called from outside,
 * show a progress bar and a tappable mask while loading. show and hide slide the main layout
 * vertically by panelHeight.
 */
package com.ralrotia.eggplant.room.videoMaterial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.log.Logger;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.room.materials.MaterialManager;
import com.ralrotia.ui.base.DisplayUtils;
import com.ralrotia.ui.button.UIButton;
import com.ralrotia.ui.button.UITapButton;
import com.ralrotia.ui.loading.UILoadingView;

import java.io.File;

public class MaterialPanel extends FrameLayout implements View.OnClickListener {

    private MaterialContentView contentView;
    private BeautyContentView beautyView;
    private ViewGroup mainLayout;
    private ViewGroup backgroundLayout;
    private UITapButton changeBgButton;
    private UITapButton beautyButton;
    private UIButton changeButton;
    private MaterialProgressBar progressBar;
    private View loadingMask;

    /**
     * Tab the confirm button acts on: 1 for materials, where the panel starts, and 2 for filters.
     * Only the tab buttons change it.
     */
    private int tabIndex = 1;
    /**
     * Slide distance for show and hide, 328dp converted to pixels once at init.
     */
    private int panelHeight;

    /**
     * Only LOADING versus anything else matters; setStatus and isLoading read it.
     */
    private PanelStatus status = PanelStatus.NORMAL;

    private PanelCallback callback;

    public MaterialPanel(@NonNull Context context) {
        this(context, null);
    }

    public MaterialPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_room_material_panel, this);
        contentView = findViewById(R.id.material_content_view);
        beautyView = findViewById(R.id.beauty_content_view);
        mainLayout = findViewById(R.id.material_panel_main_layout);
        backgroundLayout = findViewById(R.id.material_panel_bg_layout);
        // Tapping the area outside the main layout hides the panel.
        backgroundLayout.setOnClickListener(this);

        changeBgButton = findViewById(R.id.material_panel_change_bg_button);
        changeBgButton.setOnClickListener(this);
        beautyButton = findViewById(R.id.material_panel_beauty_button);
        beautyButton.setOnClickListener(this);
        changeButton = findViewById(R.id.material_panel_change_button);
        changeButton.setOnClickListener(this);
        progressBar = findViewById(R.id.beauty_content_progress_view);
        loadingMask = findViewById(R.id.loading_mask_view);
        // While loading, taps on the mask show a toast.
        loadingMask.setOnClickListener(this);
        panelHeight = DisplayUtils.dp2px(getContext(), 328.0F);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.material_panel_change_bg_button:
                // The two tab buttons are kept in opposite states, and tabIndex must change with
                // them because the confirm button reads it.
                changeBgButton.setState(1);
                beautyButton.setState(0);
                tabIndex = 1;
                showMaterialTab();
                break;
            case R.id.material_panel_beauty_button:
                changeBgButton.setState(0);
                beautyButton.setState(1);
                tabIndex = 2;
                showBeautyTab();
                break;
            case R.id.material_panel_change_button:
                // With no callback set, confirm does nothing, so no download starts either.
                if (callback != null) {
                    if (tabIndex == 1) {
                        applyMaterial(getSelectMaterialItem());
                    } else {
                        // Passed as it is, so it can be null when no filter is selected; filters
                        // have no download step.
                        FilterItem itemL = getSelectedLutItem();
                        callback.onFilterSelected(itemL);
                    }
                }
                break;
            case R.id.material_panel_bg_layout:
                hide();
                break;
            case R.id.loading_mask_view:
                showLoadingDialog();
                break;
        }
    }

    private void showLoadingDialog() {
        ToastMessage toastDialog = new ToastMessage(getContext(), "资源加载中...", ToastMessage.ToastType.ALERT);
        toastDialog.show();
    }

    /**
     * Returns without effect when no material is selected.
     */
    private void applyMaterial(final RemoteMaterialItem item) {
        if (item == null) {
            return;
        }

        // the "no effect" item needs no download
        if (item.id == -1L) {
            if (callback != null) {
                callback.onMaterialSelected(item);
            }
        } else {
            // Any other id is downloaded from item.url. The callback runs only from onComplete,
            // after localPath is set from the file. onError dismisses the loading view, shows a
            // toast, logs the url and never calls the callback.
            UILoadingView.show(AppContextHolder.getCurrentActivity(), "加载资源中");
            MaterialManager.getInstance().downloadMaterial(item.url, new MaterialManager.MaterialCallback() {
                // Readiness and progress are not shown; the loading view stays until onComplete or
                // onError.
                @Override
                public void onReady() {

                }

                @Override
                public void onProgress(int percent) {

                }

                @Override
                public void onError(int code) {
                    UILoadingView.dismissLoading();
                    ToastMessage toastDialog = new ToastMessage(AppContextHolder.getCurrentActivity(), "资源下载失败，请重试", ToastMessage.ToastType.ERROR);
                    toastDialog.show();
                    Logger.error("MaterialManager", "materialItem download failed: " + item.url);
                }

                @Override
                public void onComplete(@NonNull File file) {
                    UILoadingView.dismissLoading();
                    item.localPath = file.getPath();
                    // Checked again here because setCallBack may have changed the callback while
                    // the download ran.
                    if (callback != null) {
                        callback.onMaterialSelected(item);
                    }
                }
            });
        }
    }

    private RemoteMaterialItem getSelectMaterialItem() {
        return contentView.getSelectedItem();
    }

    private FilterItem getSelectedLutItem() {
        return beautyView.getSelectedItem();
    }

    private void showMaterialTab() {
        contentView.setVisibility(VISIBLE);
        beautyView.setVisibility(GONE);
    }

    private void showBeautyTab() {
        contentView.setVisibility(GONE);
        beautyView.setVisibility(VISIBLE);
    }

    /**
     * LOADING shows the progress bar and mask and sets the confirm button to state 3. Any other
     * status hides both and sets state 0.
     */
    public void setStatus(PanelStatus status) {
        this.status = status;
        if (status == PanelStatus.LOADING) {
            progressBar.setVisibility(View.VISIBLE);
            loadingMask.setVisibility(View.VISIBLE);
            changeButton.setState(3);
        } else {
            progressBar.setVisibility(View.GONE);
            loadingMask.setVisibility(View.GONE);
            changeButton.setState(0);
        }
    }

    public boolean isLoading() {
        return status == PanelStatus.LOADING;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Values below 100 only move the bar; at 100 or above the tips text is replaced as well.
        if (progress >= 100) {
            progressBar.setTips("应用中，请稍等...");
        }
    }

    public void setCallBack(PanelCallback callBack) {
        this.callback = callBack;
    }

    /**
     * The panel is made visible before animating so the slide can be seen: mainLayout starts
     * panelHeight below its rest position and rises over 150 ms.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainLayout, "translationY", panelHeight, 0);
        animator.setDuration(150);
        animator.start();
    }

    public void hide() {
        // Slides mainLayout down by panelHeight. The panel is set GONE only in onAnimationEnd, so
        // the motion stays visible until it finishes.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mainLayout, "translationY", 0, panelHeight);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (MaterialPanel.this != null) {
                    MaterialPanel.this.setVisibility(View.GONE);
                }
            }
        });
        animator.setDuration(150);
        animator.start();
    }

    public enum PanelStatus {
        NORMAL,
        LOADING,

    }

    /**
     * onFilterSelected gets the filter tab's choice at once, possibly null. onMaterialSelected
     * gets a material only after any needed download has completed.
     */
    public interface PanelCallback {
        void onFilterSelected(FilterItem selected);
        void onMaterialSelected(RemoteMaterialItem selected);

    }
}
