/*
 * Runs work on a cached thread pool and delivers results on the main thread through a Handler. A
 * Worker computes in doInBackground on a pool thread, and its result is posted to onPostExecute
 * before the returned FutureTask completes. On cancellation or interruption, abort is called on
 * the completing thread and onCanceled is posted. One shared instance serves the process; after
 * shutdownNow, further execute calls are rejected by the pool.
 */
package com.selnolix.account.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class AsyncExecutor {

	private final String TAG = AsyncExecutor.class.getSimpleName();
	private final ExecutorService mThreadPool;
	private final Handler mHandler;

	private static AsyncExecutor mInstance;
	private AsyncExecutor(){
		this(null);
	}
	private AsyncExecutor(ExecutorService executor){
		if(executor == null){
			mThreadPool = Executors.newCachedThreadPool();
		}else{
			mThreadPool = executor;
		}
		// Bound to the main looper so callbacks run on the UI thread whichever thread called
		// execute.
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static AsyncExecutor getInstance(){
		if (mInstance == null) {
			synchronized (AsyncExecutor.class) {
				if (mInstance == null) {
					mInstance = new AsyncExecutor();
				}
			}
		}
		return mInstance;
	}

	public synchronized  void shutdownNow(){
		if(mThreadPool != null && !mThreadPool.isShutdown()){
			mThreadPool.shutdownNow();
		}
	}

	public <T> FutureTask<T> execute(final Worker<T> worker) {
		Callable<T> call = new Callable<T>() {
			public T call() throws Exception {
				// onPostExecute is posted from the pool thread as soon as doInBackground returns,
				// independent of the future's later state.
				return postResult(worker, worker.doInBackground());
			}
		};
		FutureTask<T> future = new FutureTask<T>(call){
			@Override
			protected void done() {
				// done runs only after the task has finished, so get() never blocks here and only
				// surfaces how the task ended.
				try
				{
					get();
				}
				catch (InterruptedException | CancellationException e){
					LogUtil.e(TAG, e.getMessage());
					worker.abort();
					postCancel(worker);
					e.printStackTrace();
				}
				catch (ExecutionException e){
					LogUtil.e(TAG,e.getMessage());
					e.printStackTrace();
					// An exception from doInBackground is rethrown, wrapped, from done on the
					// thread that completed the task.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
			}
		};
		mThreadPool.execute(future);
		return future;
	}

	private <T> T postResult(final Worker<T> worker, final T result) {
		mHandler.post(new Runnable() {
			public void run() {
				worker.onPostExecute(result);
			}
		});
		return result;
	}

	private <T> void postCancel(final Worker<T> worker) {
		mHandler.post(new Runnable() {
			public void run() {
				worker.onCanceled();
			}
		});
	}

	/**
	 * The Callable and Runnable overloads bypass the Worker callbacks; results are read from the
	 * returned future, if any.
	 */
	public <T> FutureTask<T> execute(Callable<T> callable){
		FutureTask<T> futureTask = new FutureTask<T>(callable);
		mThreadPool.execute(futureTask);
		return futureTask;
	}

	public void execute(Runnable runnable){
		mThreadPool.execute(runnable);
	}

	public static abstract class Worker<T> {

		protected abstract T doInBackground();
		protected abstract void onPostExecute(T result);

		protected void onCanceled() {}
		protected void abort() {}
	}
}
