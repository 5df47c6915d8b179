/*
 * Runs the account manager end to end against an in-process AccountService that has two registered
 * apps and one user, u1. Before each test a fresh service is started and the UUCWrapper singleton
 * is initialised for app-1; the tests then use its manager. Helpers request a login code, play the
 * phone's part through service.scan and confirm, and wait on Result callbacks with await. Every
 * test ends by stopping login polling and then the service.
 */
package com.selnolix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.selnolix.account.data.AccessToken;
import com.selnolix.account.data.Message;
import com.selnolix.account.data.UserInfo;
import com.selnolix.account.net.ErrorCode;
import com.selnolix.account.net.HttpsUtils;
import com.selnolix.account.net.NetRequests;
import com.selnolix.account.net.NetResult;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.account.stubs.AccountService;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.wrapper.UUCWrapper;
import com.selnolix.account.wrapperImp.CommonConstant;
import com.selnolix.account.wrapperImp.KKAccountManager;
import com.selnolix.account.wrapperImp.PollingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HeldCertificate;

public class AccountServiceTest extends SdkTestCase {
    private AccountService service;
    private KKAccountManager manager;

    @Before
    public void startService() throws Exception {
        service = new AccountService();
        service.start();
        service.addApp("app-1", "secret-1");
        service.addApp("app-2", "secret-2");
        service.addUser("u1", "alice", "Alice", "alice.png");
        // UUCWrapper is a process-wide singleton, so only the first init creates the
        // LocalAccountManager; later tests reuse it.
        UUCWrapper.getInstance(context).init("app-1", "secret-1", new Result<>());
        manager = UUCWrapper.getInstance(context).getKKAccountManager();
    }

    @After
    public void stopService() throws Exception {
        // Stops any login polling before the service shuts down; a null callback is passed.
        manager.unRegisterUserStateListener(KKAccountManager.LOGIN_TYPE, null);
        service.stop();
    }

    private static String code(String messageJson) {
        // Results and errors arrive as JSON Message bodies, and only their code field is compared.
        return new Gson().fromJson(messageJson, Message.class).getCode();
    }

    private String loginCode() throws Exception {
        Result<String> uri = new Result<>();
        manager.getQRCode(KKAccountManager.LOGIN_TYPE, "app-1", uri);
        // Returns the URI given to the callback; the service's scan and confirm are keyed on this
        // same URI.
        return uri.get();
    }

    /** Logs u1 in, the phone confirming before the TV polls. */
    private AccessToken login() throws Exception {
        String uri = loginCode();
        service.scan(uri);
        // The code is confirmed before the listener is registered, so polling finds it already
        // confirmed.
        service.confirm(uri, "u1");
        Result<String> states = new Result<>();
        manager.registerUserStateListener(KKAccountManager.LOGIN_TYPE, "app-1", "secret-1", states);
        await(() -> states.completed.contains("LOGIN"));
        // Returns the token saved on LOGIN, so tests can compare it with tokens issued later.
        return Persistence.getInstance(context).getAccessToken();
    }

    @Test
    public void qrLoginReportsScanThenLoginAndSavesTheToken() throws Exception {
        String uri = loginCode();
        assertTrue(uri.startsWith("https://accounts.service.example/qr/"));
        Result<String> states = new Result<>();
        manager.registerUserStateListener(KKAccountManager.LOGIN_TYPE, "app-1", "secret-1", states);
        service.scan(uri);
        // SCAN_QRCODE alone stores nothing; only LOGIN saves a token.
        await(() -> states.completed.contains("SCAN_QRCODE"));
        assertNull(Persistence.getInstance(context).getAccessToken());

        service.confirm(uri, "u1");
        await(() -> states.completed.contains("LOGIN"));
        assertNotNull(Persistence.getInstance(context).getAccessToken().getAccess_token());
    }

    @Test
    public void unRegisterStopsPolling() throws Exception {
        String uri = loginCode();
        Result<String> states = new Result<>();
        manager.registerUserStateListener(KKAccountManager.LOGIN_TYPE, "app-1", "secret-1", states);
        manager.unRegisterUserStateListener(KKAccountManager.LOGIN_TYPE, null);
        // Gives the cancelled poll time to end before the phone side acts.
        Thread.sleep(500);
        service.scan(uri);
        service.confirm(uri, "u1");
        // A fixed 4-second wait: await loops until the clock passes end, giving a poll that is
        // still running the chance to report LOGIN.
        long end = System.currentTimeMillis() + 4000;
        await(() -> System.currentTimeMillis() > end);
        assertFalse(states.completed.contains("LOGIN"));
        assertNull(Persistence.getInstance(context).getAccessToken());
    }

    @Test
    public void userInfoAndModifyCodeForTheLoggedInUser() throws Exception {
        login();
        Result<UserInfo> info = new Result<>();
        manager.getUserInfo(info);
        assertEquals("alice", info.get().getUserName());
        // getUserInfo also persists the profile, here with openId u1.
        assertEquals("u1", Persistence.getInstance(context).getUserInfo().getOpenId());

        Result<String> modify = new Result<>();
        manager.getQRCode(KKAccountManager.MODIFY_USER_INFO_TYPE, "app-1", modify);
        assertTrue(modify.get().startsWith("https://accounts.service.example/modify/"));
    }

    @Test
    public void accessTokenIsIssuedForTheOtherApp() throws Exception {
        AccessToken stored = login();
        Result<String> appToken = new Result<>();
        // The app-2 token comes from u1's stored login, so it differs from app-1's token but still
        // names u1, as the direct request below shows.
        manager.getAccessToken("app-2", "secret-2", appToken);
        String token = appToken.get();
        assertNotNull(token);
        assertNotEquals(stored.getAccess_token(), token);

        // Calls NetRequests directly with a hand-built Bearer header, so the manager's stored
        // token plays no part.
        NetResult asUser = NetRequests.getInstance(context).get(CommonConstant.USER_INFO_URL,
                Map.of("Authorization", "Bearer " + token));
        assertTrue(asUser.getResponse().contains("\"u1\""));
    }

    @Test
    public void signKeyIsUpperCaseMd5OfRandomNumAndConfidenceKey() throws Exception {
        Result<String> sign = new Result<>();
        manager.getSignKey("app-1", "secret-1", "42", sign);
        // The expected sign is the MD5 of the random string followed by app-1's confidence key;
        // with "42" and key k it hashes "42" + k.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(("42" + service.confidenceKey("app-1")).getBytes(StandardCharsets.UTF_8));
        // %032X on a positive BigInteger gives 32 upper-case hex digits and keeps leading zeros,
        // unlike MD5Util's lower-case output.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), sign.get());
    }

    @Test
    public void logoutClearsTheUserAndIsUserLoginFollows() throws Exception {
        login();
        manager.getUserInfo(new Result<>());
        // The callback is not awaited; instead this waits until the profile is saved, so
        // isUserLogin runs with both the token and the profile stored.
        await(() -> Persistence.getInstance(context).getUserInfo() != null);
        Result<Boolean> loggedIn = new Result<>();
        CommonUtil.INSTANCE.isUserLogin(context, loggedIn);
        assertEquals(Boolean.TRUE, loggedIn.get());

        Result<String> logout = new Result<>();
        manager.logout(logout);
        // Logout returns a Message body, and code "0" marks success.
        assertEquals("0", code(logout.get()));
        assertNull(Persistence.getInstance(context).getAccessToken());
        assertNull(Persistence.getInstance(context).getUserInfo());

        Result<Boolean> loggedOut = new Result<>();
        CommonUtil.INSTANCE.isUserLogin(context, loggedOut);
        assertEquals(Boolean.FALSE, loggedOut.get());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        AccessToken old = login();
        // Expires the token only on the service; locally it still looks valid, so getUserInfo must
        // meet the rejection, refresh and retry.
        service.expire(old.getAccess_token());

        Result<UserInfo> info = new Result<>();
        manager.getUserInfo(info);
        assertEquals("u1", info.get().getOpenId());
        assertNotEquals(old.getAccess_token(), Persistence.getInstance(context).getAccessToken().getAccess_token());
    }

    /** A client that trusts only the certificate in pem, as HttpsUtils pins it. */
    private static OkHttpClient pinnedTo(String pem) throws Exception {
        // Only this PEM is trusted and no key store is given, so the null password is never read.
        HttpsUtils.SSLParams params = HttpsUtils.getSslSocketFactory(new InputStream[]{
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))}, null, null);
        return new OkHttpClient.Builder().sslSocketFactory(params.sSLSocketFactory, params.trustManager).build();
    }

    @Test
    public void pinnedCertificateIsTheOnlyOneTrusted() throws Exception {
        Request expire = new Request.Builder().url("https://accounts.example/api/expire").build();
        try (Response response = pinnedTo(service.certificatePem()).newCall(expire).execute()) {
            assertEquals(200, response.code());
        }

        // A freshly generated certificate that the service never presents, so a client trusting
        // only it must fail the handshake.
        OkHttpClient otherClient = pinnedTo(new HeldCertificate.Builder().build().certificatePem());
        assertThrows(SSLHandshakeException.class, () -> otherClient.newCall(expire).execute());
    }

    @Test
    public void refusedLocallyWithNoRequestSent() throws Exception {
        Result<String> noAppId = new Result<>();
        // An empty appId is refused locally with code -3.
        manager.getQRCode(KKAccountManager.LOGIN_TYPE, "", noAppId);
        assertEquals("-3", code(noAppId.errors.get(0)));
        Result<UserInfo> noToken = new Result<>();
        manager.getUserInfo(noToken);
        // With no stored token, getUserInfo fails with 216.
        assertEquals("216", code(noToken.errors.get(0)));

        // NetRequests itself refuses a user-info call that has no Authorization header.
        NetResult noAuthorization = NetRequests.getInstance(context).get(CommonConstant.USER_INFO_URL, Collections.emptyMap());
        assertEquals(ErrorCode.LOSE_ACCESS_TOKEN, noAuthorization.getBusinessCode());

        // With no active network the callback still completes, with null, after reporting
        // DEVICE_OFF_LINE.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Result<String> offline = new Result<>();
        manager.getQRCode(KKAccountManager.LOGIN_TYPE, "app-1", offline);
        assertNull(offline.get());
        assertEquals(ErrorCode.DEVICE_OFF_LINE, code(offline.errors.get(0)));
        // None of the four refused calls reached the service.
        assertEquals(0, service.getRequestCount());
    }

    @Test
    public void serviceFailuresMapToBusinessCodes() throws Exception {
        Result<String> wrongSecret = new Result<>();
        manager.getSignKey("app-1", "wrong", "42", wrongSecret);
        assertNull(wrongSecret.get());
        // A wrong secret is rejected by the service and mapped to WRONG_APP_SECRET, and the
        // callback completes with null.
        assertEquals(ErrorCode.WRONG_APP_SECRET, code(wrongSecret.errors.get(0)));

        // A token never issued: its refresh gets a 401 too, which must not start another refresh.
        AccessToken unknown = new AccessToken();
        unknown.setAccess_token("never-issued");
        Persistence.getInstance(context).saveAccessToken(unknown);
        Result<UserInfo> unauthorized = new Result<>();
        manager.getUserInfo(unauthorized);
        assertNull(unauthorized.get());
        // The chain stops at SYSTEM_ERROR instead of trying to refresh again.
        assertEquals(ErrorCode.SYSTEM_ERROR, code(unauthorized.errors.get(0)));

        PollingManager polling = new PollingManager(context);
        // With the interval and the total time both set to 1, the poll gives up quickly and
        // reports CONNECT_TIME_OUT.
        polling.setPollInterval(1);
        polling.setPollTime(1);
        Result<String> timedOut = new Result<>();
        polling.startPoll("app-1", "secret-1", timedOut);
        await(() -> !timedOut.errors.isEmpty());
        assertEquals(ErrorCode.CONNECT_TIME_OUT, code(timedOut.errors.get(0)));

        // Started again while it runs, only the new poll goes on, and it times out on its own.
        polling.setPollTime(2);
        Result<String> replaced = new Result<>();
        Result<String> restarted = new Result<>();
        polling.startPoll("app-1", "secret-1", replaced);
        polling.startPoll("app-1", "secret-1", restarted);
        // Waits for whichever poll reports an error first; the replaced poll must stay silent, so
        // the error has to come from the restarted one.
        await(() -> !replaced.errors.isEmpty() || !restarted.errors.isEmpty());
        assertTrue(replaced.errors.isEmpty());
        assertEquals(ErrorCode.CONNECT_TIME_OUT, code(restarted.errors.get(0)));
    }
}
