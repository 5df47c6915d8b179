/*
 * Reads the current openid from a content provider and relays account changes to a caller-supplied
 * ContentObserver. Changes reach the observer two ways: the resolver notifies it for the authority
 * URI, and a broadcast receiver turns login, logout and info-modified broadcasts into onChange
 * calls. registerObserver must run before unRegisterObserver, which undoes both registrations.
 */
package com.selnolix.account.provider;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.widget.Toast;

import com.selnolix.account.utils.LogUtil;

public class UUCProvider {
	private Context mContext;
	private ContentResolver mContentResolver;
	private ContentObserver mContentObserver;
	private UUCReceiver mUUCReceiver;

	public  UUCProvider(Context mContext, ContentResolver mContentResolver) {
		this.mContext = mContext;
		this.mContentResolver = mContentResolver;
	}

	public void registerObserver(ContentObserver contentObserver){
		this.mContentObserver = contentObserver;
		// Passing true also registers for descendant URIs, so a change under any path of the
		// authority reaches the observer.
		mContentResolver.registerContentObserver(BusinessConstant.AUTHIORITY_URI,true,mContentObserver);
		IntentFilter intentFilter = new IntentFilter("com.selnolix.uuc.STATE_CHANGED");
		mUUCReceiver = new UUCReceiver();
		mContext.registerReceiver(mUUCReceiver,intentFilter);
	}

	public void unRegisterObserver(){
		mContentResolver.unregisterContentObserver(mContentObserver);
		mContext.unregisterReceiver(mUUCReceiver);
	}

	public String getOpenID(){
		return getOpenID(false);
	}

	/**
	 * Returns the openid column of the first row, or null when the query gives no cursor or no
	 * rows; only in that null case does isJumpToLogin start the login screen.
	 */
	public String getOpenID(boolean isJumpToLogin) {
		Cursor cursor = mContentResolver.query(
				BusinessConstant.USER_URI,
				new String[] { "openid" }, null,
				null, null);
		if (null != cursor && cursor.moveToFirst()) {
			String openID = cursor.getString(cursor
					.getColumnIndex("openid"));
			cursor.close();
			return openID;
		}else {
			if (null != cursor) {
				cursor.close();
			}
			if(isJumpToLogin){
				jumpToLoginActivity();
			}
		}
		return null;
	}

	private boolean jumpToLoginActivity()
	{
		try {
			Intent intent = new Intent();
			intent.setAction("com.selnolix.account.login");
			// NEW_TASK lets this start an activity from a context that is not itself an activity;
			// CLEAR_TOP reuses an existing login activity in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
			return true;
		}catch (Exception e){
			showToast(mContext,"请更新到最新版用户中心",1);
			e.printStackTrace();
			return false;
		}
	}
	private void showToast(final Context context, final String text, final int duration) {
		try {
			Toast.makeText(context, text, duration).show();
		} catch (Throwable e) {
			// The catch repeats the same call, so a second failure propagates to the caller.
			Toast.makeText(context, text, duration).show();
		}
	}

	public class UUCReceiver extends BroadcastReceiver{
		private static final int STATE_LOGIN = 1;
		private static final int STATE_LOGOUT = 2;
		private static final int INFO_MODIFIED = 3;
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type",0);
			LogUtil.d("type:"+type);
			// Cases 1 and 2 fall through to 3, so login, logout and info changes all trigger the
			// same onChange; a missing extra (default 0) or any other type is ignored.
			switch (type) {
				case STATE_LOGIN:

				case STATE_LOGOUT:

				case INFO_MODIFIED:
					if(mContentObserver != null){
						mContentObserver.onChange(true);
					}
					break;
				}
		}
	}
}
