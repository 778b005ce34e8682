/*
 * Lays out the profile content below the zoom header: basic info above a two-tab pager whose pages
 * show personal details and friend-seeking conditions. Construction inflates the layout, builds
 * the two page views, then the pager adapter that reads them, then the tabs that attach to the
 * pager. That order matters because each step uses what the one before it created. setContentInfo
 * is the only data entry: it converts the home page response into UserInfo and
 * FriendConditionInfo, binds the header labels and both pages, and removes the conditions tab when
 * makeMatcher is 1. Tab selection and page selection each drive the other, so the two stay on the
 * same index.
 */
package com.ralrotia.eggplant.mineTab;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.EMTabLayout;
import com.ralrotia.eggplant.model.FriendConditionInfo;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.ui.text.UITextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiUserprofile;
import bellenor.QzUserComm;

/**
 * 主页内容区, 分为两部分：
 * 1. 用户信息
 * 2. 征友条件
 */
public class MyHomePageContentView extends RelativeLayout implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private EMTabLayout tabLayout;
    /**
     * Weak reference to the hosting activity, used to get a LayoutInflater for the page views.
     */
    private WeakReference<Activity> activityRef;

    View userInfoView;
    View conditionView;
    /**
     * Backing list for the adapter: index 0 is the user info page and index 1 the conditions page,
     * and hideConditionTab removes index 1.
     */
    private List<View> pageViews;

    public MyHomePageContentView(Context context) {
        super(context);
        // The cast throws ClassCastException when the context is not an Activity.
        activityRef = new WeakReference<>((Activity)context);
        initViews(context);
    }

    public MyHomePageContentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        activityRef = new WeakReference<>((Activity)context);
        initViews(context);
    }

    private void initViews(Context context){
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflates into this view, so the tab layout, pager and header labels become its children
        // and findViewById can reach them.
        mInflater.inflate(R.layout.layout_homepage_content, this);
        createPageViews();
        setupPager();
        setupTabs();
    }

    /**
     *  这里有两部分，都来自于FcgiQZGetUserHomePageRsp：
     *  1. 个人信息
     *  2. 征友条件
     * @param rspContent 主页数据
     */
    public void setContentInfo(FcgiUserprofile.FcgiQZGetUserHomePageRsp rspContent){
        int wealth = rspContent.getWealth();
        int lucky = rspContent.getLucky();
        String registerTime = rspContent.getRegisterTime();

        QzUserComm.QZUserInfo qzUserInfo = rspContent.getUserInfo();
        QzUserComm.PersonDetailInfo qzPersonDetailInfo = rspContent.getDetailInfo();

        QzUserComm.SeekConditions seekConditions = rspContent.getConditions();

        // UserInfo merges the basic and detail profiles; the seek conditions are converted
        // separately below.
        UserInfo userInfo = UserInfo.fromProfiles(qzUserInfo, qzPersonDetailInfo);

        FriendConditionInfo friendCondition = FriendConditionInfo.fromSeekConditions(seekConditions);

        bindBasicInfo(userInfo, wealth, lucky);
        bindUserInfo(userInfo, registerTime);
        bindFriendCondition(friendCondition);

        // Runs last, so the bindings above fill the conditions page even when its tab is then
        // removed.
        hideConditionTab(userInfo);
    }

    // 基本信息放在了最上面的选项卡之外而下面通用
    private void bindBasicInfo(UserInfo userInfo, int wealth, int lucky){
        TextView nickName = findViewById(R.id.homepage_user_nickname);
        UITextView age = findViewById(R.id.homepage_user_age);
        UITextView city = findViewById(R.id.homepage_user_city);
        TextView money = findViewById(R.id.homepage_user_money);

        nickName.setText(userInfo.nickName);
        // For example, an age of 25 shows as "25岁".
        age.setText(String.format("%d岁", userInfo.getAge()));

        if(Strings.isNullOrEmpty(userInfo.city)){
            city.setVisibility(View.GONE);
        } else {
            city.setVisibility(View.VISIBLE);
            // Province and city are joined with no separator. The whole label is hidden when
            // Strings.isNullOrEmpty(city) is true.
            city.setText(String.format("%s%s", userInfo.province, userInfo.city));
        }

        money.setText("");

        // Gender 1 gets the c9/c10 colour pair on both tags; every other value gets c7/c8.
        if (userInfo.gender != 1) {
            age.setBackgroundColor(getResources().getColor(R.color.cfg_common_c7));
            age.setGradientBackgroundColor(getResources().getColor(R.color.cfg_common_c8));

            city.setBackgroundColor(getResources().getColor(R.color.cfg_common_c7));
            city.setGradientBackgroundColor(getResources().getColor(R.color.cfg_common_c8));
        } else {
            age.setBackgroundColor(getResources().getColor(R.color.cfg_common_c9));
            age.setGradientBackgroundColor(getResources().getColor(R.color.cfg_common_c10));

            city.setBackgroundColor(getResources().getColor(R.color.cfg_common_c9));
            city.setGradientBackgroundColor(getResources().getColor(R.color.cfg_common_c10));
        }
    }

    // 设置用户详细资料
    private void bindUserInfo(UserInfo userInfo, String registerTime){

        TextView userIdText = userInfoView.findViewById(R.id.homepage_user_info_uid);
        TextView registerTimeTextView = userInfoView.findViewById(R.id.homepage_user_info_register_time);

        userIdText.setText(String.valueOf(userInfo.userId));
        registerTimeTextView.setText(registerTime);

        LinearLayout detailInfoLayout = userInfoView.findViewById(R.id.user_info_layout);
        // 配对师特殊处理
        if (userInfo.makeMatcher == 1){
            // When makeMatcher is 1, only the id and register time are shown; the detail block is
            // hidden and its fields stay unbound.
            detailInfoLayout.setVisibility(View.GONE);
            return;
        }

        TextView height = userInfoView.findViewById(R.id.homepage_user_info_height);
        TextView weight = userInfoView.findViewById(R.id.homepage_user_info_weight);
        TextView income = userInfoView.findViewById(R.id.homepage_user_info_income);
        TextView job = userInfoView.findViewById(R.id.homepage_user_info_job);
        TextView marriage = userInfoView.findViewById(R.id.homepage_user_info_marriage);
        TextView hometown = userInfoView.findViewById(R.id.homepage_user_info_hometown);
        TextView house = userInfoView.findViewById(R.id.homepage_user_info_house);

        // A non-positive height or weight shows "-". For example, a height of 170 becomes "170
        // cm".
        height.setText(userInfo.height > 0 ? String.format("%d cm", userInfo.height) : "-");
        weight.setText(userInfo.weight > 0 ? String.format("%d Kg", userInfo.weight) : "-");
        income.setText(Strings.isNullOrEmpty(userInfo.income) ? "-" : userInfo.income);
        job.setText(Strings.isNullOrEmpty(userInfo.job) ? "-" : userInfo.job);

        // Values 0, -1 and 1 have their own labels, and any other value, such as 2, falls through
        // to the last label.
        if(userInfo.marriage == 0){
            marriage.setText("未婚");
        } else if(userInfo.marriage == -1){
            marriage.setText("待完善");
        } else if (userInfo.marriage == 1){
            marriage.setText("已婚");
        } else {
            marriage.setText("离异");
        }

        // Hometown follows the city rule: province and city joined, or "-" when the city is empty.
        hometown.setText(Strings.isNullOrEmpty(userInfo.homeCity) ? "-" : String.format("%s%s", userInfo.homeProvince, userInfo.homeCity));
        house.setText(Strings.isNullOrEmpty(userInfo.houseSituation) ? "-" : userInfo.houseSituation);
    }

    private void bindFriendCondition(FriendConditionInfo conditionInfo){

        TextView placeTextView = conditionView.findViewById(R.id.homepage_user_condition_place);
        TextView ageTextView = conditionView.findViewById(R.id.homepage_user_condition_age);
        TextView incomeTextView = conditionView.findViewById(R.id.homepage_user_condition_income_range);
        TextView heightTextView = conditionView.findViewById(R.id.homepage_user_condition_height_range);

        // 意中人城市为空时显示 -
        if(Strings.isNullOrEmpty(conditionInfo.workCity)) {
            placeTextView.setText("-");
        } else {
            placeTextView.setText(String.format("%s%s", conditionInfo.workProvince, conditionInfo.workCity));
        }

        // Shows "-" when the minimum is 10 or less or the range is inverted. For example, 20 and
        // 30 give "20岁 - 30岁", while 10 and 30 give "-".
        if(conditionInfo.ageMin <= 10 || conditionInfo.ageMax < conditionInfo.ageMin) {
            ageTextView.setText("-");
        } else {
            ageTextView.setText(String.format("%d岁 - %d岁", conditionInfo.ageMin, conditionInfo.ageMax));
        }

        // The income expectation is printed as a bare number; for example, 8000 shows as "8000".
        if (conditionInfo.incomeExp <= 0){
            incomeTextView.setText("-");
        } else {
            incomeTextView.setText(String.format("%d", conditionInfo.incomeExp));
        }

        // Same rule as age with a lower bound of 1. For example, 160 and 180 give "160cm - 180cm".
        if (conditionInfo.heightMin <=0 || conditionInfo.heightMax < conditionInfo.heightMin){
            heightTextView.setText("-");
        } else {
            heightTextView.setText(String.format("%dcm - %dcm", conditionInfo.heightMin, conditionInfo.heightMax));
        }

    }

    // 配对师不显示第二个选项卡
    private void hideConditionTab(UserInfo userInfo){
        if (userInfo.makeMatcher == 1){
            // The tab, the backing list and the adapter change together, and notifyDataSetChanged
            // makes the pager read the new count of 1 from getCount.
            tabLayout.getTabLayout().removeTabAt(1);
            pageViews.remove(1);
            pagerAdapter.notifyDataSetChanged();

            conditionView.setVisibility(View.GONE);
        }
    }

    private void setupTabs(){
        tabLayout = findViewById(R.id.tab_layout);

        List<String> tabStrings = new ArrayList<>();
        tabStrings.add("个人信息");
        tabStrings.add("征友条件");

        tabLayout.addOnTabSelectedListener(this);
        for (int i = 0; i < tabStrings.size(); ++i) {
            tabLayout.addTab(tabStrings.get(i));
        }
        // Needs viewPager from setupPager, which is why initViews runs setupPager first.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupPager(){
        viewPager = findViewById(R.id.pager_view);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.addOnPageChangeListener(this);
    }

    private void createPageViews(){
        // Inflated without a parent; the adapter adds each view to the pager container when it is
        // instantiated.
        userInfoView = LayoutInflater.from(activityRef.get()).inflate(R.layout.layout_homepage_user_info, null, false);
        conditionView = LayoutInflater.from(activityRef.get()).inflate(R.layout.layout_homepage_friends_condition, null, false);

        pageViews = new ArrayList<>();
        pageViews.add(userInfoView);
        pageViews.add(conditionView);
    }

    private PagerAdapter createPagerAdapter(){
        return new PagerAdapter() {

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Returns the page view itself as the key, which isViewFromObject matches by
                // identity.
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes by position, so the view at that index in pageViews is the one detached.
                container.removeView(pageViews.get(position));
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        };
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tab click moves the pager, and onPageSelected selects the same tab back, keeping both
        // on one index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe selects the matching tab, so the tab indicator follows the pager.
        tabLayout.getTabLayout().getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
