/*
 * Keeps the one page currently shown and sends page view events through ReportSender. Entering a
 * page sends name_enter with the page it came from, while exiting or going to the background sends
 * name_exit with the time since enterTime. Background and foreground calls reuse the current page
 * and reset enterTime, so each exit duration covers only the last visible stretch. Exits do not
 * clear the current page; only the next enter replaces it.
 */
package com.ralrotia.report;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面追踪器
 *
 */
public class PageTracker {
    private PageInfo currentPage = null;

    private PageTracker() {}
    public static final PageTracker getInstance() {
        return PageTrackerHolder.instance;
    }
    private static class PageTrackerHolder {
        private static final PageTracker instance = new PageTracker();
    }

    /**
     * 当前页面信息
     */
    public static class PageInfo {
        public String name; // 页面名
        public long enterTime; // 进入页面时刻(发生PV统计)
        /**
         * Set only by enterPageWithParams; it holds the caller's list itself.
         */
        public List<EventReporter.EventParam> params = null; // 数据参数

        public PageInfo(String name) {
            this.name = name;
            this.enterTime = System.currentTimeMillis();
        }
    }

    /**
     * 获取当前页面信息
     * @return  当前页面信息
     */
    public PageInfo getCurrentPage() {
        return currentPage;
    }

    /**
     * 进入pageType这个页面，统计（类型为 PV）上报模式
     * @param pageType  页面类型
     */
    public void enterPage(String pageType) {
        // Empty or ignored types send nothing and leave the current page as it was.
        if (TextUtils.isEmpty(pageType) || pageType.equals(ReportBaseActivity.IGNORE_PAGE_TYPE)) return;

        // 上报进入页面
        String fromwhere = (currentPage != null ? currentPage.name : "app_foreground");
        // enter_from names the page being left, e.g. entering home and then detail sends
        // detail_enter with enter_from=home; with no current page, it is app_foreground.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("enter_from", fromwhere);
        ReportSender.send(pageType + "_enter", paramMap);

        currentPage = new PageInfo(pageType);
    }

    /**
     * 进入pageType这个页面，统计（类型为 PV）上报模式
     * @param pageType      页面类型
     * @param params        参数
     */
    public void enterPageWithParams(String pageType, List<EventReporter.EventParam> params) {
        if (TextUtils.isEmpty(pageType) || pageType.equals(ReportBaseActivity.IGNORE_PAGE_TYPE)) return;

        // 上报进入页面
        String fromwhere = (currentPage != null ? currentPage.name : "app_foreground");
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("enter_from", fromwhere);
        // Caller params are put after enter_from, so a param with that key overrides it.
        if (params != null) {
            for (EventReporter.EventParam eventParam : params) {
                paramMap.put(eventParam.key, eventParam.value);
            }
        }
        ReportSender.send(pageType + "_enter", paramMap);

        currentPage = new PageInfo(pageType);
        currentPage.params = params;
    }

    /**
     * 退出页面，上报停留时长
     * @param pageType  退出的页面
     */
    public void exitPage(String pageType) {
        exitPage(pageType, null);
    }

    private void exitPage(String pageType, List<? extends EventReporter.EventParam> params) {
        if (currentPage == null) return; // 没进入过页面
        if (TextUtils.isEmpty(pageType) || pageType.equals(ReportBaseActivity.IGNORE_PAGE_TYPE)) return;

        // 上报退出页面
        long now = System.currentTimeMillis();
        // The duration is measured from the current page's enter time whatever pageType is given;
        // it is put last, so it overrides any param with the key duration.
        long duration = now - currentPage.enterTime;
        Map<String, String> paramMap = new HashMap<String, String>();
        if (params != null) {
            for (EventReporter.EventParam eventParam : params) {
                paramMap.put(eventParam.key, eventParam.value);
            }
        }
        paramMap.put("duration", "" + duration);
        ReportSender.send(pageType + "_exit", paramMap);
    }

    public void onPageBackground() {
        if (currentPage == null) return; // 没进入过页面

        // 上报退出页面
        long now = System.currentTimeMillis();
        long duration = now - currentPage.enterTime;
        // A negative duration, e.g. after the clock was set back, is reported as 0.
        if(duration <= 0){
            duration = 0L;
        }
        // Resetting enterTime keeps a later exitPage from counting this stretch again.
        currentPage.enterTime = now;
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("duration", "" + duration);
        ReportSender.send(currentPage.name + "_exit", paramMap);
    }

    public void onPageForeground() {
        if (currentPage == null) return; // 没进入过页面

        // 上报重新进入页面
        Map<String, String> paramMap = new HashMap<String, String>();
        // The page is re-entered as "continue"; its stay is counted again from now, so the time in
        // the background is left out of the next exit's duration.
        currentPage.enterTime = System.currentTimeMillis();
        paramMap.put("enter_from", "continue");
        ReportSender.send(currentPage.name + "_enter", paramMap);
    }

    /**
     * The page's exit, as reported by pages that keep their own params.
     */
    public void reportPageHide(String pageType, List<? extends EventReporter.EventParam> params) {
        // Public entry to the private exitPage, so that callers can add their own params to the
        // exit event.
        exitPage(pageType, params);
    }
}
