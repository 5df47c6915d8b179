/*
 * Tests three CommonUtil helpers: the device id taken from Build.SERIAL, network time from a local
 * TimeServer, and the token expiry check. After each test the hook clears the http proxy system
 * properties so they do not carry into the next one.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.selnolix.account.stubs.TimeServer;
import com.selnolix.account.utils.CommonUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

public class CommonUtilTest extends SdkTestCase {

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void deviceIdIsTheSerialBeforeTheFirstUnderscore() {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC123_XY");
        // "ABC123_XY" is cut at its first underscore, leaving "ABC123".
        assertEquals("ABC123", CommonUtil.INSTANCE.getDeviceId(context));
    }

    @Test
    public void netTimeComesFromTheServerOrFailsWithMinusFive() throws Exception {
        TimeServer stopped = new TimeServer();
        stopped.start();
        // Starting a server and then stopping it leaves nothing answering, so getNetTime reports
        // "-5" and completes with null.
        stopped.stop();
        Result<Date> unreachable = new Result<>();
        CommonUtil.INSTANCE.getNetTime(unreachable);
        assertNull(unreachable.get());
        assertEquals(List.of("-5"), unreachable.errors);

        TimeServer server = new TimeServer();
        server.start();
        Result<Date> time = new Result<>();
        CommonUtil.INSTANCE.getNetTime(time);
        Date served = time.get();
        // Compares instants: the Date returned equals the time the server last served.
        assertEquals(server.lastServed().toInstant(), served.toInstant());
        server.stop();
    }

    @Test
    public void tokenTimeIsValidOnlyBeforeExpiresIn() throws Exception {
        long now = System.currentTimeMillis();
        Result<Boolean> inside = new Result<>();
        // The token started 10 s ago with expires_in "7200" seconds; 10,000 ms is less than
        // 7,200,000 ms, so the token is still valid.
        CommonUtil.INSTANCE.isTimeNotOverdue(context, inside, now - 10_000, "7200");
        assertEquals(Boolean.TRUE, inside.get());

        Result<Boolean> reached = new Result<>();
        // Exactly 7200 s ago means the lifetime is used up: reaching expires_in already counts as
        // overdue.
        CommonUtil.INSTANCE.isTimeNotOverdue(context, reached, now - 7200_000, "7200");
        assertEquals(Boolean.FALSE, reached.get());
    }
}
