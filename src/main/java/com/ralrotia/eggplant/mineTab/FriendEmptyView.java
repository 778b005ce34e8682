/*
 * Placeholder shown in place of a list, in one of three states: loading, network error or empty.
 * Each state has its own EmptyViewAttr that says which icon and texts to show. setStatus hides
 * every child view and then shows only the ones whose field in that state's attr is set. Defaults
 * are built when the view is constructed. The setters replace them, but a change only shows on the
 * next setStatus call.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.button.UIButton;

public class FriendEmptyView extends LinearLayout {
    /**
     * The state chosen by the caller through setStatus; each value selects one EmptyViewAttr.
     */
    public enum LoadState{
        //加载中
        LOADING,
        //网络出错
        NETWORK_ERROR,
        //数据为空
        EMPTY
    }

    private Context context = null;
    private ImageView coverImage = null;
    private TextView titleText = null;
    private TextView descText = null;
    private UIButton actionButton = null;
    private ProgressBar loadingBar = null;

    /**
     * Starts as LOADING, but no view is changed until setStatus is first called, so until then the
     * children appear as the layout declares them.
     */
    private LoadState status = LoadState.LOADING;

    private EmptyViewAttr loadingAttr = null;
    private EmptyViewAttr errorAttr = null;
    private EmptyViewAttr emptyAttr = null;

    /**
     * Per-state display config: an iconRes of 0 means no icon, and a null or empty string hides
     * that text or the button.
     */
    public static class EmptyViewAttr{
        public @DrawableRes
        int iconRes = 0;

        public String title = null;
        public String desc = null;
        public String buttonText = null;
    }
    public FriendEmptyView(Context context) {
        super(context);
        initViews(context);
    }

    public FriendEmptyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoadState getStatus(){
        return status;
    }

    /**
     * Every child is hidden first, so nothing from the previous state lingers, and a null attr for
     * the chosen state leaves the view blank. Example with the defaults: EMPTY shows the icon,
     * title and desc, but no button because buttonText is null.
     */
    public void setStatus(LoadState status){
        this.status = status;
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(GONE);
        titleText.setVisibility(GONE);
        descText.setVisibility(GONE);
        actionButton.setVisibility(GONE);

        if(status == LoadState.LOADING){
            // Loading always shows the progress bar when its attr is non-null, and it never reads
            // iconRes. The default loadingAttr has no texts, so by default only the bar appears.
            if(loadingAttr != null){
                loadingBar.setVisibility(VISIBLE);
                if (!TextUtils.isEmpty(loadingAttr.title)) {
                    titleText.setText(loadingAttr.title);
                    titleText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(loadingAttr.desc)) {
                    descText.setText(loadingAttr.desc);
                    descText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(loadingAttr.buttonText)){
                    actionButton.setText(loadingAttr.buttonText);
                    actionButton.setVisibility(VISIBLE);
                }
            }
        } else if(status == LoadState.NETWORK_ERROR) {
            // With the defaults this shows the network-error icon, the error title and the retry
            // button, but no description.
            if(errorAttr != null){
                if(errorAttr.iconRes != 0){
                    SafeImageLoader.loadImage(getContext(), errorAttr.iconRes, coverImage);
                    coverImage.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(errorAttr.title)) {
                    titleText.setText(errorAttr.title);
                    titleText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(errorAttr.desc)) {
                    descText.setText(errorAttr.desc);
                    descText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(errorAttr.buttonText)){
                    actionButton.setText(errorAttr.buttonText);
                    actionButton.setVisibility(VISIBLE);
                }
            }
        } else if(status == LoadState.EMPTY) {
            if(emptyAttr != null){
                if(emptyAttr.iconRes != 0){
                    SafeImageLoader.loadImage(getContext(), emptyAttr.iconRes, coverImage);
                    coverImage.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(emptyAttr.title)) {
                    titleText.setText(emptyAttr.title);
                    titleText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(emptyAttr.desc)) {
                    descText.setText(emptyAttr.desc);
                    descText.setVisibility(VISIBLE);
                }
                if (!TextUtils.isEmpty(emptyAttr.buttonText)){
                    actionButton.setText(emptyAttr.buttonText);
                    actionButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    private void initViews(Context context) {
        this.context = context;

        // Inflating with this as root attaches the children to this view, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.friend_empty_view, this);
        //默认设置各种状态UI
        initDefaultAttrs();
        //设置界面的View
        coverImage = findViewById(R.id.empty_cover);
        titleText = findViewById(R.id.empty_title);
        descText = findViewById(R.id.empty_desc);
        actionButton = findViewById(R.id.empty_button);
        loadingBar = findViewById(R.id.empty_loading);
    }

    /**
     * initDefaultAttrs only reads resources, so it does not depend on the child views found after
     * it. No setter exists for loadingAttr, so the loading config built here is the only one.
     */
    private void initDefaultAttrs() {
        this.loadingAttr = new EmptyViewAttr();

        this.errorAttr = new EmptyViewAttr();
        this.errorAttr.iconRes = R.drawable.network_error;
        this.errorAttr.title = getResources().getString(R.string.friend_empty_network_error);
        this.errorAttr.buttonText = getResources().getString(R.string.friend_empyt_retry);

        this.emptyAttr = new EmptyViewAttr();
        this.emptyAttr.iconRes = R.drawable.talk_empty_icon;
        this.emptyAttr.title = getResources().getString(R.string.friend_empty_title);
        this.emptyAttr.desc = getResources().getString(R.string.friend_empty_desc);
    }

    /**
     * The new attr is used on the next setStatus; passing null makes that state show nothing at
     * all.
     */
    public void setErrorAttr(EmptyViewAttr errorAttr){
        this.errorAttr = errorAttr;
    }

    public void setEmpytAttr(EmptyViewAttr emptyAttr){
        this.emptyAttr = emptyAttr;
    }

    /**
     * One button serves every state, so this listener fires whatever the button currently says,
     * for example the retry text in the error state.
     */
    public void setButtonCallBack(OnClickListener callBack){
        if(actionButton != null){
            actionButton.setOnClickListener(callBack);
        }
    }
}
