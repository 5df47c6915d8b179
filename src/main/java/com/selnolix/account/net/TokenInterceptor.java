package com.selnolix.account.net;

import android.content.Context;

import com.google.gson.Gson;
import com.selnolix.account.data.AccessToken;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.wrapperImp.CommonConstant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * On a 401 this fetches a new token and retries the original request once with it. If the refresh
 * fails, the original 401 response is returned unchanged. A 401 to the refresh itself is returned
 * as it is, not refreshed again.
 */
public class TokenInterceptor implements Interceptor {

    private static final String REFRESH_URL = "https://account.service.example/oauth2/access_token";

    private final int TOKEN_INVALID = 401;

    private Context mContext;
    /**
     * These stay null when the one-argument constructor is used, as OkHttpUtil does, and
     * refreshAccessToken then sends them as they are.
     */
    private String mAppID, mAppKey;

    public TokenInterceptor(Context context) {
        mContext = context;
    }

    public TokenInterceptor(Context context, String app_id, String app_key) {
        mContext = context;
        mAppID = app_id;
        mAppKey = app_key;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response = chain.proceed(request);
        if ((response.code() == TOKEN_INVALID) && !request.url().toString().equals(REFRESH_URL)) {//token过期
            //同步请求方式，获取最新的Token
            AccessToken accessToken = refreshAccessToken(mAppID, mAppKey);
            // header() replaces any Authorization on the original request. For example, token_type
            // "Bearer" and access token "abc" give "Bearer abc".
            if (accessToken != null) {
                //使用新的Token，创建新的请求
                Request newRequest = request.newBuilder()
                        .header("Authorization", String.format("%s %s", accessToken.getToken_type(),
                                accessToken.getAccess_token()))
                        .build();
                // The 401 body is closed before the retry so its connection is released. The retry
                // goes to the next link in the chain, not back through this interceptor, so there
                // is at most one retry.
                response.body().close();
                //重新请求
                return chain.proceed(newRequest);
            }
        }

        return response;
    }

    /**
     * Returns null when no token is stored, when the refresh status is not 2xx, or when anything
     * throws. The caller then keeps the 401.
     */
    private AccessToken refreshAccessToken(String app_id, String app_key) {
        try {
            Persistence persistence = Persistence.getInstance(mContext);
            final AccessToken access_token = persistence.getAccessToken();
            if (access_token == null)
                return null;

            Map<String, String> request = new HashMap<>();

            String refresh_token = access_token.getRefresh_token();
            request.put("app_id", app_id);
            request.put("app_secret", app_key);
            request.put("grant_type", CommonConstant.REFRESH_TOKEN_GRANT_TYPE);
            request.put("refresh_token", refresh_token);
            request.put("sn", CommonUtil.INSTANCE.getDeviceId(mContext));

            // The refresh is sent through NetRequests. It is refused when offline and passes
            // through that client's own TokenInterceptor, which leaves a 401 to it as it is.
            NetResult responseBody = NetRequests.getInstance(mContext)
                    .post(REFRESH_URL, (new Gson()).toJson(request));

            if (responseBody == null)
                return null;

            String responseData = responseBody.getResponse();

            if (!NetRequests.getInstance(mContext).isSuccess(responseBody))
                return null;

            AccessToken response = (new Gson()).fromJson(responseData, AccessToken.class);
            // The new token is stored before the retry is made with it.
            persistence.saveAccessToken(response);

            return response;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
