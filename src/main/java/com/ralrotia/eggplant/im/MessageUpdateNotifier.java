/*
 * Process-wide registry of weakly held listeners that are told when messages change, for example
 * when the chat screen's back button is pressed. Weak references mean a listener that is no longer
 * reachable is skipped without needing removal, but its empty entry stays in the list.
 */
package com.ralrotia.eggplant.im;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageUpdateNotifier {

    private List<WeakReference<MessageUpdateListener>> listeners = new ArrayList<>();

    private MessageUpdateNotifier() {
    }

    final public static MessageUpdateNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void notifyMessageUpdate() {
        // Cleared references are skipped; each live listener is called in the order it was added.
        for (WeakReference<MessageUpdateListener> listener : listeners) {
            if (null != listener && null != listener.get()) {
                listener.get().onMessageUpdate();
            }
        }
    }

    public void addListener(MessageUpdateListener listener) {
        if (null == listener) {
            return;
        }

        // Compared by identity, so the same object is never added twice while its reference is
        // still live.
        for (WeakReference<MessageUpdateListener> ref : listeners) {
            if (null != ref && null != ref.get() && ref.get() == listener) {
                return;
            }
        }

        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(MessageUpdateListener listener) {
        if (null == listener) {
            return;
        }

        WeakReference<MessageUpdateListener> ref = null;

        // Removes only the first match, and because adding skips duplicates there is at most one.
        for (WeakReference<MessageUpdateListener> currRef : listeners) {
            if (null != currRef && null != currRef.get() && currRef.get() == listener) {
                ref = currRef;
                break;
            }
        }

        if (null != ref) {
            listeners.remove(ref);
        }
    }

    public interface MessageUpdateListener {
        void onMessageUpdate();
    }

    private static class InstanceHolder {
        private final static MessageUpdateNotifier INSTANCE = new MessageUpdateNotifier();
    }
}
