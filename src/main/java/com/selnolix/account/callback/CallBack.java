package com.selnolix.account.callback;

/**
 * Result of an asynchronous call. A failure calls onError and then, in most paths, onComplete(null).
 */
public interface CallBack<T> {
    void onComplete(T data);

    void onError(String msg);
}
