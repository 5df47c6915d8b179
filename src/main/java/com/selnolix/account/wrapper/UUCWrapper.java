package com.selnolix.account.wrapper;

import android.content.Context;

import com.selnolix.account.callback.CallBack;
import com.selnolix.account.wrapperImp.LocalAccountManager;

/**
 * The SDK's entry: one instance per process, backed by a LocalAccountManager.
 */
public class UUCWrapper extends AbsWrapper {

    private UUCWrapper(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used.
     */
    public static UUCWrapper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UUCWrapper.class) {
                if (sInstance == null) {
                    sInstance = new UUCWrapper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * appId and appSign are not used by the local manager; each call that needs them takes them
     * again.
     */
    @Override
    public void init(String appId, String appSign, CallBack<Boolean> callBack) {
        if (mKKAccountManager == null) {
            setKKAccountManager(new LocalAccountManager(mContext));
        }
        mKKAccountManager.init(callBack);
    }

    @Override
    public void clean(CallBack<Boolean> callBack) {
        mKKAccountManager.clean(callBack);
    }
}
