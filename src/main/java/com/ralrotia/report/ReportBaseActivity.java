/*
 * A base activity that maps the four visibility callbacks, which AppLifecycleTracker calls, onto
 * PageTracker under this page's pageType. Subclasses set pageType and may fill dataList before
 * onShow, which sends those params with the page enter event.
 */
package com.ralrotia.report;

import android.util.Log;

import com.ralrotia.commonutils.AssertUtil;
import com.ralrotia.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity基类，统计用此Activity都是为了统计页面切换时刻的数据。
 * 	      都属于打点上报的功能。如果不对页面切换时刻打点，请勿绑定于此基类。
 */
public class ReportBaseActivity extends BaseActivity {
    public String pageType = ""; // 页面类型

    public List<EventReporter.EventParam> dataList = new ArrayList<EventReporter.EventParam>(); // 行为数据

    /**
     * PageTracker skips any page whose type equals this marker.
     */
    public static String IGNORE_PAGE_TYPE = "none";

    @Override
    public void onShow() {
        Log.i("", "onShow");
        super.onShow();
        // Checks that the subclass has set pageType before the page is entered.
        AssertUtil.assertTrue(pageType != null && pageType.length() > 0, "断言错误：ReportBaseActivity子类必须要重新定义pageType");
        PageTracker.getInstance().enterPageWithParams(pageType, dataList);
    }

    @Override
    public void onHide() {
        Log.i("", "onHide");
        super.onHide();
        PageTracker.getInstance().exitPage(pageType);
    }

    @Override
    public void onForeground() {
        Log.i("", "onForeground");
        super.onForeground();
        PageTracker.getInstance().onPageForeground();
    }

    @Override
    public void onBackground() {
        Log.i("", "onBackground");
        super.onBackground();
        PageTracker.getInstance().onPageBackground();
    }
}
