/*
 * Shows a user's profile page with an avatar cover, name, sex/age and address, a live badge, a
 * follow/greet/chat button and a pager of tabs. The view model parses the intent, fetches the page
 * info, live status, relation and post count, and exposes them as LiveData; each value is pushed
 * into the views by its own observer. LiveEventBus events for post, follow, scroll and profile
 * edits adjust the same LiveData or views directly. The onCreate order matters: the view model
 * must exist before the report params and views read it. As the app bar collapses, the top bar
 * fades in and the cover details fade out.
 */
package com.ralrotia.eggplant.mineTab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotia.commonutils.BackgroundBuilder;
import com.ralrotia.eggplant.MainActivity;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.IconImageView;
import com.ralrotia.eggplant.commonUI.LiveView;
import com.ralrotia.eggplant.commonUI.SexView;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.model.UserInfoCache;
import com.ralrotia.eggplant.utils.StatusBarUtils;
import com.ralrotia.report.ReportBaseActivity;
import com.ralrotia.report.ReportEventBuilder.ReportParam;
import com.ralrotia.route.DMRouteUri;
import com.ralrotia.route.DMRouter;
import com.jeremyliao.liveeventbus.LiveEventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bellenor.FcgiUserprofile;

@DMRouteUri(host = "my_page")
public class PersonalPageActivity extends ReportBaseActivity implements View.OnClickListener {

    // View
    private ImageView backButton;
    private ImageView moreButton;
    private TextView topBarName;
    private TextView topBarSubtitle;
    private View topBarContent;
    private TextView userNameText;
    private SexView sexView;
    private TextView addressText;
    private FrameLayout bottomContent;
    private ImageView bottomIcon;
    private TextView bottomText;
    private IconImageView coverImage;
    private LiveView liveView;
    private TabLayout tabLayout;

    /**
     * Created first in onCreate; isSelf, getUserId and the flags it parsed from the intent are
     * read by nearly every other method.
     */
    private PersonalPageViewModel viewModel;
    private AppBarLayout appBarLayout;

    /**
     * Wobbles the bottom icon while the greet button shows; its end listener restarts it in a loop
     * until rotationStopped is set.
     */
    private ObjectAnimator rotateAnimator;
    /**
     * Must be set before rotateAnimator.cancel(), because cancel fires onAnimationEnd and the
     * listener would otherwise schedule another run.
     */
    private boolean rotationStopped;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_page);
        observeViewModel();
        // The report fields are filled here rather than earlier because getReportParams reads the
        // user id from viewModel, which observeViewModel has just created.
        pageType = getReportPageName();
        dataList = new ArrayList<>(getReportParams(false));
        observeEvents();
        // Observers were registered above, but LiveData only delivers once the activity is
        // started, so the views found here are ready by the first update.
        initViews();
        loadPageData();
        // Runs after initViews because it needs topBarContent to be found already.
        StatusBarUtils.setupStatusBar(getWindow(), Color.WHITE, R.color.white, topBarContent);
    }

    private void observeViewModel() {
        viewModel = ViewModelProviders.of(this).get(PersonalPageViewModel.class);
        viewModel.parseIntent(getIntent());

        viewModel.getPageInfoLiveData().observe(this, this::handleHomePageRsp);

        viewModel.getLiveStatusLiveData().observe(this, this::updateLiveView);

        viewModel.getRelationLiveData().observe(this, this::updateBottomButton);

        viewModel.getPostCountLiveData().observe(this, this::updateFeedTabCount);
    }

    private void handleHomePageRsp(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
        if (rsp != null) {
            applyHomePageRsp(rsp);
        }
    }

    /**
     * A null status is ignored. The badge shows only for a live user when the page was not opened
     * from a room, and its animation is started or stopped with its visibility.
     */
    private void updateLiveView(Boolean isLive) {
        if (isLive != null) {
            if (isLive && !viewModel.isFromRoom()) {
                liveView.setVisibility(View.VISIBLE);
                liveView.startAnimation();
            } else {
                liveView.setVisibility(View.GONE);
                liveView.stopAnimation();
            }
        }
    }

    private void observeEvents() {
        LiveEventBus.get("event_person_page_post", Pair.class).observe(this, this::onPostCountChanged);

        LiveEventBus.get("event_follow", Pair.class).observe(this, this::onFollowChanged);

        LiveEventBus.get("event_scroll_pos", Integer.class).observe(this, this::collapseAppBar);

        LiveEventBus.get("event_modify_userinfo", UserInfo.class).observe(this, this::onUserInfoModified);
    }

    /**
     * Posting to the LiveData makes updateFeedTabCount rewrite the tab title. It adds one when the
     * pair's first value is true and subtracts one otherwise. Nothing changes until the count has
     * received its first value.
     */
    private void onPostCountChanged(Pair pair) {
        if (pair != null) {
            boolean bDelete = (boolean) pair.first;
            if (viewModel.getPostCountLiveData().getValue() != null) {
                viewModel.getPostCountLiveData().postValue(viewModel.getPostCountLiveData().getValue() + (bDelete ? 1 : -1));
            }
        }
    }

    /**
     * The wobble is stopped for a follow event about any user, but only an event for this page's
     * user changes the relation and so the bottom button.
     */
    private void onFollowChanged(Pair pair) {
        if (pair != null) {
            RelationManager.RelationType type = (RelationManager.RelationType) pair.first;
            long userId = (long) pair.second;
            rotationStopped = true;
            rotateAnimator.cancel();
            bottomIcon.setRotation(0);
            if (userId == viewModel.getUserId()) {
                viewModel.getRelationLiveData().postValue(type);
            }
        }
    }

    /**
     * The scroll value itself is unused; any event collapses the app bar at once, without
     * animation.
     */
    private void collapseAppBar(Integer i) {
        appBarLayout.setExpanded(false, false);
    }

    private void onUserInfoModified(UserInfo info) {
        // Only the viewer's own page reacts, so editing one's own profile does not rewrite someone
        // else's page.
        if (info != null && viewModel.isSelf()){
            userNameText.setText(info.nickName);
            coverImage.loadAvatar(info);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_top_bar_back);
        moreButton = findViewById(R.id.iv_top_bar_more);
        topBarName = findViewById(R.id.tv_top_bar_name);
        topBarSubtitle = findViewById(R.id.tv_top_bar_age_address);
        topBarContent = findViewById(R.id.cl_top_bar_content);
        userNameText = findViewById(R.id.tv_mid_bar_user_name);
        sexView = findViewById(R.id.sv_mid_bar_sex_age);
        addressText = findViewById(R.id.tv_mid_bar_address);
        bottomContent = findViewById(R.id.fl_bottom_content);
        bottomIcon = findViewById(R.id.iv_bottom_icon);
        bottomText = findViewById(R.id.tv_bottom_text);
        coverImage = findViewById(R.id.iv_page_cover);
        liveView = findViewById(R.id.lv_live_view);
        liveView.setOnClickListener(this);
        LinearLayout bottomButton = findViewById(R.id.ll_bottom_button);

        BackgroundBuilder.solid(R.color.black40).applyTo(backButton);
        BackgroundBuilder.solid(R.color.black40).applyTo(moreButton);
        // An empty radius array is passed for the fade behind the bottom area, while the button
        // itself gets a radius of 24.
        BackgroundBuilder.gradient(new int[]{R.color.white0, R.color.white80, R.color.white80},
                GradientDrawable.Orientation.TOP_BOTTOM, new float[0]).applyTo(bottomContent);
        BackgroundBuilder.gradient(new int[]{R.color.colorF41A8A, R.color.colorFF4837},
                GradientDrawable.Orientation.LEFT_RIGHT, new float[]{24}).applyTo(bottomButton);

        bottomButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // For the viewer's own page the more icon becomes an edit icon and the bottom button area
        // starts hidden.
        boolean bSelf = viewModel.isSelf();

        moreButton.setImageResource(bSelf ? R.drawable.vector_personal_top_bar_edit : R.drawable.vector_personal_top_bar_more);
        bottomContent.setVisibility(bSelf ? View.GONE : View.VISIBLE);

        // One run goes 0 to -30 to 0 degrees in 300 ms; with repeat count 3 it plays four times,
        // about 1200 ms, before onAnimationEnd fires and, unless stopped, a new run starts after a
        // 1000 ms delay.
        rotateAnimator = ObjectAnimator.ofFloat(bottomIcon, "rotation", 0, -30, 0).setDuration(300);
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rotationStopped) {
                    rotateAnimator.cancel();
                    bottomIcon.setRotation(0);
                } else {
                    rotateAnimator.setStartDelay(1000);
                    rotateAnimator.start();
                }
            }
        });
        rotateAnimator.setRepeatCount(3);
        setupAppBar();
    }

    /**
     * The null check makes this run once, so the first post count decides the layout. A true
     * argument hides the tab strip and skips the exposure reports; the self-tab report is sent
     * only when the page is also the viewer's own.
     */
    private void initTabs(boolean bSelf) {
        if (tabLayout != null) {
            return;
        }
        if (!bSelf) {
            PersonalPageReporter.reportTabExposure();
            if(viewModel.isSelf()){
                PersonalPageReporter.reportSelfTabExposure();
            }
        }
        ViewPager viewPager = findViewById(R.id.vp_personal_page_viewpager);
        tabLayout = findViewById(R.id.tl_personal_page_tab);
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(bSelf ? View.GONE : View.VISIBLE);
        viewPager.setAdapter(new PersonalPagerAdapter(getSupportFragmentManager(), bSelf));
        // Auto-refresh is off so adapter changes do not rebuild the tabs and drop the custom views
        // added below.
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                styleTab(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                styleTab(tab, false);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Clears the tabs setupWithViewPager made from the adapter and replaces them with two
        // custom text tabs, the first styled as selected.
        tabLayout.removeAllTabs();
        addTab("动态", true);
        addTab("资料", false);
    }

    /**
     * Tabs without a TextView custom view are left alone. Selected: full alpha, bold, 18dp;
     * unselected: half alpha, regular, 16dp.
     */
    private void styleTab(TabLayout.Tab tab, boolean bSelect) {
        if (tab.getCustomView() instanceof TextView) {
            TextView textView = (TextView) tab.getCustomView();
            textView.setAlpha(bSelect ? 1 : 0.5F);
            textView.setTypeface(bSelect ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bSelect ? 18 : 16);
        }
    }

    private void addTab(String tableName, boolean bSelect) {
        TabLayout.Tab tab = tabLayout.newTab();
        TextView textView = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.view_personal_page_tab, null, false);
        textView.setText(tableName);
        tab.setCustomView(textView);
        tabLayout.addTab(tab);
        // The selection listener only fires on changes, so the initial style has to be applied
        // here by hand.
        styleTab(tab, bSelect);
    }

    private void setupAppBar() {
        appBarLayout = findViewById(R.id.abl_personal_page_app_bar_layout);
        // A view model flag can open the page already collapsed.
        if (!viewModel.isExpanded()) {
            appBarLayout.setExpanded(false);
        }
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                //offset<0
                int total = coverImage.getHeight();
                // Before the cover is measured its height is 0, and the update is skipped to avoid
                // dividing by zero.
                if (total != 0) {
                    // Example: a cover 600 px high and an offset of -150 give ratio 0.25; offsets
                    // beyond the cover height are clamped to 1.
                    float ratio = (-verticalOffset) * 1f / total;
                    applyScrollAlpha(ratio > 1 ? 1 : ratio);
                }
            }

            private void applyScrollAlpha(float ratio) {
                //top bar bg alpha
                topBarContent.setBackgroundColor(StatusBarUtils.blendColor(0x00FFFFFF, 0xFFFFFFFF, ratio));

                //top bar name and subtitle alpha
                topBarName.setAlpha(ratio);
                topBarSubtitle.setAlpha(ratio);

                //back button color and bg alpha
                backButton.setColorFilter(StatusBarUtils.blendColor(0xFFFFFFFF, 0x70000000, ratio));
                moreButton.setColorFilter(StatusBarUtils.blendColor(0xFFFFFFFF, 0x70000000, ratio));

                //mid bar alpha
                userNameText.setAlpha((float) Math.pow(1 - ratio, 5));
                sexView.setAlpha((float) Math.pow(1 - ratio, 5));
                addressText.setAlpha((float) Math.pow(1 - ratio, 5));
                Drawable bgDrawable = backButton.getBackground();
                if (bgDrawable != null) {
                    bgDrawable.setAlpha((int) ((1 - ratio) * 255));
                }
                bgDrawable = moreButton.getBackground();
                if (bgDrawable != null) {
                    bgDrawable.setAlpha((int) ((1 - ratio) * 255));
                }
            }
        });
    }

    private void loadPageData() {
        viewModel.fetchPageInfo();
        viewModel.fetchLiveStatus();
        viewModel.fetchPostCount();
    }

    /**
     * The response is turned into a UserInfo and shown; it is also written to the shared
     * UserInfoCache for the rest of the app.
     */
    private void applyHomePageRsp(FcgiUserprofile.FcgiQZGetUserHomePageRsp rsp) {
        UserInfo userInfo = UserInfo.fromProfiles(rsp.getUserInfo(), rsp.getDetailInfo());
        showUserInfo(userInfo);
        UserInfoCache.getInstance().update(userInfo);
    }

    private void updateBottomButton(RelationManager.RelationType relationType) {
        // Hidden on the viewer's own page whatever the relation is.
        if (viewModel.isSelf()) {
            bottomContent.setVisibility(View.GONE);
        } else {
            bottomContent.setVisibility(View.VISIBLE);
            bottomIcon.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            switch (relationType) {
                case NONE:
                case FOLLOWER:
                    // The greeting flag is cleared when first used, so only the first NONE or
                    // FOLLOWER update shows the greet button and starts the wobble; later ones
                    // show the follow button.
                    if(viewModel.isSayHello()){
                        viewModel.setSayHello(false);
                        rotateAnimator.start();
                        bottomIcon.setImageResource(R.drawable.vector_personal_bottom_sayhi);
                        bottomText.setText("打招呼");
                    } else {
                        rotationStopped = true;
                        rotateAnimator.cancel();
                        bottomIcon.setRotation(0);
                        bottomIcon.setImageResource(R.drawable.vector_personal_bottom_follow);
                        bottomText.setText("关注");
                    }
                    break;
                case FOLLOWING:
                case FRIEND:
                    rotationStopped = true;
                    rotateAnimator.cancel();
                    bottomIcon.setRotation(0);
                    bottomIcon.setImageResource(R.drawable.vector_personal_bottom_chat);
                    bottomText.setText("发消息");
                    break;
                // Any other relation value hides the whole bottom area.
                default:
                    bottomContent.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void showUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        coverImage.loadAvatar(userInfo);
        userNameText.setText(userInfo.nickName);
        // A gender of 0 is passed to setSex as true; the age is set as text.
        sexView.setSex(userInfo.gender == 0);
        sexView.setText("" + userInfo.getAge());

        // province + city
        String address = (userInfo.province != null ? userInfo.province : "") + (userInfo.city != null ? userInfo.city : "");
        addressText.setText(address);

        topBarName.setText(userInfo.nickName);
        topBarSubtitle.setText(userInfo.getAge() + ", " + address);
    }

    /**
     * An empty feed on another user's page builds the pager in the hidden-tab mode and leaves the
     * title alone. Otherwise the first tab shows the count, e.g. "动态 5", and tabLayout is non-null
     * after initTabs.
     */
    private void updateFeedTabCount(int count) {
        if (count == 0 && !viewModel.isSelf()) {
            initTabs(true);
        } else {
            initTabs(false);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null && tab.getCustomView() instanceof TextView) {
                ((TextView) tab.getCustomView()).setText("动态 " + count);
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_top_bar_back:
                // When opened from a share, back jumps to the main screen on the live tab, passing
                // the tab ordinal as a string, and does not finish this page.
                if (viewModel.isFromShare()) {
                    DMRouter.getInstance().build("main").withValue("tab", "" + MainActivity.Tab.LIVE.ordinal()).jump();
                    return;
                }
                finish();
                break;
            case R.id.iv_top_bar_more:
                // On one's own page the button opens profile editing with from=ReEdit; otherwise
                // the view model shows the more menu.
                if(viewModel.isSelf()){
                    DMRouter.getInstance().build("user_edit").withValue("from","ReEdit").jump();
                } else {
                    viewModel.showMoreMenu();
                }
                break;
            case R.id.ll_bottom_button:
                viewModel.onFollowButtonClick();
                break;
            case R.id.lv_live_view:
                PersonalPageReporter.reportLiveViewClick();
                viewModel.jumpToLiveRoom();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so that the end callback fired by cancel does not restart the
        // wobble on a destroyed page.
        rotationStopped = true;
        rotateAnimator.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNetworkChanged(NetworkInfo info) {

    }

    /**
     * Both report methods send a single profile_id parameter with the user id as a string; they
     * read viewModel, so they must not be called before observeViewModel.
     */
    protected List<ReportParam> getReportParams(boolean b) {
        return Arrays.asList(new ReportParam("profile_id",viewModel.getUserId()+""));
    }

    protected List<ReportParam> getReportExtraParams(boolean b) {
        return Arrays.asList(new ReportParam("profile_id",viewModel.getUserId()+""));
    }

    protected String getReportPageName() {
        return "profile";
    }
}
