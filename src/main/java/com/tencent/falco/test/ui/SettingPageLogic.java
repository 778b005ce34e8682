/*
 * Holds the activity and container set by init. Each addItem builds a SettingItemView, keeps it in
 * a list and appends it at full width to the container, and updatePage re-reads every kept row's
 * switch state. init must come before addItem, since the row needs the activity and the container
 * must not be null.
 */
package com.tencent.falco.test.ui;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the test page's rows into a container.
 */
public class SettingPageLogic {

    public enum SettingItemType {
        /** a switch */
        selector,
        /** an action that opens something */
        arrowBottom,
        /** a centred action */
        centerPink
    }

    private Activity mActivity;
    private ViewGroup mContainer;
    private final List<SettingItemView> mItems = new ArrayList<>();

    public void init(Activity activity, ViewGroup container) {
        mActivity = activity;
        mContainer = container;
    }

    public void addItem(String title, SettingItemType type, SettingItemView.OnClick onClick) {
        // Rows added this way have no SetSelected callback, so their switch is never updated.
        addItem(title, type, onClick, null);
    }

    public void addItem(String title, SettingItemType type, SettingItemView.OnClick onClick,
                        SettingItemView.SetSelected setSelected) {
        SettingItemView item = new SettingItemView(mActivity, title, type, onClick, setSelected);
        mItems.add(item);
        mContainer.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each switch shows its current state again.
     */
    public void updatePage() {
        for (SettingItemView item : mItems) {
            item.update();
        }
    }
}
