/*
 * Wraps the OkHttpUtil verbs with two pre-checks and one post-step, shared by every get, delete,
 * post and put overload. Each call first returns a locally built result, without sending a
 * request, if the device has no connected network or if a header map is passed without an
 * Authorization value. Otherwise the parent performs the request. Any result whose status is
 * outside 200–299 then goes through setBusinessErrorCode, which sets its business code. One static
 * instance is shared, and it holds the application context used for the connectivity check.
 */
package com.selnolix.account.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selnolix.account.data.Message;
import com.selnolix.account.utils.LogUtil;

import java.util.Map;

public class NetRequests extends OkHttpUtil {

    /**
     * Volatile, so that a thread seeing a non-null value in the unlocked check in getInstance also
     * sees a fully built object.
     */
    private static volatile NetRequests mInstance;
    private final Context mContext;
    private final Gson mGson;

    private NetRequests(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        mGson = new Gson();
    }

    /**
     * Double-checked locking: only the first call builds the instance, so the context passed on
     * later calls is ignored.
     */
    public static NetRequests getInstance(Context context) {
        if (mInstance == null) {
            synchronized (NetRequests.class) {
                if (mInstance == null) {
                    mInstance = new NetRequests(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Only a body with status 400 is parsed as a Message. Its code becomes the business code and
     * its message replaces the raw body. Any other failed status, or a 400 whose body is empty or
     * not a JSON object, gets SYSTEM_ERROR and keeps the raw body.
     */
    private void setBusinessErrorCode(NetResult netResult) {
        Message msg = null;
        // The constant "400" is compared with the HTTP status here; for example, a 500 skips
        // parsing and ends with SYSTEM_ERROR.
        if (netResult.getHttpCode().equals(ErrorCode.BUSINESS_ERROR)) {
            try {
                msg = mGson.fromJson(netResult.getResponse(), Message.class);
            } catch (JsonParseException e) {
                // msg stays null, so the raw body is kept with SYSTEM_ERROR below.
            }
        }
        if (msg != null) {
            netResult.setBusinessCode(msg.getCode());
            netResult.setResponse(msg.getMessage());
            LogUtil.i("reset business error mBusinessCode to: " + msg.getCode());
        } else {
            netResult.setBusinessCode(ErrorCode.SYSTEM_ERROR);
        }
    }

    @Override
    public NetResult get(String url) throws Exception {
        return get(url, null);
    }

    @Override
    public NetResult get(String url, Map<String, String> header) throws Exception {
        // Offline is checked before the token header, so an offline call that also lacks
        // Authorization reports DEVICE_OFF_LINE.
        if (checkOffLine())
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.DEVICE_OFF_LINE, ErrorCode.DEVICE_OFF_LINE);

        if (checkTokenHeader(header))
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.LOSE_ACCESS_TOKEN, ErrorCode.LOSE_ACCESS_TOKEN);

        NetResult result = super.get(url, header);
        // The parent's result is changed in place only on failure; a 2xx keeps its body and has no
        // business code set here.
        if (!isSuccess(result)) {
            setBusinessErrorCode(result);
        }

        return result;
    }

    @Override
    public NetResult delete(String url) throws Exception {
        return delete(url, null);
    }

    @Override
    public NetResult delete(String url, Map<String, String> header) throws Exception {
        if (checkOffLine())
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.DEVICE_OFF_LINE, ErrorCode.DEVICE_OFF_LINE);

        if (checkTokenHeader(header))
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.LOSE_ACCESS_TOKEN, ErrorCode.LOSE_ACCESS_TOKEN);

        NetResult result = super.delete(url, header);
        if (!isSuccess(result)) {
            setBusinessErrorCode(result);
        }

        return result;
    }

    @Override
    public NetResult post(String url, String json) throws Exception {
        return post(url, json, null);
    }

    @Override
    public NetResult post(String url, String json, Map<String, String> header) throws Exception {
        if (checkOffLine())
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.DEVICE_OFF_LINE, ErrorCode.DEVICE_OFF_LINE);

        if (checkTokenHeader(header))
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.LOSE_ACCESS_TOKEN, ErrorCode.LOSE_ACCESS_TOKEN);

        NetResult result = super.post(url, json, header);
        if (!isSuccess(result)) {
            setBusinessErrorCode(result);
        }

        return result;
    }

    @Override
    public NetResult put(String url, String json) throws Exception {
        return put(url, json, null);
    }

    @Override
    public NetResult put(String url, String json, Map<String, String> header) throws Exception {
        if (checkOffLine())
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.DEVICE_OFF_LINE, ErrorCode.DEVICE_OFF_LINE);

        if (checkTokenHeader(header))
            return new NetResult(ErrorCode.SYSTEM_ERROR, ErrorCode.LOSE_ACCESS_TOKEN, ErrorCode.LOSE_ACCESS_TOKEN);

        NetResult result = super.put(url, json, header);
        if (!isSuccess(result)) {
            setBusinessErrorCode(result);
        }

        return result;
    }

    /**
     * True only when a map is passed and its Authorization value is null; a null map, as the
     * shorter overloads pass, skips the check.
     */
    private boolean checkTokenHeader(Map<String, String> header) {
        return header != null && header.get("Authorization") == null;
    }

    public boolean isSuccess(NetResult responseBody) {
        if (responseBody == null || responseBody.getHttpCode() == null)
            return false;

        // The status is parsed as an int, so a non-numeric string throws NumberFormatException;
        // "204" passes and "304" does not.
        int code = Integer.parseInt(responseBody.getHttpCode());
        return code >= 200 && code < 300;
    }

    /**
     * 检查网络状态
     *
     * @return true：离线状态
     */
    private boolean checkOffLine() {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        return info == null || !info.isConnected();
    }
}
