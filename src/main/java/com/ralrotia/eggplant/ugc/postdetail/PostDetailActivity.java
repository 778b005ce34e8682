/*
 * Shows the images of one or more posts in a swipeable pager, with author info, text and like,
 * greet and live controls for the post whose image is selected. The view model parses the intent
 * and owns the post source and three state streams: live, like and relation. Whenever the shown
 * post changes, refreshPostState refetches those three; each observer bumps a shared action count,
 * and when it reaches 3 one exposure event is sent and the tracker is cleared. Clicks reach the
 * view model through onClick, and a successful delete either rebinds the pager or closes the
 * screen.
 */
package com.ralrotia.eggplant.ugc.postdetail;

import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.CornerBackground;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.LikeView;
import com.ralrotia.eggplant.commonUI.LiveView;
import com.ralrotia.eggplant.commonUI.SexView;
import com.ralrotia.eggplant.commonUI.moretext.MoreTextView;
import com.ralrotia.eggplant.relation.RelationManager.RelationType;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.ugc.publish.data.DetailPostSource;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;
import com.ralrotia.eggplant.utils.AppUtils;
import com.ralrotia.eggplant.utils.StatusBarUtils;
import com.ralrotia.eggplant.utils.ToastUtils;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.ui.base.BaseActivity;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.List;

@DMRouteUri(host = "post_detail")
public class PostDetailActivity extends BaseActivity implements View.OnClickListener
{

    private PostDetailPagerAdapter pagerAdapter;

    private ViewPager pager;
    private TextView indexView;
    private LinearLayout greetContainer;
    private TextView greetTextView;
    private ImageView greetIcon;
    private TextView likeCountView;
    private LiveView liveView;
    private LikeView likeView;
    private PostDetailViewModel viewModel;
    /**
     * Cleared when a like or unlike is sent and set again when the like status observer fires, so
     * a second tap waits for the answer to the first.
     */
    private boolean likeEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_post);
        StatusBarUtils.setStatusBar(getWindow(), Color.WHITE, R.color.color161823, false, false, findViewById(R.id.cl_post_detail_top_bar_content));

        CornerBackground.gradient(new int[]{R.color.black35, R.color.transparent}, GradientDrawable.Orientation.TOP_BOTTOM, new float[]{})
                .applyTo(findViewById(R.id.v_post_detail_top_mask));
        CornerBackground.gradient(new int[]{R.color.black35, R.color.transparent}, GradientDrawable.Orientation.BOTTOM_TOP, new float[]{})
                .applyTo(findViewById(R.id.v_post_detail_bottom_mask));

        // observeViewModel has to come first, because initViews and refreshPostState both use the
        // view model it creates.
        observeViewModel();
        initViews();
        refreshPostState();
    }

    private void observeViewModel()
    {
        viewModel = ViewModelProviders.of(this).get(PostDetailViewModel.class);
        // Parsed before any observer is attached and before initViews reads getSource.
        viewModel.parseIntent(getIntent());

        viewModel.getLiveStatus().observe(this, this::onLiveStateChanged);
        viewModel.getLikeStatus().observe(this, this::onLikeChanged);
        viewModel.getLikeCount().observe(this, this::onLikeCountChanged);
        viewModel.getDeleteSuccess().observe(this, this::onDeleteResult);
        viewModel.getRelationType().observe(this, this::onRelationChanged);
        viewModel.getActionCount().observe(this, this::onCompleteCountChanged);
    }

    private void onLiveStateChanged(Boolean isLive)
    {
        // A null value is ignored and not counted. True shows and animates the live badge, false
        // hides it and stops the animation, and both count toward the exposure total.
        if (isLive != null)
        {
            if (isLive)
            {
                PostDetailTracker.setLiving(true);
                liveView.setVisibility(View.VISIBLE);
                liveView.startAnimation();
            }
            else
            {
                PostDetailTracker.setLiving(false);
                liveView.setVisibility(View.GONE);
                liveView.stopAnimation();
            }
            viewModel.increaseActionCount();
        }
    }

    private void onLikeChanged(Boolean isLike)
    {
        // The view changes only when it disagrees with the fetched state, so a like already drawn
        // by a tap is not redrawn. Unlike the live and relation observers, this one re-enables the
        // like button and counts even when the value is null.
        if (isLike != null && likeView.isLiked() != isLike)
        {
            PostDetailTracker.setLiked(isLike);
            likeView.setLike(isLike);
        }

        likeEnabled = true;
        viewModel.increaseActionCount();
    }

    private void onLikeCountChanged(Integer likeCount)
    {
        if (likeCount != null)
        {
            // A count of 0 or less shows the placeholder label instead of a number, while 12 shows
            // as 12.
            String likeTxt = likeCount <= 0 ? "点赞" : String.valueOf(likeCount);
            likeCountView.setText(likeTxt);
        }
    }

    private void onDeleteResult(Boolean success)
    {
        // Acts only on true. The image list is read from the source after the delete: when nothing
        // is left the screen finishes, otherwise the current post is rebound and its states are
        // refetched.
        if (success != null && success)
        {
            ToastUtils.show(this, "删除成功");

            DetailPostSource source = viewModel.getSource();
            List<String> imageList = source.getImageUrls();
            if (imageList.isEmpty())
            {
                finish();
            }
            else
            {
                bindPostInfo(source.getCurrentPost());
                refreshPostState();
            }

            // The pager takes the updated list and jumps without animation to the source's offset.
            // The label is the image index plus one over the post's image count, so index 1 of a
            // 4-image post reads 2/4.
            pagerAdapter.setImageUrls(imageList);
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(source.getImageOffset(), false);
            indexView.setText(source.getImageIndex() + 1 + "/" + source.getCurrentPost().getImageCount());
        }
    }

    private void onRelationChanged(RelationType type)
    {
        if (type != null)
        {
            // NONE and FOLLOWER mark the post as not followed and show the greet text with the
            // sayhi icon; FOLLOWING and FRIEND mark it followed and show the message text with the
            // chat icon. Any other type changes no view but still counts.
            switch (type)
            {
                case NONE:
                case FOLLOWER:
                    PostDetailTracker.setFollowing(false);
                    greetContainer.setVisibility(View.VISIBLE);
                    greetTextView.setText("打招呼");
                    greetIcon.setImageResource(R.drawable.sayhi);
                    break;
                case FOLLOWING:
                case FRIEND:
                    PostDetailTracker.setFollowing(true);
                    greetContainer.setVisibility(View.VISIBLE);
                    greetTextView.setText("发消息");
                    greetIcon.setImageResource(R.drawable.chat);
                    break;
                default:
                    break;
            }
            viewModel.increaseActionCount();
        }
    }

    private void onCompleteCountChanged(Integer completeCount)
    {
        if (completeCount != null)
        {
            Log.d("PostDetailActivity", "initViewModel: completeCount = " + completeCount);
            // live, like and relation states have all arrived
            if (completeCount == 3)
            {
                // Setting 0 notifies this observer again, which then does nothing, and lets the
                // next post's three answers count from zero. With live at 1, like at 2 and
                // relation at 3, exactly one exposure report is sent.
                viewModel.getActionCount().setValue(0);
                PostDetailTracker.reportExposure(viewModel.getSource().getCurrentPost(), viewModel.getStatFrom());
                PostDetailTracker.reset();
            }
        }
    }

    private void initViews()
    {
        likeView = findViewById(R.id.lv_post_detail_like_icon);
        likeCountView = findViewById(R.id.tv_post_detail_like_num);
        greetIcon = findViewById(R.id.iv_post_detail_greet_icon);
        greetTextView = findViewById(R.id.tv_post_detail_greet_text);
        greetContainer = findViewById(R.id.ll_post_detail_greet_content);
        greetContainer.setOnClickListener(this);

        findViewById(R.id.ll_post_detail_like_content).setOnClickListener(this);

        liveView = findViewById(R.id.lv_live_view);
        liveView.setOnClickListener(this);

        ImageView back = findViewById(R.id.iv_post_detail_back);
        back.setOnClickListener(this);
        CornerBackground.solid(R.color.black40).applyTo(back);

        DetailPostSource source = viewModel.getSource();

        indexView = findViewById(R.id.tv_post_detail_index);
        // Starts at image 1 of the current post; onPageSelected rewrites it on each selection.
        indexView.setText("1/" + source.getCurrentPost().getImageCount());

        pager = findViewById(R.id.vp_post_detail_content);
        pagerAdapter = new PostDetailPagerAdapter();
        pagerAdapter.setImageUrls(source.getImageUrls());
        pager.setAdapter(pagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            private boolean firstSelection = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                DetailPostSource source = viewModel.getSource();
                // moveToImage returning true means the page crossed into another post. Tracking and
                // the count are reset, and that post's states are refetched.
                if (source.moveToImage(position))
                {
                    viewModel.getActionCount().setValue(0);
                    PostDetailTracker.reset();

                    UgcPostInfo postInfo = source.getCurrentPost();
                    PostDetailTracker.setCurrentPost(postInfo);
                    bindPostInfo(postInfo);
                    refreshPostState();
                }

                // Rewritten on every selection, since a swipe within one post changes the image
                // index even when moveToImage returns false.
                indexView.setText(source.getImageIndex() + 1 + "/" + source.getCurrentPost().getImageCount());
                // The first selection after the listener is added posts no scroll event; every
                // later one does.
                if(!firstSelection)
                {
                    // Posts the current post's index on the event_scroll_pos channel of
                    // LiveEventBus.
                    LiveEventBus.get("event_scroll_pos").post(source.getPostIndex());
                }
                firstSelection=false;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Jumps without animation to the starting image's offset within the pager's full image
        // list.
        pager.setCurrentItem(source.getImageOffset(), false);

        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // A double tap acts as a tap on the like control, so it goes through the same
                // likeEnabled and animation guard in onClick and toggles rather than only liking.
                findViewById(R.id.ll_post_detail_like_content).performClick();
                return true;
            }
        });
        // The listener returns the detector's result, so only events the detector reports as
        // handled are consumed and the rest still reach the pager for swiping.
        pager.setOnTouchListener((view, e) -> dispatchGesture(detector, view, e));

        bindPostInfo(source.getCurrentPost());

        PostDetailTracker.setCurrentPost(source.getCurrentPost());
    }

    private static boolean dispatchGesture(GestureDetector detector, View view, MotionEvent motionEvent)
    {
        return detector.onTouchEvent(motionEvent);
    }


    private void bindPostInfo(UgcPostInfo postInfo)
    {
        // For the viewer's own posts the greet control is hidden, and the more button gets its
        // click listener, which leads to the delete dialog.
        if (viewModel.isSelf())
        {
            greetContainer.setVisibility(View.GONE);
            ImageView more = findViewById(R.id.iv_post_detail_more);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(this);
            CornerBackground.solid(R.color.black40).applyTo(more);
        }

        TextView name = findViewById(R.id.tv_post_detail_name);
        name.setText(postInfo.getAuthorName());

        MoreTextView contentView = findViewById(R.id.tv_post_detail_text);

        // Empty or null content hides the text view. Otherwise the listener reports expanding and
        // collapsing against whichever post is current at the moment of the tap.
        if (TextUtils.isEmpty(postInfo.getContent()))
        {
            contentView.setVisibility(View.GONE);
        }
        else
        {
            contentView.setVisibility(View.VISIBLE);
            contentView.setOriginalText(postInfo.getContent());
            contentView.setOpenCloseListener(new MoreTextView.OpenCloseListener()
            {
                @Override
                public void onOpen()
                {
                    PostDetailTracker.reportTextOpen(viewModel.getSource().getCurrentPost());
                }

                @Override
                public void onClose()
                {
                    PostDetailTracker.reportTextClose(viewModel.getSource().getCurrentPost());
                }
            });
        }

        SexView sexView = findViewById(R.id.sv_post_detail_info);
        sexView.setUserInfo(postInfo.getAuthor());

        UserInfo self = UserManager.getInstance().userInfo;
        UserInfo author = viewModel.getSource().getCurrentUser();

        // The same-city tag is shown only for another author in the same city, and hidden
        // otherwise.
        TextView sameCity = findViewById(R.id.tv_post_detail_same_city);
        if (self.userId != author.userId && AppUtils.isSameCity(self, author))
        {
            CornerBackground.gradient(new int[]{R.color.colorBD3CFF, R.color.color456FFF}, GradientDrawable.Orientation.LEFT_RIGHT, new float[]{8})
                    .applyTo(sameCity);
            sameCity.setVisibility(View.VISIBLE);
        }
        else
        {
            sameCity.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.iv_post_detail_back:
                finish();
                break;
            case R.id.ll_post_detail_greet_content:
                // The icon wiggles from 0 to -30 to 0 degrees over 300 ms only while the author is
                // not followed, but the view model action and the click report run for every
                // relation.
                if (viewModel.getRelation() == RelationType.NONE || viewModel.getRelation() == RelationType.FOLLOWER)
                {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(greetIcon, "rotation", new float[]{0, -30, 0});
                    animator.setDuration(300);
                    animator.start();
                }
                viewModel.onActionClick();
                PostDetailTracker.reportGreetClick(viewModel.getSource().getCurrentPost());
                break;
            case R.id.ll_post_detail_like_content:
                // Ignored while an earlier like is unanswered or the icon is still animating. The
                // direction is taken from the view model's liked state, and the icon animates at
                // once while likeEnabled stays false until onLikeChanged runs.
                if (likeEnabled && !likeView.isAnimating())
                {
                    if (viewModel.isLiked())
                    {
                        PostDetailTracker.reportUnlike(viewModel.getSource().getCurrentPost());
                        viewModel.unlikePost();
                        likeView.unlike();
                    }
                    else
                    {
                        PostDetailTracker.reportLike(viewModel.getSource().getCurrentPost());
                        viewModel.likePost();
                        likeView.like();
                    }
                    likeEnabled = false;
                }
                break;
            case R.id.iv_post_detail_more:
                // This button's click listener is registered only in bindPostInfo's own-post
                // branch.
                viewModel.showDeleteDialog(this);
                break;
            case R.id.lv_live_view:
                PostDetailTracker.reportLiveClick(viewModel.getSource().getCurrentPost(), viewModel.getRoomId(), viewModel.getStatFrom());
                viewModel.enterRoom();
                break;
            default:
                break;
        }
    }

    /**
     * Each fetch feeds one of the observed streams, and their three answers drive the action count
     * toward the exposure report.
     */
    private void refreshPostState()
    {
        viewModel.fetchLiveStatus();
        viewModel.fetchLikeStatus();
        viewModel.fetchFollowStatus();
    }
}
