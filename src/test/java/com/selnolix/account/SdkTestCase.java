/*
 * Gives Robolectric tests a fresh SDK state and a way to wait on asynchronous callbacks. Before
 * each test, resetSingletons takes the Robolectric Application and clears by reflection the static
 * instance fields of four SDK classes and the cached device id on CommonUtil.INSTANCE, so each
 * getInstance call in a test builds anew against this Application. A test passes a Result to an
 * SDK call and blocks in get, which drives the main looper through await until a completion
 * arrives.
 */
package com.selnolix.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.selnolix.account.callback.CallBack;
import com.selnolix.account.net.NetRequests;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.account.utils.AsyncExecutor;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.wrapper.AbsWrapper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Resets the SDK's singletons, which keep the first Context they see, before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected Application context;

    @Before
    public void resetSingletons() {
        context = RuntimeEnvironment.getApplication();
        // The field names are given as strings, so renaming one of these fields in the SDK breaks
        // this reset at run time, not at compile time.
        ReflectionHelpers.setStaticField(NetRequests.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Persistence.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AbsWrapper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AsyncExecutor.class, "mInstance", null);
        // CommonUtil.INSTANCE itself is kept; only its cached device id is cleared, so one test's
        // value does not leak into the next.
        ReflectionHelpers.setField(CommonUtil.INSTANCE, "mDeviceId", null);
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each pass idles the main looper, running its due tasks
        // so callbacks posted there can fire, then sleeps 10 ms to let background threads advance;
        // a condition already true returns at once without idling.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records every callback it gets. */
    protected static class Result<T> implements CallBack<T> {
        /**
         * Copy-on-write lists let callbacks add from other threads while the test thread reads.
         */
        public final List<T> completed = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onComplete(T data) {
            completed.add(data);
        }

        @Override
        public void onError(String msg) {
            errors.add(msg);
        }

        /** Waits for the first onComplete and returns its value. */
        public T get() throws InterruptedException {
            await(() -> !completed.isEmpty());
            // Later completions stay in the list. Errors are not checked here, so a call that only
            // reports onError makes get time out after 20 s.
            return completed.get(0);
        }
    }
}
