/*
 * Stand-in for the account service, which can't be had here. It is a MockWebServer that answers
 * from its own state (apps, users, tokens and QR sessions) and serves HTTPS for the hosts that
 * the SDK names behind an HTTP CONNECT tunnel: start() points this JVM's https.proxyHost and
 * https.proxyPort at it and makes javax.net.ssl.trustStore trust its certificate. The phone's
 * part (scanning a code and confirming it as a user) and a token's expiry are calls on it.
 */
package com.selnolix.account.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AccountService extends Dispatcher {
    public static final String[] HOSTS = {
            "accounts.service.example", "account.service.example", "account.vendor.example", "accounts.example"};
    private static final long TOKEN_LIFETIME_SECONDS = 7200;

    private static class Token {
        String openId;
        String refreshToken;
        long expiresAt;
    }

    private static class Session {
        String sn;
        String appId;
        boolean scanned;
        String confirmedOpenId;
    }

    private final Gson mGson = new Gson();
    private final MockWebServer mServer = new MockWebServer();
    private final HeldCertificate mCertificate;
    private final Map<String, String> mAppSecrets = new HashMap<>();
    private final Map<String, String> mConfidenceKeys = new HashMap<>();
    private final Map<String, Map<String, String>> mUsers = new HashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();

    public AccountService() {
        HeldCertificate.Builder builder = new HeldCertificate.Builder();
        for (String host : HOSTS) {
            builder.addSubjectAlternativeName(host);
        }
        mCertificate = builder.build();
    }

    public void start() throws Exception {
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(mCertificate).build();
        mServer.useHttps(serverCertificates.sslSocketFactory(), true);
        mServer.setDispatcher(this);
        mServer.start();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("account-service", mCertificate.certificate());
        File file = File.createTempFile("account-service", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", mServer.getHostName());
        System.setProperty("https.proxyPort", Integer.toString(mServer.getPort()));
    }

    public void stop() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        mServer.shutdown();
    }

    public String certificatePem() {
        return mCertificate.certificatePem();
    }

    /** Requests received, CONNECTs included. */
    public int getRequestCount() {
        return mServer.getRequestCount();
    }

    public synchronized void addApp(String appId, String appSecret) {
        mAppSecrets.put(appId, appSecret);
        mConfidenceKeys.put(appId, UUID.randomUUID().toString());
    }

    public synchronized String confidenceKey(String appId) {
        return mConfidenceKeys.get(appId);
    }

    public synchronized void addUser(String openId, String userName, String nickname, String avatar) {
        Map<String, String> user = new HashMap<>();
        user.put("openId", openId);
        user.put("userName", userName);
        user.put("nickname", nickname);
        user.put("avatar", avatar);
        mUsers.put(openId, user);
    }

    /** The phone scans the code shown at uri. */
    public synchronized void scan(String uri) {
        mSessions.get(uri).scanned = true;
    }

    /** The phone's user confirms the scanned code. */
    public synchronized void confirm(String uri, String openId) {
        mSessions.get(uri).confirmedOpenId = openId;
    }

    public synchronized void expire(String accessToken) {
        mTokens.get(accessToken).expiresAt = 0;
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        Token token = validToken(request.getHeader("Authorization"));
        switch (request.getMethod() + " " + url.encodedPath()) {
            case "GET /api/qrcode/login":
                if (!mAppSecrets.containsKey(url.queryParameter("app_id"))) {
                    return error("207", "illegal app_id");
                }
                Session session = new Session();
                session.sn = url.queryParameter("sn");
                session.appId = url.queryParameter("app_id");
                String uri = "https://" + HOSTS[0] + "/qr/" + UUID.randomUUID();
                mSessions.put(uri, session);
                return ok(Map.of("uri", uri));
            case "GET /api/qrcode/modify_info":
                if (token == null) {
                    return unauthorized();
                }
                if (!mAppSecrets.containsKey(url.queryParameter("app_id"))) {
                    return error("207", "illegal app_id");
                }
                return ok(Map.of("uri", "https://" + HOSTS[0] + "/modify/" + UUID.randomUUID()));
            case "GET /api/info":
                return token == null ? unauthorized() : ok(mUsers.get(token.openId));
            case "GET /api/expire":
                return token == null ? ok(Map.of("code", "401", "message", "token expired")) : ok(Map.of("code", "0"));
            case "POST /oauth2/access_token":
                return accessToken(bodyParams(request));
            case "POST /api/confidence_key":
                Map<String, String> params = bodyParams(request);
                if (!appMatches(params.get("app_id"), params.get("app_secret"))) {
                    return error("207", "illegal app_secret");
                }
                return ok(Map.of("key", mConfidenceKeys.get(params.get("app_id"))));
            case "POST /api/logout":
                if (token == null) {
                    return unauthorized();
                }
                mTokens.values().remove(token);
                return ok(Map.of("code", "0"));
            default:
                if (request.getMethod().equals("GET") && path.size() == 5 && path.get(1).equals("polling")) {
                    return poll(path.get(2), path.get(3), path.get(4));
                }
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse poll(String sn, String appId, String appSecret) {
        if (!appMatches(appId, appSecret)) {
            return error("207", "illegal app_secret");
        }
        Iterator<Session> sessions = mSessions.values().iterator();
        while (sessions.hasNext()) {
            Session session = sessions.next();
            if (!session.sn.equals(sn) || !session.appId.equals(appId)) {
                continue;
            }
            if (session.confirmedOpenId != null) {
                sessions.remove();
                return ok(Map.of("type", "LOGIN", "data", issue(session.confirmedOpenId)));
            }
            if (session.scanned) {
                return ok(Map.of("type", "SCAN_QRCODE"));
            }
        }
        return ok(Map.of("type", "WAITING"));
    }

    private MockResponse accessToken(Map<String, String> params) {
        switch (String.valueOf(params.get("grant_type"))) {
            case "apply_token":
                if (!appMatches(params.get("app_id"), params.get("app_secret"))) {
                    return error("207", "illegal app_secret");
                }
                Token userToken = mTokens.get(params.get("access_token"));
                if (userToken == null || userToken.expiresAt <= System.currentTimeMillis()) {
                    return unauthorized();
                }
                return ok(issue(userToken.openId));
            case "refresh_token":
                for (Iterator<Token> tokens = mTokens.values().iterator(); tokens.hasNext(); ) {
                    Token old = tokens.next();
                    if (old.refreshToken.equals(params.get("refresh_token"))) {
                        tokens.remove();
                        return ok(issue(old.openId));
                    }
                }
                // A spent or unknown refresh token is refused as unauthorized.
                return unauthorized();
            default:
                return error("-3", "illegal grant_type");
        }
    }

    private Map<String, String> bodyParams(RecordedRequest request) {
        return mGson.fromJson(request.getBody().readUtf8(), new TypeToken<Map<String, String>>() {}.getType());
    }

    private Map<String, String> issue(String openId) {
        Token token = new Token();
        token.openId = openId;
        token.refreshToken = UUID.randomUUID().toString();
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        String accessToken = UUID.randomUUID().toString();
        mTokens.put(accessToken, token);
        return Map.of("access_token", accessToken, "refresh_token", token.refreshToken,
                "token_type", "Bearer", "expires_in", Long.toString(TOKEN_LIFETIME_SECONDS));
    }

    /** @return the unexpired token named by an "Authorization: Bearer ..." header, or null */
    private Token validToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = mTokens.get(authorization.substring("Bearer ".length()));
        return token != null && token.expiresAt > System.currentTimeMillis() ? token : null;
    }

    private boolean appMatches(String appId, String appSecret) {
        return appId != null && appSecret != null && appSecret.equals(mAppSecrets.get(appId));
    }

    private MockResponse ok(Object body) {
        return new MockResponse().setBody(mGson.toJson(body));
    }

    private MockResponse error(String code, String message) {
        return new MockResponse().setResponseCode(400).setBody(mGson.toJson(Map.of("code", code, "message", message)));
    }

    private MockResponse unauthorized() {
        return new MockResponse().setResponseCode(401).setBody(mGson.toJson(Map.of("code", "401", "message", "invalid token")));
    }
}
