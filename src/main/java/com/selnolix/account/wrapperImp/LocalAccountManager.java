/*
 * Implements the account contract by calling the account server over HTTP. Each request runs in an
 * AsyncExecutor worker's doInBackground, and onPostExecute turns the NetResult into callback
 * calls. The shared state is the user-center AccessToken kept in Persistence. QR-code login
 * polling stores it. getUserInfo, logout and the modify-info QR code send it as an Authorization
 * header. getAccessToken validates it before exchanging it for an app token. Most failures reach
 * onError as a Gson-serialised Message carrying a code and text, followed by onComplete(null). A
 * PollingManager is created lazily for login listening and dropped on unregister.
 */
package com.selnolix.account.wrapperImp;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.selnolix.account.callback.CallBack;
import com.selnolix.account.data.AccessToken;
import com.selnolix.account.data.ConfidenceKey;
import com.selnolix.account.data.ErrorCode;
import com.selnolix.account.data.LaunchQRCode;
import com.selnolix.account.data.Message;
import com.selnolix.account.data.QRCode;
import com.selnolix.account.data.UserInfo;
import com.selnolix.account.net.NetRequests;
import com.selnolix.account.net.NetResult;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.account.utils.AsyncExecutor;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.utils.LogUtil;
import com.selnolix.account.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;

public class LocalAccountManager implements KKAccountManager {

    private Context mContext;
    /**
     * Created on the first LOGIN_TYPE registration. unRegisterUserStateListener stops it and sets
     * it back to null, so the next registration builds a fresh instance.
     */
    private PollingManager mPollingManager;
    /**
     * A single Gson instance is used both to parse server responses and to serialise the error
     * Messages handed to onError.
     */
    private Gson mGson;

    public LocalAccountManager(Context context) {
        this.mContext = context;
        this.mGson = new Gson();
    }

    /**
     * Nothing needs setting up or tearing down here, so init and clean report true synchronously
     * on the caller's thread.
     */
    @Override
    public void init(CallBack<Boolean> callBack) {
        callBack.onComplete(true);
    }

    @Override
    public void clean(CallBack<Boolean> callBack) {
        callBack.onComplete(true);
    }

    @Override
    public void getUserInfo(CallBack<UserInfo> callBack) {
        // This method needs a stored token. Without one it fails synchronously with
        // LOSE_ACCESS_TOKEN, before any request is scheduled.
        AccessToken localAccessToken = Persistence.getInstance(mContext).getAccessToken();
        if (localAccessToken == null) {
            Message message = new Message();
            message.setCode(ErrorCode.LOSE_ACCESS_TOKEN);
            message.setMessage("\u7528\u6237\u672a\u767b\u5f55");
            callBack.onError(mGson.toJson(message));
            callBack.onComplete(null);
            return;
        }
        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
            @Override
            protected NetResult doInBackground() {
                NetResult response = null;
                try {
                    // Any exception from the request is printed and swallowed, leaving null.
                    // onPostExecute then reports that null as SYSTEM_ERROR.
                    response = NetRequests.getInstance(mContext).get(CommonConstant.USER_INFO_URL,
                            getHeader(localAccessToken));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(NetResult result) {
                if (result != null) {
                    String response = result.getResponse();
                    // NetRequests.isSuccess decides the outcome. On success the parsed UserInfo is
                    // cached in Persistence before the callback fires. Otherwise the result's
                    // business code and raw response body become the error Message.
                    if (NetRequests.getInstance(mContext).isSuccess(result)) {
                        UserInfo userInfo = mGson.fromJson(response, UserInfo.class);
                        Persistence.getInstance(mContext).saveUserInfo(userInfo);
                        callBack.onComplete(userInfo);
                    } else {
                        Message message = new Message();
                        message.setCode(result.getBusinessCode());
                        message.setMessage(result.getResponse());
                        callBack.onError(mGson.toJson(message));
                        callBack.onComplete(null);
                    }
                } else {
                    Message message = new Message();
                    message.setCode(ErrorCode.SYSTEM_ERROR);
                    message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                }
            }
        });
    }

    /**
     * Works in two steps. First it checks the stored user-center token with
     * CommonUtil.isAccessTokenValid. Only if that token is valid does it request an app-scoped
     * token for appId and appSign. A null or empty credential fails at once with
     * ILLEGAL_PARAMS_ERROR, and a missing stored token fails with LOSE_ACCESS_TOKEN.
     */
    @Override
    public void getAccessToken(final String appId, final String appSign, final CallBack<String> callBack) {
        if (appId == null || appSign == null || appId.equals("") || appSign.equals("")) {
            Message message = new Message();
            message.setCode(ErrorCode.ILLEGAL_PARAMS_ERROR);
            message.setMessage("\u53c2\u6570\u9519\u8bef");
            callBack.onError(mGson.toJson(message));
            callBack.onComplete(null);
            return;
        }
        final AccessToken localAccessToken = Persistence.getInstance(mContext).getAccessToken();
        if (localAccessToken == null) {
            Message message = new Message();
            message.setCode(ErrorCode.LOSE_ACCESS_TOKEN);
            message.setMessage("\u7528\u6237\u672a\u767b\u5f55");
            callBack.onError(mGson.toJson(message));
            callBack.onComplete(null);
            return;
        }
        // Bridges the validity check to the token request. A false result maps to
        // ACCESS_TOKEN_INVALID. An error from the check is passed to the caller unchanged,
        // followed by onComplete(null).
        CallBack<Boolean> checkTokenCallBack = new CallBack<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean) {
                if (aBoolean) {
                    requestThirdPartyAccessToken(appId, appSign, localAccessToken.getAccess_token(), callBack);
                } else {
                    Message message = new Message();
                    message.setCode(ErrorCode.ACCESS_TOKEN_INVALID);
                    message.setMessage("\u7528\u6237\u4e2d\u5fc3token\u5931\u6548");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                }
            }

            @Override
            public void onError(String msg) {
                callBack.onError(msg);
                callBack.onComplete(null);
            }
        };
        // The outcome arrives later through checkTokenCallBack, so this method returns before any
        // network work finishes.
        CommonUtil.INSTANCE.isAccessTokenValid(mContext, localAccessToken, checkTokenCallBack);
    }

    /**
     * Fetches a new confidence key from the server on every call; nothing is cached. Only appId
     * and appSign are checked for emptiness before the request.
     */
    @Override
    public void getSignKey(final String appId, final String appSign, final String randomNum, final CallBack<String> callBack) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign)) {
            Message message = new Message();
            message.setCode(ErrorCode.ILLEGAL_PARAMS_ERROR);
            message.setMessage("\u53c2\u6570\u9519\u8bef");
            callBack.onError(mGson.toJson(message));
            callBack.onComplete(null);
            return;
        }
        requestConfidenceKey(appId, appSign, new CallBack<String>() {
            @Override
            public void onComplete(String confidenceKey) {
                // the sign is built from the confidence key returned by the server
                String sign = (randomNum + confidenceKey);
                // The string being digested is randomNum followed by the key. For example,
                // randomNum "42" and key "k9" give the MD5Util digest of "42k9", upper-cased, and
                // that is what the caller receives.
                String result = MD5Util.MD5Encode(sign).toUpperCase();
                callBack.onComplete(result);
                LogUtil.i("refresh confidence key from server : randomNum: " + randomNum);
            }

            @Override
            public void onError(String msg) {
                callBack.onError(msg);
                callBack.onComplete(null);
                LogUtil.i("refresh confidence key fail: " + msg);
            }
        });

    }

    /**
     * Posts the app credentials, grant type APPLY_TOKEN_GRANT_TYPE, the user-center token and the
     * device id as one request. Only the access_token field of the parsed reply reaches the
     * caller. The other AccessToken fields are dropped and nothing is written to Persistence.
     */
    private void requestThirdPartyAccessToken(final String appId, final String appSecret, final String localToken,
                                              final CallBack<String> callBack) {
        // getAccessToken already rejects null and empty values before calling this. When this
        // check does trip, onError receives the bare string "207" rather than a serialised
        // Message.
        if (appId == null || appSecret == null) {
            callBack.onError("207");
            callBack.onComplete(null);
            return;
        }
        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
            @Override
            protected NetResult doInBackground() {
                NetResult response = null;
                try {
                    // The parameter map is serialised by Gson into a JSON object, and that becomes
                    // the POST body.
                    Map<String, String> params = new HashMap<>();
                    params.put("app_id", appId);
                    params.put("app_secret", appSecret);
                    params.put("grant_type", CommonConstant.APPLY_TOKEN_GRANT_TYPE);
                    params.put("access_token", localToken);
                    params.put("sn", CommonUtil.INSTANCE.getDeviceId(mContext));
                    response = NetRequests.getInstance(mContext).post(CommonConstant.ACCESS_TOKEN_URL,
                            mGson.toJson(params));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(NetResult requestData) {
                if (requestData != null) {
                    if (NetRequests.getInstance(mContext).isSuccess(requestData)) {
                        String response = requestData.getResponse();
                        AccessToken result = mGson.fromJson(response, AccessToken.class);
                        callBack.onComplete(result.getAccess_token());

                    } else {
                        Message message = new Message();
                        message.setCode(requestData.getBusinessCode());
                        message.setMessage(requestData.getResponse());
                        callBack.onError(mGson.toJson(message));
                        callBack.onComplete(null);
                    }
                } else {
                    Message message = new Message();
                    message.setCode(ErrorCode.SYSTEM_ERROR);
                    message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                }
            }
        });
    }

    /**
     * Follows the same request and response pattern as the token exchange, but sends no grant type
     * and no user token. On success it yields ConfidenceKey.getKey(). It checks no credentials
     * itself; getSignKey validates them first.
     */
    private void requestConfidenceKey(final String appId, final String appSecret, final CallBack<String> callBack) {
        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
            @Override
            protected NetResult doInBackground() {
                NetResult response = null;
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("app_id", appId);
                    params.put("app_secret", appSecret);
                    params.put("sn", CommonUtil.INSTANCE.getDeviceId(mContext));
                    String param = mGson.toJson(params);
                    response = NetRequests.getInstance(mContext).post(CommonConstant.CONFIDENCE_KEY_URL,
                            param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(NetResult requestData) {
                if (requestData != null) {
                    if (NetRequests.getInstance(mContext).isSuccess(requestData)) {
                        String response = requestData.getResponse();
                        ConfidenceKey confidenceKey = mGson.fromJson(response,
                                ConfidenceKey.class);
                        callBack.onComplete(confidenceKey.getKey());

                    } else {
                        Message message = new Message();
                        message.setCode(requestData.getBusinessCode());
                        message.setMessage(requestData.getResponse());
                        callBack.onError(mGson.toJson(message));
                        callBack.onComplete(null);
                    }
                } else {
                    Message message = new Message();
                    message.setCode(ErrorCode.SYSTEM_ERROR);
                    message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                }
            }
        });
    }

    /**
     * Both QR flavours end the same way: the uri from the server's QRCode reply goes to
     * onComplete. LOGIN_TYPE needs only appId. MODIFY_USER_INFO_TYPE also needs a stored token,
     * which it sends as the Authorization header. Any other type breaks out of the switch without
     * calling the callback.
     */
    @Override
    public void getQRCode(int type, String appId, final CallBack<String> callBack) {
        switch (type) {
            case LOGIN_TYPE:
                LogUtil.d("====== getQRCode login ===== ");
                if (TextUtils.isEmpty(appId)) {
                    Message message = new Message();
                    message.setCode(ErrorCode.ILLEGAL_PARAMS_ERROR);
                    message.setMessage("\u53c2\u6570\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                    return;
                }
                AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
                    @Override
                    protected NetResult doInBackground() {
                        NetResult response = null;
                        try {
                            // Query values are appended without encoding. For example, appId "a1"
                            // yields the path /login?app_id=a1&sn=<device id>&channel=tv.
                            StringBuilder url = new StringBuilder();
                            url.append(CommonConstant.QR_CODE_API_URL);
                            url.append("/login");
                            url.append("?app_id=").append(appId);
                            url.append("&sn=").append(CommonUtil.INSTANCE.getDeviceId(mContext));
                            url.append("&channel=").append("tv");

                            // This GET passes no header map, unlike the modify-info branch.
                            response = NetRequests.getInstance(mContext).get(url.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(NetResult requestData) {
                        if (requestData != null) {
                            String response = requestData.getResponse();
                            if (NetRequests.getInstance(mContext).isSuccess(requestData)) {
                                QRCode result = mGson.fromJson(response, QRCode.class);
                                callBack.onComplete(result.getUri());
                            } else {
                                Message message = new Message();
                                message.setCode(requestData.getBusinessCode());
                                message.setMessage(requestData.getResponse());
                                callBack.onError(mGson.toJson(message));
                                callBack.onComplete(null);
                            }
                        } else {
                            Message message = new Message();
                            message.setCode(ErrorCode.SYSTEM_ERROR);
                            message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                            callBack.onError(mGson.toJson(message));
                            callBack.onComplete(null);
                        }
                    }
                });
                break;
            case MODIFY_USER_INFO_TYPE:
                if (TextUtils.isEmpty(appId)) {
                    Message message = new Message();
                    message.setCode(ErrorCode.ILLEGAL_PARAMS_ERROR);
                    message.setMessage("\u53c2\u6570\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                    return;
                }
                // The token is read before scheduling the work, so a missing login fails
                // synchronously with LOSE_ACCESS_TOKEN.
                final AccessToken localAccessToken = Persistence.getInstance(mContext).getAccessToken();
                if (localAccessToken == null) {
                    Message message = new Message();
                    message.setCode(ErrorCode.LOSE_ACCESS_TOKEN);
                    message.setMessage("\u7528\u6237\u672a\u767b\u5f55");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                    return;
                }
                AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
                    @Override
                    protected NetResult doInBackground() {
                        NetResult response = null;
                        try {
                            StringBuilder url = new StringBuilder();
                            url.append(CommonConstant.QR_CODE_API_URL);
                            // This URL carries app_id and sn but, unlike the login branch, no
                            // channel parameter.
                            url.append("/modify_info");
                            url.append("?app_id=").append(appId);
                            url.append("&sn=").append(CommonUtil.INSTANCE.getDeviceId(mContext));

                            response = NetRequests.getInstance(mContext).get(url.toString(), getHeader(localAccessToken));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(NetResult requestData) {
                        if (requestData != null) {
                            String response = requestData.getResponse();
                            if (NetRequests.getInstance(mContext).isSuccess(requestData)) {
                                QRCode result = mGson.fromJson(response, QRCode.class);
                                callBack.onComplete(result.getUri());
                            } else {
                                Message message = new Message();
                                message.setCode(requestData.getBusinessCode());
                                message.setMessage(requestData.getResponse());
                                callBack.onError(mGson.toJson(message));
                                callBack.onComplete(null);
                            }
                        } else {
                            Message message = new Message();
                            message.setCode(ErrorCode.SYSTEM_ERROR);
                            message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                            callBack.onError(mGson.toJson(message));
                            callBack.onComplete(null);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Only LOGIN_TYPE does anything. It polls QR state through PollingManager and forwards each
     * decoded event type. A scan event reports QRCODE_SCAN_TYPE and polling continues. A login
     * event stores the new tokens, stops polling and reports QRCODE_LOGIN_TYPE. Empty credentials
     * fail with ILLEGAL_PARAMS_ERROR.
     */
    @Override
    public void registerUserStateListener(int type, String appId, String appSign, final CallBack callBack) {
        switch (type) {
            case LOGIN_TYPE:
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign)) {
                    Message message = new Message();
                    message.setCode(ErrorCode.ILLEGAL_PARAMS_ERROR);
                    message.setMessage("\u53c2\u6570\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                    return;
                }
                // An existing manager is reused, so registering again calls startPoll on the same
                // instance.
                if (mPollingManager == null) {
                    mPollingManager = new PollingManager(mContext);
                }
                mPollingManager.startPoll(appId, appSign, new CallBack<String>() {

                    @Override
                    public void onComplete(String message) {

                        // Nothing reaches the caller when a message fails to parse, carries
                        // another type, or has a null type (which throws on equals); the catch
                        // ignores these and polling carries on.
                        try {
                            Message msg = mGson.fromJson(message, Message.class);
                            if (msg.getType().equals(PollingManager.QRCODE_SCAN_TYPE)) {
                                callBack.onComplete(PollingManager.QRCODE_SCAN_TYPE);
                            } else if (msg.getType().equals(PollingManager.QRCODE_LOGIN_TYPE)) {
                                LaunchQRCode launchQRCode = mGson.fromJson(message,
                                        LaunchQRCode.class);

                                // Copies the four token fields from the poll payload into a new
                                // AccessToken. That becomes the stored user-center token that the
                                // other methods read.
                                AccessToken accessToken = new AccessToken();
                                LaunchQRCode.DataBean loginData = launchQRCode.getData();
                                accessToken.setAccess_token(loginData.getAccess_token());
                                accessToken.setRefresh_token(loginData.getRefresh_token());
                                accessToken.setExpires_in(loginData.getExpires_in());
                                accessToken.setToken_type(loginData.getToken_type());
                                // Saving happens before stopPoll and the callback, so code run
                                // from the caller's onComplete already finds the token in
                                // Persistence.
                                Persistence.getInstance(mContext).saveAccessToken(accessToken);
                                mPollingManager.stopPoll();
                                callBack.onComplete(PollingManager.QRCODE_LOGIN_TYPE);
                            }
                        } catch (Exception e) {
                            //do nothing
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // A polling error is forwarded unchanged, then onComplete(null) is called.
                        // Whether polling stops afterwards depends on PollingManager.
                        callBack.onError(msg);
                        callBack.onComplete(null);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * For LOGIN_TYPE this stops and discards the poller. When no poller exists it does nothing.
     */
    @Override
    public void unRegisterUserStateListener(int type, CallBack callBack) {
        switch (type) {
            case LOGIN_TYPE:
                if (mPollingManager != null) {
                    mPollingManager.stopPoll();
                    mPollingManager = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts an empty body with the Authorization header. The raw response body goes to onComplete
     * whenever the HTTP result counts as a success.
     */
    @Override
    public void logout(final CallBack callBack) {
        final AccessToken localAccessToken = Persistence.getInstance(mContext).getAccessToken();
        if (localAccessToken == null) {
            // Unlike the other paths, onError here receives the ErrorCode constant itself rather
            // than a serialised Message.
            callBack.onError(ErrorCode.LOSE_ACCESS_TOKEN);
            callBack.onComplete(null);
            return;
        }
        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
            @Override
            protected NetResult doInBackground() {
                NetResult response = null;
                try {
                    response = NetRequests.getInstance(mContext).
                            post(CommonConstant.LOGOUT_URL, "", getHeader(localAccessToken));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return response;
            }

            @Override
            protected void onPostExecute(NetResult requestData) {
                if (requestData != null) {
                    String response = requestData.getResponse();
                    if (NetRequests.getInstance(mContext).isSuccess(requestData)) {
                        Message message = mGson.fromJson(response, Message.class);
                        // The local token and user info are cleared only when the body's Message
                        // code equals ErrorCode.SUCCESS. A successful HTTP reply with another code
                        // leaves them stored.
                        if (message.getCode().equals(ErrorCode.SUCCESS)) {
                            Persistence.getInstance(mContext).clearAccessToken();
                            Persistence.getInstance(mContext).clearUserInfo();
                        }
                        callBack.onComplete(response);
                    } else {
                        Message message = new Message();
                        message.setCode(requestData.getBusinessCode());
                        message.setMessage(requestData.getResponse());
                        callBack.onError(mGson.toJson(message));
                        callBack.onComplete(null);
                    }
                } else {
                    Message message = new Message();
                    message.setCode(ErrorCode.SYSTEM_ERROR);
                    message.setMessage("\u7cfb\u7edf\u672a\u77e5\u9519\u8bef");
                    callBack.onError(mGson.toJson(message));
                    callBack.onComplete(null);
                }
            }
        });
    }

    /**
     * Builds the header as token type, a space, then the token. For example, type "Bearer" and
     * token "t1" give "Bearer t1". A null token yields null, and every caller here passes a token
     * already checked for null.
     */
    private Map<String, String> getHeader(AccessToken accessToken) {
        if (accessToken != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", String.format("%s %s", accessToken.getToken_type(), accessToken.getAccess_token()));
            return headers;
        }
        return null;
    }
}
