/*
 * Stand-in for the network time server: a plain HTTP MockWebServer that answers any request with
 * a Date header from its own clock. start() points this JVM's http.proxyHost and http.proxyPort
 * at it.
 */
package com.selnolix.account.stubs;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class TimeServer extends Dispatcher {
    private final MockWebServer mServer = new MockWebServer();
    private volatile ZonedDateTime mLastServed;

    public void start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start();
        System.setProperty("http.proxyHost", mServer.getHostName());
        System.setProperty("http.proxyPort", Integer.toString(mServer.getPort()));
    }

    /** Stops answering; the proxy settings are left pointing at the closed port. */
    public void stop() throws IOException {
        mServer.shutdown();
    }

    /** The time of the last Date header sent, or null. */
    public ZonedDateTime lastServed() {
        return mLastServed;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        mLastServed = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
        return new MockResponse().setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(mLastServed));
    }
}
