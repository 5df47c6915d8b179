/*
 * Stand-in for the user-center app's content provider: a query on any uri gives one row with an
 * "openid" column holding the openid of the user that Persistence stores, and no row when none is
 * stored. Tests register it under BusinessConstant's authority.
 */
package com.selnolix.account.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.selnolix.account.data.UserInfo;
import com.selnolix.account.persistence.Persistence;

public class UserCenterProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"openid"});
        UserInfo user = Persistence.getInstance(getContext()).getUserInfo();
        if (user != null) {
            cursor.addRow(new Object[]{user.getOpenId()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
