// Stand-in for LiveEventBus (com.jeremyliao:live-event-bus), which no registry serves for the support
// library: a small working event bus on android.arch LiveData, one LiveData per key.
package com.jeremyliao.liveeventbus;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Handler;
import android.os.Looper;

import com.jeremyliao.liveeventbus.core.Observable;

import java.util.HashMap;
import java.util.Map;

public final class LiveEventBus {

    private static final Map<String, LiveEvent<Object>> EVENTS = new HashMap<>();

    private LiveEventBus() {
    }

    public static Observable<Object> get(String key) {
        return get(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Observable<T> get(String key, Class<T> type) {
        LiveEvent<Object> event = EVENTS.get(key);
        if (event == null) {
            event = new LiveEvent<>();
            EVENTS.put(key, event);
        }
        return (Observable<T>) (Observable<?>) event;
    }

    private static final class LiveEvent<T> extends MutableLiveData<T> implements Observable<T> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /** Counts the values set, so that a non-sticky observer can skip those set before it came. */
        private int version;

        @Override
        public void setValue(T value) {
            version++;
            super.setValue(value);
        }

        @Override
        public void post(T value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValue(value);
            } else {
                mainHandler.post(() -> setValue(value));
            }
        }

        @Override
        public void observe(LifecycleOwner owner, Observer<T> observer) {
            final int since = version;
            super.observe(owner, value -> {
                if (version > since) {
                    observer.onChanged(value);
                }
            });
        }

        @Override
        public void observeSticky(LifecycleOwner owner, Observer<T> observer) {
            super.observe(owner, observer);
        }
    }
}
