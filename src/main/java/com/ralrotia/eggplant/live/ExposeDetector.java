/*
 * Tracks which items of a RecyclerView are mostly on screen and reports them to an ExposeListener.
 * A detection pass runs when scrolling settles, when resetAndDetect's delayed task fires, or on
 * flush. Each pass reads the first and last visible positions from a LinearLayoutManager, trims
 * partly shown edge rows by the span count, and applies the header and footer offsets. Positions
 * then go through two records: reportedPositions makes each position reach onExposed once until
 * reset, and firstSeenTimes with reportedDurations times each position so one that stays visible
 * at least 1200 ms reaches onLongExposed once.
 */
package com.ralrotia.eggplant.live;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.ralrotia.commonutils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expose Detector: 曝光检测器
 * 检测列表中基本完整显示的 item，
 * 首次曝光的位置只回调一次，曝光时间超过阈值的位置回调长曝光。
 */
public class ExposeDetector {
    /**
     * One detection pass calls these in order: onTopReached, then onExposed, then onLongExposed;
     * positions passed are shifted by one when hasHeader is set.
     */
    public interface ExposeListener {
        void onTopReached();

        void onExposed(List<Integer> exposedPositions);

        void onLongExposed(Map<Object, Long> exposedItems);
    }

    private RecyclerView         recyclerView;  //直播列表page
    private ExposeListener       listener;
    /**
     * Read on every pass: hasHeader makes adapter position 0 a header and shifts later positions
     * down by one, and hasFooter keeps the last adapter item out of the range.
     */
    public boolean               hasHeader = false;
    public boolean               hasFooter = false;
    /**
     * Positions already sent to onLongExposed, mapped to the duration sent; while a position is
     * here it is never timed again.
     */
    private Map<Object, Long>    reportedDurations = new HashMap<>();
    /**
     * Position mapped to the System.currentTimeMillis() value of the pass that first saw it fully
     * shown and not yet long-reported.
     */
    private Map<Object, Long>    firstSeenTimes    = new HashMap<>();
    /**
     * Positions already sent to onExposed; ArrayList.contains makes each lookup linear in the
     * number reported.
     */
    private List<Integer>        reportedPositions = new ArrayList<>(10);
    /**
     * Items per row; an edge row that is not at least 80% shown is dropped by this many positions.
     */
    private int                  spanCount         = 1;

    //构造函数: recyclerView是要检测的列表,  listener是 曝光监听回调函数
    public ExposeDetector(RecyclerView view, ExposeListener l) {
        recyclerView = view;
        listener = l;
    }

    /**
     * 清空 reportedPositions列表. 以及 曝光信息
     */
    public void reset() {
        // After this, every visible position is reported again by both onExposed and
        // onLongExposed.
        reportedPositions.clear();
        reportedDurations.clear();
        firstSeenTimes.clear();
    }

    public void onScroll(int scrollState) {
        // Only the settle to idle runs a pass, so positions passed over during a drag or fling are
        // never counted.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            detectNow();
        }
    }

    public void setSpanCount(int span) {
        spanCount = span;
    }

    /**
     * With ignoreTop true, the pass skips onTopReached and onExposed and only updates long
     * exposures; layout managers that are not a LinearLayoutManager make the pass do nothing.
     */
    private void detectExposure(boolean ignoreTop) {
        //拿到layoutmanager.  布局类型
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearlayoutManager = (LinearLayoutManager) layoutManager;
            int firstIdx = linearlayoutManager.findFirstVisibleItemPosition();
            int lastIdx = linearlayoutManager.findLastVisibleItemPosition();
            int visibleSpan = lastIdx - firstIdx;

            // When first and last are equal, as with a single visible item or both NO_POSITION
            // (-1), the pass stops and reports nothing.
            if (visibleSpan <= 0) return;

            boolean isPartialFirstItemVisible = isItemVisible(0);
            // getChildAt counts attached children, so index 0 and index visibleSpan stand for the
            // first and last visible rows.
            boolean isPartialLastItemVisible = isItemVisible(visibleSpan);    //判断当前可行区域的第一行是否可见,最后一行是否可见.

            //只保留完整显示的item
            if (!isPartialFirstItemVisible) {
                // Example with spanCount 2: positions 0..7 visible and the top row under 80% shown
                // gives firstIdx 2.
                firstIdx += this.spanCount;
            }
            if (!isPartialLastItemVisible) {
                lastIdx -= this.spanCount;
            }
            if (hasFooter) {
                int footerPos = linearlayoutManager.getItemCount() - 1;
                // If the footer reaches the range, the range ends one item before it.
                if (lastIdx >= footerPos) {
                    lastIdx = footerPos - 1; //排除最后一个
                }
            }
            if (hasHeader) {
                // firstIdx is still 0 only when the header row passed the 80% check, so this fires
                // on every pass that sees the header fully.
                if (firstIdx == 0 && !ignoreTop && listener != null) {
                    listener.onTopReached();
                }
                // Converts adapter positions to data indices: adapter 0..5 with a header becomes
                // -1..4, and the clamp gives 0..4.
                firstIdx -= 1;
                lastIdx -= 1;
                if (firstIdx < 0) firstIdx = 0;
            }

            Log.i("RecyclerExposeDetector", "start: " + firstIdx + " end: " + lastIdx);
            if (!ignoreTop) {
                List<Integer> newPos = collectNewPositions(firstIdx, lastIdx);
                if (listener != null) listener.onExposed(newPos);
            }

            //# 计算长曝光
            Map<Object, Long> newReport = collectLongExposures(firstIdx, lastIdx);
            if (listener != null) {
                listener.onLongExposed(newReport);
            }
        }
    }

    /**
     * 方法用于收集长曝光事件。
     *
     * 参数:
     * - start 起始位置
     * - end 结束位置
     *
     * 返回值:
     * - 返回一个包含曝光项和曝光时间的映射
     */
    public Map<Object, Long> collectLongExposures(int start, int end) {
        // 创建一个用于存储长曝光结果的Map
        Map<Object, Long> result = new HashMap<>();

        // 获取第一次看到的Set
        Set<Object> firstSeenSet = firstSeenTimes.keySet();

        // 创建一个用于存储新看到的Position的List
        List<Integer> newSeenPosition = new ArrayList<>(10);

        // 创建一个用于存储当前可见的Position的List
        List<Integer> visibleList = new ArrayList<>(10);

        // 遍历当前可见的Position范围
        for (int i = start; i <= end; i++) {
            // 添加当前Position到可见列表
            visibleList.add(i);

            // 如果当前Position在第一次看到的Set中，或者在报告的持续时间映射中，则继续遍历
            if (firstSeenSet.contains(i) || this.reportedDurations.containsKey(i)) continue;

            // 将新看到的Position添加到新Position列表
            newSeenPosition.add(i);
        }

        // 获取当前系统时间戳
        long now = System.currentTimeMillis();

        // 遍历第一次看到的Set
        Iterator iterator = firstSeenSet.iterator();

        // Three cases: still visible and at least 1200 ms old is reported and dropped from timing;
        // out of view and younger is dropped silently; out of view and at least 1200 ms old is
        // reported but stays in firstSeenTimes.
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // 计算当前Position的曝光时间
            long duration = now - this.firstSeenTimes.get(key);

            // 判断曝光时间是否超过阈值
            boolean isLongTime = duration >= 1200L;

            // 如果当前Position在可见列表中
            if (visibleList.contains(key)) {
                // 如果曝光时间超过阈值且尚未报告过长曝光结果，则将结果存储到result映射中
                if (isLongTime) {
                    if (!this.reportedDurations.containsKey(key)) {
                        // The duration is measured up to this pass, so it is the gap between
                        // passes, not the time on screen; first seen at 1000, next pass at 2500,
                        // reports 1500.
                        result.put(key, new Long(duration));
                        this.reportedDurations.put(key, new Long(duration));
                    }
                    // 从第一次看到的Set中移除当前Position
                    iterator.remove();
                }
            } else {
                // 如果曝光时间未超过阈值，则从第一次看到的Set中移除当前Position
                if (!isLongTime) {
                    iterator.remove();
                } else {
                    // 如果已报告过长曝光结果，则不重复报告
                    if (!this.reportedDurations.containsKey(key)) {
                        result.put(key, new Long(duration));
                        this.reportedDurations.put(key, new Long(duration));
                    }
                }
            }
        }

        // 将新看到的Position添加到第一次看到的映射中
        for (int i = 0; i < newSeenPosition.size(); i++) {
            Object key = newSeenPosition.get(i);
            // A new position starts timing at this pass, so it can only be long-reported by a
            // later pass at least 1200 ms afterwards.
            this.firstSeenTimes.put(key, new Long(now));
        }

        // 返回长曝光结果的映射
        return result;
    }


    /**
     * 该方法用于收集新的位置列表，根据起始位置和结束位置来确定。
     * 参数：
     * - from 起始位置
     * - to 结束位置
     * 返回值：
     * - List<Integer> exposedPositions 暴露位置的列表
     */
    public List<Integer> collectNewPositions(int from, int to) {
        // 创建一个用于存储新位置结果的列表
        List<Integer> exposedPositions = new ArrayList<>(10);

        // 遍历指定范围内的位置
        for (int i = from; i <= to; i++) {
            // 如果当前位置不在已报告的位置列表中，则添加到结果列表
            if (!this.reportedPositions.contains(i)) {
                // 将当前位置添加到已报告位置列表
                this.reportedPositions.add(i);
                // 将当前位置添加到结果列表
                exposedPositions.add(i);
            }
        }

        // 返回结果列表
        return exposedPositions;
    }


    /**
     * 可选地先清空曝光记录，然后延迟检测一次曝光
     *
     * @param clearFirst 为 true 时先清空曝光记录
     */
    public void resetAndDetect(boolean clearFirst) {
        if (clearFirst) reset();
        final ExposeDetector detector = this;
        // Detection is handed to ThreadUtils.postDelayed with a 1 ms delay instead of running
        // inline.
        ThreadUtils.postDelayed(() -> detector.postDetect(), 1);
    }

    private void postDetect() {
        detectNow();
    }

    private boolean isItemVisible(int idx) {
        View item = this.recyclerView.getChildAt(idx);   //通过idx拿到想要的view
        if (item == null) return false;
        boolean isItemFullyVisible = false;
        int containerHeight = recyclerView.getHeight();   //拿到整体页的高度
        int itemHeight = item.getHeight();  //拿到item 的高度
        int itemTop = item.getTop(); //拿到item的top
        int itemBottom = item.getBottom(); // 拿到item的bottom

        // Rows wholly above or below the RecyclerView count as not shown, and a zero height is
        // rejected before it can divide.
        if ((itemBottom < 0) || (itemTop > containerHeight)) return isItemFullyVisible;
        if (itemHeight == 0) return isItemFullyVisible;
        int diff = 0;   //item 在可见区域内的高度
        if (itemTop < 0) {
            // Example: height 200 and top -30 leaves 170 px on screen.
            diff = itemHeight + itemTop; // itemTop is negative value
        } else if (itemBottom > containerHeight) {
            diff = containerHeight - itemTop;
        } else {
            diff = itemHeight;
        }

        //计算可见部分比例
        int rate = diff * 100 / itemHeight;
        //80%以上认可为展示
        if (rate < 80) {
            isItemFullyVisible = false;
        } else {
            isItemFullyVisible = true;
        }
        return isItemFullyVisible;
    }

    /**
     * 检测一次曝光，然后清空首次曝光时间记录
     */
    public void flush() {
        detectExposure(false);
        // Runs a pass and then clears firstSeenTimes, so positions not yet long-reported start
        // timing again at the next pass.
        firstSeenTimes.clear();
    }

    private void detectNow() {
        detectExposure(false);
    }
}
