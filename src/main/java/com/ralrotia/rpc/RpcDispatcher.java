/*
 * Starts RPC requests and passes their outcomes on to listeners. submit wraps each request in an
 * RpcTask that reports back through this object as its callback. The shared set of active tasks
 * lets a task ask isActive whether it is still tracked, until onTaskFinished removes it. Errors
 * reach the global listeners first and then the request's own listener.
 */
package com.ralrotia.rpc;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.log.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Runs RPC requests: one OkHttp client (its dispatcher queues the calls), the tasks in flight, and
 * the listeners that hear every answer and every error.
 */
public class RpcDispatcher implements RpcTaskCallback {

    private final AccountManager appContext;
    private final OkHttpClient httpClient;
    /**
     * A concurrent key set, so tasks can be added in submit and removed in onTaskFinished from
     * different threads without a lock.
     */
    private final Set<RpcTask> activeTasks = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so addListener during a dispatch loop does not throw; a running loop keeps
     * iterating the old snapshot.
     */
    private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public RpcDispatcher(AccountManager appContext) {
        this.appContext = appContext;
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public void submit(RpcRequest request) {
        RpcTask task = new RpcTask(request, this.appContext, this.httpClient);
        task.setCallback(this);
        // The task is added before execute so that isActive already holds if the task calls back
        // during or right after execute.
        this.activeTasks.add(task);
        // A null result means the request was handed off, and its answer comes later through
        // onResponse or onError.
        RpcError error = task.execute();
        if (error != null) {
            // The request never left: its observer hears the error as if the server had refused.
            this.onError(request, error);
            // A null request or one without a listener only reaches the global listeners and the
            // log.
            if (request != null && request.getListener() != null) {
                request.getListener().onError(request, error);
            }
            // The task is finished only after both the global listeners and the request's listener
            // have heard the error.
            task.finish();
        }
    }

    public void addListener(TaskListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void onResponse(RpcRequest request, RpcResponse response) {
        for (TaskListener listener : this.listeners) {
            listener.onResponse(request, response);
        }
    }

    @Override
    public void onError(RpcRequest request, RpcError error) {
        // A null request logs an empty server name instead of failing.
        Logger.error("RpcDispatcher", (request != null ? request.getServerName() : "") + " " + error);
        for (TaskListener listener : this.listeners) {
            listener.onError(request, error);
        }
    }

    @Override
    public void onTaskFinished(RpcTask task) {
        this.activeTasks.remove(task);
    }

    @Override
    public boolean isActive(RpcTask task) {
        return this.activeTasks.contains(task);
    }
}
