/*
 * Runs the subclass's load() on the background thread and keeps either its result or the exception
 * it threw. Back on the main thread it calls onResult or onError, then onFinally. Exceptions
 * thrown by those hooks are printed and do not skip onFinally.
 */
package com.ralrotia.share.task;

import android.os.AsyncTask;

public abstract class AsyncLoadTask<T> extends AsyncTask<Void, Integer, T>{
	private Exception exception;
	private T RESULT;
	
	@Override
	protected T doInBackground(Void... params) {
		return runLoad(params);
	}
	
	protected T runLoad(Void... params) {
		try {
			RESULT = load();
			// Clearing the exception makes a null result from load() still count as success in
			// onPostExecute.
			exception = null;
        } catch (Exception e) {
        	RESULT = null;
        	exception = e;
		}
		return getResult();
	}
	
	protected abstract T load() throws Exception;
	
	public T getResult() {
		return this.RESULT;
	}
	
	@Override
	protected void onPostExecute(T result) {
		try{
			if(exception == null) {
			 	onResult(result);
			} else
			 	onError(exception);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		 	onFinally();
		}
	}

	public void onError(Exception e) {
		 
	 }

	 public void onResult(T result) {
	}

	 public void onFinally() {
	}
}
