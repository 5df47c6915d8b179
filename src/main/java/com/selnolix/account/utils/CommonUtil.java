/*
 * Gathers account helpers on a singleton enum: a cached device id, clock formatting, network time,
 * connectivity checks and access-token validation. isUserLogin loads the stored token through
 * Persistence and passes it to isAccessTokenValid. That method asks the server, and when the
 * request yields nothing it falls back to local expiry arithmetic in isTimeNotOverdue. Each branch
 * ends in onComplete with the answer, and failure branches call onError first, so callers should
 * treat onComplete as the final signal. Results of network work arrive on the main thread.
 */
package com.selnolix.account.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.selnolix.account.callback.CallBack;
import com.selnolix.account.data.AccessToken;
import com.selnolix.account.data.ErrorCode;
import com.selnolix.account.data.Message;
import com.selnolix.account.net.NetRequests;
import com.selnolix.account.net.NetResult;
import com.selnolix.account.persistence.Persistence;
import com.selnolix.android.tv.KKFactoryManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public enum CommonUtil {
    INSTANCE;
    /**
     * Set on the first lookup, whether real or fallback, and returned unchanged by every later
     * call in the process.
     */
    private String mDeviceId;

    /**
     * 获取设备号
     *
     * @return 获取失败则返回随机 UUID
     */
    public String getDeviceId(Context context) {
        if (mDeviceId != null) {
            return mDeviceId;
        }
        try {
            String subSerialNum =  new String(KKFactoryManager.getInstance(context.getApplicationContext()).getSerialNumber()).trim();
            if (subSerialNum != null && subSerialNum.contains("_")) {
                // Keeps the part before the first underscore, e.g. serial "AB12_3" becomes "AB12";
                // a serial without one is used whole after trimming.
                mDeviceId = subSerialNum.substring(0, subSerialNum.indexOf("_"));
            } else {
                mDeviceId = subSerialNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure a random UUID is cached instead, so the id stays stable only until
            // the process ends.
            mDeviceId = UUID.randomUUID().toString();
        }catch (Throwable e)
        {
            mDeviceId = UUID.randomUUID().toString();
        }
        return mDeviceId;
    }
	/**
	 * @param timeStr 时间字符串
	 * @return Date
	 */
	public Date timeStrToDate(String timeStr) {
		// A new SimpleDateFormat is made per call because that class is not thread-safe; an
		// unparseable string yields null rather than an exception.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		Date date = null;
		try {
			date = simpleDateFormat.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * @return 当前系统时间的字符串
	 */
	public String getTimeStr() {
		// Combined with timeStrToDate, this round trip gives the current time truncated to whole
		// seconds in the default time zone.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	/**
	 * 获取网络时间, 失败时回调 onError("-5") 和 onComplete(null)
	 */
	public void getNetTime(final CallBack<Date> callBack){
		AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<Date>() {
			@Override
			protected Date doInBackground() {
				try {
					URL url = new URL("http://www.baidu.com");
					URLConnection uc = url.openConnection();
					uc.connect();
					// getDate returns 0 when the response has no Date header, which gives the
					// epoch rather than null. The connection is closed once the header is read.
					Date date = new Date(uc.getDate());
					((HttpURLConnection) uc).disconnect();
					return date;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Date data) {
				// A null date means the connection failed; that is reported as onError followed by
				// onComplete(null), and Persistence relies on this to apply its fallback start
				// time.
				if (data != null) {
					callBack.onComplete(data);
				} else {
					callBack.onError(ErrorCode.CONNECT_TIME_OUT);
					callBack.onComplete(null);
				}
			}
		});
	}
	/**
	 * 查验AccessToken 是否过期 超时是false
	 *
	 * @param callBack 回调
	 */
	public void isAccessTokenValid(final Context context, final AccessToken accessToken, final CallBack<Boolean> callBack) {
		// Without a stored token the answer is false at once, on the caller's thread, without
		// onError.
		if (accessToken == null) {
			// 本地没有存储 直接返回false
			callBack.onComplete(false);
		} else {
			//检查网络是否有效
			if (isNetworkConnected(context)) {
				AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
					@Override
					protected NetResult doInBackground() {
						Map<String, String> header = new HashMap<>();
						// The header value is the token type and the token joined by a space, e.g.
						// "Bearer abc".
						header.put("Authorization", String.format("%s %s", accessToken.getToken_type(), accessToken.getAccess_token()));
						NetResult netResult = null;
						try {
							netResult = NetRequests.getInstance(context).get("https://accounts.example/api/expire", header);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return netResult;
					}

					@Override
					protected void onPostExecute(NetResult data) {
						if (data != null) {
							if (NetRequests.getInstance(context).isSuccess(data)) {
								String responseData = data.getResponse();
								Message response = new Gson().fromJson(responseData, Message.class);
								// A successful response counts as valid only when its code equals
								// SUCCESS; any other code gives false without onError.
								callBack.onComplete(response.getCode().equals(ErrorCode.SUCCESS));
							} else {
								Message message = new Message();
								message.setCode(data.getBusinessCode());
								message.setMessage(data.getResponse());
								// A failed request reports its business code and raw response as a
								// JSON Message through onError before completing with false.
								callBack.onError(new Gson().toJson(message));
								callBack.onComplete(false);
							}
						} else {
							long start_time = accessToken.getStart_time();
							String expires_in = accessToken.getExpires_in();
							// No result at all, such as when the request threw, falls back to
							// checking start_time and expires_in locally.
							isTimeNotOverdue(context, callBack, start_time, expires_in);
						}
					}
				});
			} else {
				callBack.onError(ErrorCode.DEVICE_OFF_LINE);
                callBack.onComplete(false);
			}
		}
	}

	/**
	 * 本地时间是否失效 超时为false
	 * @param context context
	 * @param callBack callback
	 * @param start_time 启始时间
	 * @param expires_in 持续时间 单位是 s
	 */
	public void isTimeNotOverdue(final Context context, final CallBack<Boolean> callBack, final long start_time, String expires_in) {
		String nowTime = getTimeStr();
		Date date = timeStrToDate(nowTime);
		//check system time valid
		Date timeValidDate = timeStrToDate("01/01/2016 00:00:00");
		// This is parsed before any branch, so a non-numeric expires_in throws
		// NumberFormatException and no callback runs.
		final int expiresInSeconds = Integer.parseInt(expires_in);
		// An unset device clock cannot measure elapsed time, so network time is used when online;
		// offline gives onError followed by false.
		if (date.before(timeValidDate)) {
			if (isNetworkConnected(context)) {
				getNetTime(new CallBack<Date>() {
					@Override
					public void onComplete(Date data) {
						if (data != null) {
							// Elapsed seconds since start_time: e.g. start 1,000,000 ms and now
							// 4,601,000 ms give 3601, which fails against expires_in 3600 because
							// 3600 > 3601 is false.
							long time = (data.getTime() - start_time) / 1000;
							if (expiresInSeconds > time) {
								callBack.onComplete(true);
							} else {
								callBack.onComplete(false);
							}
						}
					}
					@Override
					public void onError(String errorType) {
						// getNetTime calls this before onComplete(null), so a failure completes
						// with false here and the null case above needs no handling.
						callBack.onError(errorType);
						callBack.onComplete(false);
					}
				});
			} else {
				callBack.onError(ErrorCode.DEVICE_OFF_LINE);
				callBack.onComplete(false);
			}
		} else {
			long time = (System.currentTimeMillis() - start_time) / 1000;
			if (expiresInSeconds > time) {
				callBack.onComplete(true);
			} else {
				callBack.onComplete(false);
			}
		}
	}


	/**
	 * 用户是否登录
	 *
	 * @param context  context
	 * @param callback callback
	 */
	public void isUserLogin(Context context, CallBack<Boolean> callback) {
		AccessToken accessToken = Persistence.getInstance(context).getAccessToken();
		isAccessTokenValid(context, accessToken, callback);
	}

	/**
	 * 检测是否有网络
	 *
	 * @param context context
	 * @return 有返回true  否则false
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active network that reports itself connected counts; with no active network the
		// result is false.
		return networkInfo != null && networkInfo.isConnected();
	}
}
