// Host-only, no app logic: Robolectric's part between two tests, as a plugin of its own
// (META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin). Before each test's
// application is set up, it ends what an earlier test of this sandbox left running, as the end of the
// app's process would: it cancels the app's timers (a room's heartbeat, a free seat's countdown),
// waits for their last run, then waits until the RPC calls (OkHttp's dispatcher of RpcManager's
// RpcDispatcher, retries included) and the background work (ThreadUtils' pool) have ended. What they
// handed to the main looper is then already there, and Robolectric empties it right after this, so
// none of it runs in the next test.
package launcher;

import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcDispatcher;
import com.ralrotia.rpc.RpcManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public final class InFlightWork implements TestEnvironmentLifecyclePlugin {
    /** Longer than one call and its retry at RpcDispatcher's 15 s timeouts. */
    private static final long MOST_MILLIS = 60000;

    @Override
    public void onSetupApplicationState() {
        try {
            long end = System.currentTimeMillis() + MOST_MILLIS;
            endTimers(end);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field(ThreadUtils.class, null, "executor");
            Object rpc = field(RpcManager.class, null, "dispatcher");
            Dispatcher calls = rpc == null ? null
                    : ((OkHttpClient) field(RpcDispatcher.class, rpc, "httpClient")).dispatcher();
            // idle at two looks in a row, so that work the one hands to the other is seen in either
            for (int idle = 0; idle < 2 && System.currentTimeMillis() < end; Thread.sleep(2)) {
                idle = busy(calls, pool) ? 0 : idle + 1;
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cancels each java.util.Timer that holds a task of this sandbox, as Timer.cancel() does. */
    private static void endTimers(long end) throws ReflectiveOperationException, InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) {
                continue;
            }
            Object queue = field(thread.getClass(), thread, "queue");
            synchronized (queue) {
                boolean ours = false;
                for (Object task : (Object[]) field(queue.getClass(), queue, "queue")) {
                    ours |= task != null && task.getClass().getClassLoader() == InFlightWork.class.getClassLoader();
                }
                if (!ours) {
                    continue;
                }
                Field more = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                more.setAccessible(true);
                more.setBoolean(thread, false);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                queue.notify();
            }
            thread.join(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    private static boolean busy(Dispatcher calls, ThreadPoolExecutor pool) {
        return (calls != null && calls.runningCallsCount() + calls.queuedCallsCount() > 0)
                || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
