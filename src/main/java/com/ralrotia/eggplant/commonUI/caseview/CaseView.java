/*
 * A FrameLayout placeholder that shows either a loading spinner or a panel with an optional cover
 * image, title and button, and otherwise stays GONE. The inner layout is inflated in the
 * constructor but becomes a child only when showLoading or showCase runs. hide() detaches it again
 * and sets the view to GONE. Each show method first hides every inner view and then turns on only
 * the ones that apply.
 */
package com.ralrotia.eggplant.commonUI.caseview;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.image.SafeImageLoader;
import com.ralrotia.ui.button.UIButton;

public class CaseView extends FrameLayout {

    private ImageView coverImage;
    private TextView titleText;
    private UIButton clickButton;
    private ProgressBar loadingBar;
    private View contentView;

    /**
     * This is still null when initViews runs from the constructor, so the button has no listener
     * until setButtonListener is called.
     */
    private OnClickListener buttonListener = null;

    public CaseView(@NonNull Context context) {
        this(context,null);
    }

    public CaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // Starting GONE means the view takes no space until a show method is called.
        setVisibility(GONE);
    }

    private void initViews(Context context) {
        // The layout is inflated without a parent, so it gets match-parent params only when a show
        // method adds it.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_case_view,null);
        coverImage = contentView.findViewById(R.id.iv_case_view_cover);
        titleText = contentView.findViewById(R.id.tv_case_view_title);
        clickButton = contentView.findViewById(R.id.bt_case_view_button);
        loadingBar = contentView.findViewById(R.id.pb_case_view_loading);

        clickButton.setOnClickListener(buttonListener);
    }


    public void showLoading(){
        setVisibility(VISIBLE);
        if(contentView == null) {
            initViews(getContext());
        }
        // The parent check keeps repeated show calls from adding the same child twice; after
        // hide() the parent is null again, so the layout is re-attached.
        if(contentView.getParent()==null) {
            this.addView(contentView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        }
        loadingBar.setVisibility(VISIBLE);
        coverImage.setVisibility(GONE);
        clickButton.setVisibility(GONE);
        titleText.setVisibility(GONE);
    }

    /**
     * A null or empty title or button hides that element, and a cover of -1 shows no image.
     */
    public void showCase(String title,String button,@DrawableRes int cover){
        setVisibility(VISIBLE);
        if(contentView == null) {
            initViews(getContext());
        }
        if(contentView.getParent()==null) {
            this.addView(contentView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        }
        loadingBar.setVisibility(GONE);
        coverImage.setVisibility(GONE);
        clickButton.setVisibility(GONE);
        titleText.setVisibility(GONE);

        bindContent(title,button,cover);
    }

    private void bindContent(String title,String button,@DrawableRes int cover){
        // -1 means no cover; any other value is loaded as a drawable resource through
        // SafeImageLoader.
        if(cover!=-1) {
            SafeImageLoader.loadImage(getContext(),cover,coverImage);
            coverImage.setVisibility(VISIBLE);
        }

        if(!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(VISIBLE);
        }

        if(!TextUtils.isEmpty(button)) {
            clickButton.setText(button);
            clickButton.setVisibility(VISIBLE);
        }
    }

    public void hide(){
        // The layout is removed only when this view is its parent.
        if(contentView!=null &&  contentView.getParent()==this) {
            this.removeView(contentView);
        }
        setVisibility(GONE);
    }

    public void setButtonListener(OnClickListener listener){
        buttonListener = listener;
        if(clickButton!=null) {
            clickButton.setOnClickListener(buttonListener);
        }
    }

    /**
     * This handles clicks on the whole panel, separately from the button listener.
     */
    public void setContentListener(OnClickListener listener){
        this.setOnClickListener(listener);
    }

    /**
     * These getters expose the inner views for styling, but visibility set through them is
     * overwritten by the next showLoading or showCase.
     */
    public TextView getTitleTv(){
        return titleText;
    }

    public ImageView getCoverIv(){
        return coverImage;
    }
    public UIButton getClickBt(){
        return clickButton;
    }
    public ProgressBar getLoadingPb(){
        return loadingBar;
    }
}
