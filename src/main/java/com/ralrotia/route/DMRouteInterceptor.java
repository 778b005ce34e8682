package com.ralrotia.route;

import android.support.annotation.NonNull;

/**
 * jump() has already returned true when this runs; if the interceptor never calls jump() again,
 * the navigation is dropped.
 */
public interface DMRouteInterceptor {
    /**
     * called before the first jump; calling {@code navigator.jump()} again continues the jump
     * @param navigator the pending navigation
     */
    void onIntercept(@NonNull DMRouter.DMRouteNavigator navigator);
}
