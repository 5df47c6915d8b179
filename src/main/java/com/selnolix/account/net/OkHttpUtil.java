/*
 * Builds one OkHttpClient per instance and turns blocking GET, POST, PUT and DELETE calls into
 * NetResult objects that hold the status code as a string and the body text. The constructor tries
 * to build an SSL factory from the server.cer asset and adds TokenInterceptor, so every request
 * made through this client passes through it, including the asynchronous enqueue variants. Each
 * verb builds a request with a JSON Content-Type plus any caller headers, runs it with execute and
 * hands the response to parseResponse.
 */
package com.selnolix.account.net;

import android.content.Context;

import com.selnolix.account.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {
    public final String TAG = "okHttp";
    private OkHttpClient mOkHttpClient;

    public OkHttpUtil(Context context) {
        HttpsUtils.SSLParams sslParams = null;
        try {
            // If the asset is missing or cannot be read, sslParams stays null and the client below
            // keeps OkHttp's default SSL settings.
            sslParams = HttpsUtils.getSslSocketFactory(new InputStream[]{context.getAssets().open("server.cer")},
                    null, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "load server certificate failed: " + e);
        }
        //okHttpClient全局配置
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                //设置连接超时时间
                .connectTimeout(10, TimeUnit.SECONDS)
                //设置写的超时时间
                .writeTimeout(10, TimeUnit.SECONDS)
                //设置读取的超时时间
                .readTimeout(15, TimeUnit.SECONDS)
                //添加token拦截器
                .addInterceptor(new TokenInterceptor(context));
        if (sslParams != null) {
            //设置https证书
            clientBuilder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
        }
        // The client is built once here and reused by every call, so the timeouts and the
        // interceptor apply to all of them.
        mOkHttpClient = clientBuilder.build();
    }

    //获取OkHttpClient
    public OkHttpClient getOkHttpClient() {
        // Callers who use the client directly still get the timeouts and the interceptor, but not
        // the NetResult wrapping.
        return mOkHttpClient;
    }

    //封装方法，可以直接调用该方法同步请求相应网络
    public Response execute(Request request) throws Exception {
        // Blocks until the response arrives or a timeout expires; on Android this must not run on
        // the main thread.
        return mOkHttpClient.newCall(request).execute();
    }

    //封装好异步的请求方法
    public void enqueue(Request request, Callback responseCallback) {
        // The callback runs on an OkHttp dispatcher thread, not on the caller's thread.
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(responseCallback);
    }

    //封装一个request方法不需要回调相应结果
    public void enqueue(Request request) {
        // Neither the response nor a failure reaches the caller; the response is closed unread.
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * This is an instance field initializer, so it is set before any constructor body or verb
     * runs, despite its place in the file.
     */
    public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public NetResult get(String url) throws Exception {
        return get(url, null);
    }

    public NetResult get(String url, Map<String, String> header) throws Exception {

        // addHeader appends, so a Content-Type key in the caller's map adds a second value rather
        // than replacing this one.
        final Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json");

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
                // Only the key is logged, so header values such as a token stay out of the log.
                LogUtil.d("header: " + entry.getKey());
            }
        }

        Request request = builder.url(url).build();

        LogUtil.i(TAG, "get data from " + url);
        Response response = execute(request);
        return parseResponse(response);
    }

    /**
     * string() reads the whole body into memory and closes it. Both branches give the same result;
     * for example, a 404 gives httpCode "404" with the error body as its response.
     */
    private NetResult parseResponse(Response response) throws Exception {
        String responseBody = response.body().string();
        LogUtil.i(TAG, "receive NetResult: " + responseBody);
        if (response.isSuccessful()) {
            NetResult netResult = new NetResult();
            // The int status becomes a string by concatenation, and NetRequests.isSuccess later
            // parses it back.
            netResult.setHttpCode(response.code() + "");
            netResult.setResponse(responseBody);
            return netResult;

        } else {
            LogUtil.e(TAG, "Unexpected code " + response);
            NetResult netResult = new NetResult();
            netResult.setHttpCode(response.code() + "");
            netResult.setResponse(responseBody);
            response.body().close();
            return netResult;
        }
    }

    public NetResult post(String url, String json) throws Exception {
        return post(url, json, null);
    }

    public NetResult post(String url, String json, Map<String, String> header) throws Exception {

        // A null json becomes an empty string, because RequestBody.create needs a non-null string
        // and a POST needs a body.
        if (json == null)
            json = "";

        RequestBody requestBody = RequestBody.create(JSON, json);
        final Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json");

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
                LogUtil.d("header: " + entry.getKey());
            }
        }

        Request request = builder.url(url).post(requestBody).build();
        LogUtil.i(TAG, "post data ---->> " + url);
        Response response = execute(request);
        return parseResponse(response);
    }

    public NetResult put(String url, String json) throws Exception {
        return put(url, json, null);
    }

    public NetResult put(String url, String json, Map<String, String> header) throws Exception {

        // As in post, a null json becomes an empty JSON-typed body.
        if (json == null)
            json = "";

        RequestBody requestBody = RequestBody.create(JSON, json);
        final Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json");

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
                LogUtil.d("header: " + entry.getKey());
            }
        }

        Request request = builder.url(url).put(requestBody).build();
        LogUtil.i(TAG, "put data ---->> " + url);
        Response response = execute(request);
        return parseResponse(response);
    }


    public NetResult delete(String url) throws Exception {
        return delete(url, null, null);
    }

    public NetResult delete(String url, Map<String, String> header) throws Exception {
        return delete(url, null, header);
    }

    public NetResult delete(String url, String json, Map<String, String> header) throws Exception {

        // After this line json is never null, so every DELETE built below carries a JSON-typed
        // body, which is empty when none was given.
        if (json == null)
            json = "";

        final Request.Builder builder = new Request.Builder()
                .addHeader("Content-Type", "application/json");

        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
                LogUtil.d("header: " + entry.getKey());
            }
        }

        Request request;
        if (json != null) {
            RequestBody requestBody = RequestBody.create(JSON, json);
            request = builder.url(url).delete(requestBody).build();
        } else {
            request = builder.url(url).delete().build();
        }

        // The body text is logged in full together with the URL, unlike header values.
        LogUtil.i(TAG, "delete data: " + json + " ---->> " + url);
        Response response = execute(request);
        return parseResponse(response);
    }
}
