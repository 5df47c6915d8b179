/*
 * Stores the signed-in user's profile and the current access token in two separate
 * SecuritySharedPreference files, one for user info and one for the token. A single process-wide
 * instance holds the application context, and each synchronized method opens its file afresh,
 * reads or writes a fixed set of keys, and logs whether commit succeeded. Saving a token also
 * stamps start_time. It is taken from the device clock, or from network time when that clock reads
 * earlier than a fixed cutoff, so later expiry checks can measure elapsed seconds against
 * expires_in.
 */
package com.selnolix.account.persistence;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selnolix.account.callback.CallBack;
import com.selnolix.account.data.AccessToken;
import com.selnolix.account.data.UserInfo;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.utils.LogUtil;

import java.util.Date;

public class Persistence {
	private final Context mContext;
	private static final String USER_INFO_SHP_NAME = "user_info";
	private static final String ACCESS_TOKEN_SHP_NAME = "access_token_list";

	/**
	 * Lazily created by getInstance with double-checked locking, then reused by every later
	 * caller.
	 */
	private static Persistence mInstance;

	private Persistence(Context context) {
		// Keeping the application context means the process-wide instance does not hold on to
		// whichever activity or service first asked for it.
		mContext = context.getApplicationContext();
	}

	/**
	 * A null context is only harmful before an instance exists: the first call with null logs and
	 * returns null, while later calls with null still return the existing instance.
	 */
	public static Persistence getInstance(Context context) {
		if (context != null) {
			if (mInstance == null) {
				synchronized (Persistence.class) {
					if (mInstance == null) {
						mInstance = new Persistence(context);
					}
				}
			}
		} else {
			LogUtil.e("context can't be null");
		}
		return mInstance;
	}

	/**
	 * 清除本地用户信息
	 */
	public synchronized void clearUserInfo() {
		// Clearing wipes every key in the user-info file, including openid, so getUserInfo returns
		// null afterwards.
		SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), USER_INFO_SHP_NAME, Context.MODE_PRIVATE);
		SecuritySharedPreference.SecurityEditor editor = sharedPreferences.edit();
		editor.clear();
		if (!editor.commit())
		{
			LogUtil.e("clear user info fail!");
		} else {
			LogUtil.i("clear user info success");
		}
	}

	/**
	 * 获取用户信息 从本地
	 * @return 没有则返回为null
	 */
	public synchronized UserInfo getUserInfo() {
		SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), USER_INFO_SHP_NAME, Context.MODE_PRIVATE);
		// openid alone decides whether a stored user exists; the other fields fall back to empty
		// strings when absent.
		String openId = sharedPreferences.getString("openid", null);
		if (openId != null) {
			UserInfo userInfo = new UserInfo();
			userInfo.setNickname(sharedPreferences.getString("nickname", ""));
			userInfo.setUserName(sharedPreferences.getString("username", ""));
			userInfo.setAvatar(sharedPreferences.getString("avatar", ""));
			userInfo.setOpenId(sharedPreferences.getString("openid", ""));
			return userInfo;
		} else {
			return null;
		}
	}

	/**
	 * 保存用户信息至本地
	 *
	 * @param userInfo 用户信息
	 */
	public synchronized void saveUserInfo(@NonNull UserInfo userInfo) {
		try{
			if (userInfo != null) {
				SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), USER_INFO_SHP_NAME,
						Context.MODE_PRIVATE);
				SecuritySharedPreference.SecurityEditor editor = sharedPreferences.edit();
				editor.putString("openid", userInfo.getOpenId());
				// A null or empty nickname is stored as an empty string, while username and avatar
				// are written as given.
				editor.putString("nickname", TextUtils.isEmpty(userInfo.getNickname()) ? "" : userInfo.getNickname());
				editor.putString("username", userInfo.getUserName());
				editor.putString("avatar", userInfo.getAvatar());
				if (!editor.commit())
				{
					LogUtil.e("save user info fail!");
				} else {
					LogUtil.i("save user info to local");
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 保存 access token
	 *
	 * @param accessToken access token entity
	 */
	public synchronized void saveAccessToken(AccessToken accessToken) {
		final SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), ACCESS_TOKEN_SHP_NAME,
				Context.MODE_PRIVATE);
		SecuritySharedPreference.SecurityEditor editor = sharedPreferences.edit();
		editor.putString("access_token", accessToken.getAccess_token());
		editor.putString("refresh_token", accessToken.getRefresh_token());
		editor.putString("token_type", accessToken.getToken_type());
		editor.putString("expires_in", accessToken.getExpires_in());
		// Formatting the current time and parsing it back yields the device clock at whole-second
		// precision, which is compared with a fixed cutoff to detect an unset clock.
		Date date = CommonUtil.INSTANCE.timeStrToDate(CommonUtil.INSTANCE.getTimeStr());
		//check system time valid
		Date timeValidDate = CommonUtil.INSTANCE.timeStrToDate("01/01/2016 00:00:00");
		// When the clock reads earlier than the cutoff, start_time is not put on this editor: the
		// token fields are committed below without it, and start_time is committed later in a
		// second edit once network time arrives.
		if (date.before(timeValidDate)) {
			CommonUtil.INSTANCE.getNetTime(new CallBack<Date>() {
				@Override
				public void onComplete(Date data) {
					SecuritySharedPreference.SecurityEditor editor1 = sharedPreferences.edit();
					if (data != null) {
						editor1.putLong("start_time", data.getTime());
					} else {
						// getNetTime reports failure as onError followed by onComplete(null), so
						// this branch is the failure path and onError can stay empty; the fixed
						// fallback date becomes the start time.
						Date fallbackDate = CommonUtil.INSTANCE.timeStrToDate("12/31/2016 00:00:00");
						editor1.putLong("start_time", fallbackDate.getTime());
					}
					if (!editor1.commit()) {
						LogUtil.e("save access token fail!");
					} else {
						LogUtil.i("save access token success");
					}
				}

				@Override
				public void onError(String errorType) {

				}
			});
		} else {
			// With a plausible clock, start_time is the current epoch milliseconds, from which
			// isTimeNotOverdue later measures elapsed seconds.
			editor.putLong("start_time", System.currentTimeMillis());
		}
		if (!editor.commit()) {
			LogUtil.e("save access token fail!");
		} else {
			LogUtil.i("save access token success");
		}
	}

	/**
	 * 获取 access token
	 *
	 * @return {@link AccessToken}
	 */
	public synchronized AccessToken getAccessToken() {
		SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), ACCESS_TOKEN_SHP_NAME,
				Context.MODE_PRIVATE);
		String access_token = sharedPreferences.getString("access_token", null);
		// access_token decides presence; other missing fields get defaults, e.g. expires_in "0"
		// and start_time 0, which isTimeNotOverdue treats as expired because 0 > elapsed is false.
		if (access_token == null) {
			return null;
		} else {
			AccessToken accessToken = new AccessToken();
			accessToken.setAccess_token(access_token);
			accessToken.setRefresh_token(sharedPreferences.getString("refresh_token", "8Y5MLgOdpzh"));
			accessToken.setToken_type(sharedPreferences.getString("token_type", "Bearer"));
			accessToken.setExpires_in(sharedPreferences.getString("expires_in", "0"));
			accessToken.setStart_time(sharedPreferences.getLong("start_time", 0));
			return accessToken;
		}
	}

	/**
	 * 清除access token
	 */
	public synchronized void clearAccessToken() {
		SecuritySharedPreference sharedPreferences = new SecuritySharedPreference(mContext.getApplicationContext(), ACCESS_TOKEN_SHP_NAME, Context
				.MODE_PRIVATE);
		SecuritySharedPreference.SecurityEditor editor = sharedPreferences.edit();
		editor.clear();
		if (!editor.commit())
		{
			LogUtil.e("clear access token fail!");
		} else {
			LogUtil.i("clear access token success");
		}
	}
}
