/*
 * Base for account wrappers. It holds the Android context and a pluggable KKAccountManager.
 * Subclasses implement init, which takes app credentials, and clean, and each reports a Boolean
 * result through a CallBack.
 */
package com.selnolix.account.wrapper;

import android.content.Context;

import com.selnolix.account.callback.CallBack;
import com.selnolix.account.wrapperImp.KKAccountManager;

public abstract class AbsWrapper {
    /**
     * Static, so every subclass shares it. It is typed as UUCWrapper.
     */
    protected static UUCWrapper sInstance;
    protected Context mContext;

    /**
     * Stays null until setKKAccountManager is called, because the constructor only stores the
     * context.
     */
    protected KKAccountManager mKKAccountManager;


    public AbsWrapper(Context context) {
        this.mContext = context;
    }

    public KKAccountManager getKKAccountManager() {
        return mKKAccountManager;
    }

    public void setKKAccountManager(KKAccountManager manager) {
        this.mKKAccountManager = manager;
    }

    public abstract void init(String appId, String appSign, CallBack<Boolean> callBack);

    public abstract void clean(CallBack<Boolean> callBack);
}
