// Stand-in for LiveEventBus (com.jeremyliao:live-event-bus), which no registry serves for the support
// library: the handle of one event, as its callers use it.
package com.jeremyliao.liveeventbus.core;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;

public interface Observable<T> {

    /** Delivers the value on the main thread to the observers whose owners are started. */
    void post(T value);

    /** Sees only the values posted from now on, while the owner is started; removed when it is destroyed. */
    void observe(LifecycleOwner owner, Observer<T> observer);

    /** Like observe, but also gets the last value posted before. */
    void observeSticky(LifecycleOwner owner, Observer<T> observer);
}
