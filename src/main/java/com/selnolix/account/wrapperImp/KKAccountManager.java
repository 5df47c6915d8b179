/*
 * Contract for account operations. Every method is asynchronous and answers through a CallBack
 * rather than a return value. LocalAccountManager implements it against the account server.
 */
package com.selnolix.account.wrapperImp;

import com.selnolix.account.callback.CallBack;
import com.selnolix.account.data.UserInfo;

public interface KKAccountManager {
    /**
     * These are the values for the type argument of getQRCode and the listener methods. In
     * LocalAccountManager, any other value falls to default and nothing happens.
     */
    int LOGIN_TYPE = 0;
    int MODIFY_USER_INFO_TYPE = 1;

    void init(CallBack<Boolean> callBack);

    void clean(CallBack<Boolean> callBack);

    void getUserInfo(CallBack<UserInfo> callBack);

    void getAccessToken(String appId, String appSign, CallBack<String> callBack);

    void getSignKey(String appId, String appSign, String randomNum, CallBack<String> callBack);

    void getQRCode(int type, String appId, CallBack<String> callBack);

    void registerUserStateListener(int type, String appId, String appSign, CallBack callBack);

    void unRegisterUserStateListener(int type, CallBack callBack);

    void logout(CallBack callBack);

}
