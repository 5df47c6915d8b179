/*
 * Content URIs for the user-center provider: the authority root and the "user" path under it.
 */
package com.selnolix.account.provider;

import android.net.Uri;

/**
 * The user-center app's content provider.
 */
public class BusinessConstant {
    public static final Uri AUTHIORITY_URI = Uri.parse("content://com.selnolix.uuc.provider");
    public static final Uri USER_URI = Uri.withAppendedPath(AUTHIORITY_URI, "user");
}
