/*
 * Picks the load strategy for a page's adapter.
 */
package com.tencent.okweb.framework.loadstrategy;

import com.tencent.okweb.framework.core.adapter.BaseWebAdapter;

public interface StrategyCreator {
    IStrategy getStrategy(BaseWebAdapter adapter);
}
