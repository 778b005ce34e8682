/*
 * Gives static access to one shared RpcDispatcher, created on first use with the AccountManager
 * singleton. Every submit and listener registration goes to that instance.
 */
package com.ralrotia.rpc;

import com.ralrotia.account.AccountManager;

public class RpcManager {
	
	private static RpcDispatcher dispatcher = null;
	
	private static RpcDispatcher getDispatcher() {
		// The class lock keeps two threads from each creating a dispatcher on first use.
		synchronized (RpcManager.class) {
			if(dispatcher == null) {
				dispatcher = new RpcDispatcher(AccountManager.getInstance());
			}
		}
		return dispatcher;
	}

	public static void submitTask(RpcRequest task) {
		getDispatcher().submit(task);
	}

    public static void submitTaskWithListener(RpcRequest task, TaskObserver taskListener) {
        // The listener is attached only when both are non-null; the task is submitted either way.
        if(taskListener != null && task != null) {
            task.setListener(taskListener);
        }
        getDispatcher().submit(task);
    }
	
	public static void addListener(TaskListener l){
		getDispatcher().addListener(l);
	}
	

}
