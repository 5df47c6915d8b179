/*
 * Checks AsyncExecutor's two paths. A Worker that finishes computes in doInBackground off the main
 * thread, and its result reaches onPostExecute on the main looper's thread. A worker cancelled
 * while it runs gets abort and then onCanceled, in that order, with onCanceled on the main thread.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Looper;

import com.selnolix.account.utils.AsyncExecutor;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class AsyncExecutorTest extends SdkTestCase {

    @Test
    public void resultIsPostedToTheMainThread() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<String>() {
            @Override
            protected String doInBackground() {
                seen.add(Thread.currentThread());
                return "done";
            }

            @Override
            protected void onPostExecute(String result) {
                seen.add(result);
                seen.add(Thread.currentThread());
            }
        });
        // seen holds the worker thread, the result and the posting thread, so three entries mean
        // both callbacks have run.
        await(() -> seen.size() == 3);
        assertNotEquals(Looper.getMainLooper().getThread(), seen.get(0));
        assertEquals("done", seen.get(1));
        assertEquals(Looper.getMainLooper().getThread(), seen.get(2));
    }

    @Test
    public void cancelledWorkerIsAbortedThenToldOnTheMainThread() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        FutureTask<String> task = AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<String>() {
            @Override
            protected String doInBackground() {
                started.countDown();
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the sleep, so the worker returns at once instead of
                    // after a minute.
                    return null;
                }
                return "late";
            }

            @Override
            protected void onPostExecute(String result) {
            }

            @Override
            protected void abort() {
                calls.add("abort");
            }

            @Override
            protected void onCanceled() {
                calls.add("canceled " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Waits until doInBackground is running, so the cancel hits a task that has already
        // started.
        started.await();
        task.cancel(true);
        await(() -> calls.size() == 2);
        // abort runs first, then onCanceled, which records true because it ran on the main looper.
        assertEquals(List.of("abort", "canceled true"), calls);
    }
}
