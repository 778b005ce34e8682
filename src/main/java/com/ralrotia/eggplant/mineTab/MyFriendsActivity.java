/*
 * Shows three FriendsListView pages (friends, following and fans, in that order) in a ViewPager
 * linked to a tab layout. On create the activity registers as a RelationManager listener and fills
 * each list from RelationManager's current data. It then asks for a full refresh, and every
 * completion callback refills all three lists. currentPage records the visible page, so page
 * report events reach the matching list. The listener is removed in onDestroy.
 */
package com.ralrotia.eggplant.mineTab;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralrotia.eggplant.R;
import com.ralrotia.eggplant.commonUI.EMTabLayout;
import com.ralrotia.eggplant.commonUI.NavigationBar;
import com.ralrotia.eggplant.relation.RelationManager;
import com.ralrotia.report.ReportBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsActivity extends ReportBaseActivity
        implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener,
        RelationManager.RelationListener {
    private FriendsListView friendsList;
    private FriendsListView followList;
    private FriendsListView fansList;

    private static final String TAG = "MyFriendsActivity";
    private List<String> tabTitles;
    private EMTabLayout tabLayout;
    private List<FriendsListView> pages;
    private NavigationBar navBar;
    private ViewPager viewPager;
    /**
     * Index of the visible page, kept up to date by the first page listener; currentList maps it
     * to a list view.
     */
    private int currentPage = 0;
    /**
     * Page to open first, read from the "tabIndex" extra, which defaults to 0.
     */
    private int tabIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("tabIndex", 0);

        RelationManager.getInstance().addListener(this);
        // Each step depends on the ones before it: the lists must exist before the pager adapter
        // reads pages, and tabLayout must be found before initViewPager links it. refreshAll runs
        // last, so its callbacks refresh lists that already exist.
        initLists();
        initNavBar();
        initTabs();
        initViewPager();

        RelationManager.getInstance().refreshAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RelationManager.getInstance().removeListener(this);
    }

    private void initNavBar(){
        navBar = findViewById(R.id.top_bar);
        navBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initTabs(){
        tabLayout = findViewById(R.id.tab_layout);
        tabTitles = new ArrayList<>();
        tabTitles.add("好友");
        tabTitles.add("关注");
        tabTitles.add("粉丝");

        tabLayout.addOnTabSelectedListener(this);
        for (int i = 0; i<tabTitles.size(); i++){
            tabLayout.addTab(tabTitles.get(i));
        }
    }

    private void initViewPager(){
        ViewPager pager = findViewById(R.id.pager_view);
        viewPager = pager;
        PagerAdapter adapter = createPagerAdapter();
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e(TAG, TAG);
            }

            @Override
            public void onPageSelected(int position) {
                // onHide runs before currentPage changes, so the exit report goes to the old list
                // and the enter report to the new one. Example, swiping from 0 to 2: friends
                // reports hide, currentPage becomes 2, fans reports show, and the title changes to
                // the fans tab title.
                onHide();
                currentPage = position;
                onShow();
                if (position == 0){
                    navBar.setTitle("好友");
                }else if(position == 1){
                    navBar.setTitle("关注");
                }else if(position == 2){
                    navBar.setTitle("粉丝");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.e(TAG, TAG);
            }
        });
        // The activity is the second listener; its onPageSelected selects the matching tab.
        pager.addOnPageChangeListener(this);
        // This runs after both listeners are added, so a tabIndex other than the initial 0 reaches
        // onPageSelected, which updates currentPage and the title.
        pager.setCurrentItem(tabIndex);
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * The order of pages matches the tab titles and the positions used in onPageSelected and
     * currentList.
     */
    private void initLists(){
        friendsList = new FriendsListView(this);

        followList = new FriendsListView(this);
        fansList = new FriendsListView(this);
        pages = new ArrayList<>();
        pages.add(friendsList);
        pages.add(followList);
        pages.add(fansList);

        friendsList.listType = FriendsListView.ListType.FRIEND;
        followList.listType = FriendsListView.ListType.FOLLOW;
        fansList.listType = FriendsListView.ListType.FANS;

        refreshLists();
    }

    /**
     * All three lists are pushed every time, so any single completion callback reloads every list
     * and starts a new UserInfoCache load for each one.
     */
    private void refreshLists(){
        friendsList.setFollowData(RelationManager.getInstance().friends);
        followList.setFollowData(RelationManager.getInstance().followings);
        fansList.setFollowData(RelationManager.getInstance().followers);
    }

    private PagerAdapter createPagerAdapter(){
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(pages.get(position));
            }
            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }
        };
        return pagerAdapter;
    }

    @Override
    public void onRequestFollowingComplete(boolean ok) {
        refreshLists();
    }

    @Override
    public void onRequestFollowerComplete(boolean ok) {
        refreshLists();
    }

    @Override
    public void onRequestFriendsComplete(boolean ok) {
        refreshLists();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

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
    /**
     * Keeps the tab highlight in step when the page changes by swiping.
     */
    @Override
    public void onPageSelected(int position) {
        //页面切换时同步选中对应的tab
        tabLayout.getTabLayout().getTabAt(position).select();
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The four report hooks go to whichever list currentPage selects.
     */
    @Override
    public void onShow() {
        if(currentList() != null){
            currentList().reportShow();
        }
    }

    @Override
    public void onHide() {
        if(currentList() != null){
            currentList().reportHide();
        }
    }

    @Override
    public void onForeground() {
        if(currentList() != null){
            currentList().reportForeground();
        }
    }

    @Override
    public void onBackground() {
        if(currentList() != null){
            currentList().reportBackground();
        }
    }

    /**
     * Any index other than 0 or 1 returns the fans list. The null checks in the report hooks only
     * matter before initLists has set these fields.
     */
    private FriendsListView currentList(){
        if(currentPage == 0){
            return friendsList;
        }
        if(currentPage == 1){
            return followList;
        }
        return fansList;
    }
}
