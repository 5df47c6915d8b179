/*
 * Polls an account endpoint on a background worker, firing one GET per pass every few seconds
 * until stopped or until a time budget runs out. startPoll launches the loop and stopPoll ends it;
 * both raise a shared generation counter, so late results from a replaced loop are ignored. Each
 * success goes to onComplete, each failed response to onError followed by onComplete(null), and a
 * timeout is reported the same way with a timeout code.
 */
package com.selnolix.account.wrapperImp;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selnolix.account.callback.CallBack;
import com.selnolix.account.data.ErrorCode;
import com.selnolix.account.data.Message;
import com.selnolix.account.net.NetRequests;
import com.selnolix.account.net.NetResult;
import com.selnolix.account.utils.AsyncExecutor;
import com.selnolix.account.utils.CommonUtil;
import com.selnolix.account.utils.LogUtil;

public class PollingManager {
    private static final String POLL_URL = "https://account.vendor.example/api/polling";

    public static final String QRCODE_SCAN_TYPE = "SCAN_QRCODE";
    public static final String QRCODE_LOGIN_TYPE = "LOGIN";

    private Context mContext;
    /**
     * Both values are in seconds and are reread on every pass, so changing them mid-poll takes
     * effect at the next sleep.
     */
    private int mPollTime;
    private int mPollInterval;

    private volatile boolean mRun;
    /**
     * Raised by every startPoll and stopPoll. A loop and its responses count only while the value
     * it started with is still current, so a replaced or stopped loop reports nothing more.
     */
    private volatile int mPollId;

    /**
     * With these defaults a poll makes 300 / 3 = 100 passes before timing out.
     */
    public PollingManager(Context context) {
        mContext = context;
        mPollTime = 300;
        mPollInterval = 3;
        mRun = false;
    }

    public void setPollTime(int second) {
        mPollTime = second;
    }

    public int getPollTime() {
        return mPollTime;
    }

    public int getPollInterval() {
        return mPollInterval;
    }

    public void setPollInterval(int second) {
        mPollInterval = second;
    }


    // Polls every mPollInterval seconds until stopped or mPollTime seconds have passed
    public synchronized void startPoll(final String appId, final String appKey, final CallBack<String> callBack) {
        // stopPoll raises mPollId once and the line below raises it again, so an old loop sees a
        // mismatched id and exits even though mRun is true again.
        if (mRun) {
            stopPoll();
        }
        mRun = true;
        final int pollId = ++mPollId;

        AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<String>() {
            @Override
            protected String doInBackground() {
                int countTime = 0;
                // Each pass fires its request on a separate worker without waiting for it, so
                // responses can arrive after the next pass. Those arriving after stopping are
                // dropped.
                while (mRun && pollId == mPollId) {
                    LogUtil.d("-----------------" + getPollContextName() + " start poll --------------");
                    // The device id, appId and appKey become path segments, and the URL is rebuilt
                    // on each pass.
                    final String pollUrl = POLL_URL + "/" + CommonUtil.INSTANCE.getDeviceId(mContext.getApplicationContext()) + "/" + appId + "/" + appKey;
                    AsyncExecutor.getInstance().execute(new AsyncExecutor.Worker<NetResult>() {
                        @Override
                        protected NetResult doInBackground() {
                            try {
                                return NetRequests.getInstance(mContext).get(pollUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A request that throws yields null, which onPostExecute skips, so
                            // that pass reports nothing to the callback.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(NetResult responseResult) {
                            if (responseResult != null && pollId == mPollId) {
                                if (NetRequests.getInstance(mContext).isSuccess(responseResult)) {
                                    String responseData = responseResult.getResponse();
                                    callBack.onComplete(responseData);
                                } else {
                                    // A non-success response is wrapped with its business code and
                                    // raw body as JSON for onError, and onComplete(null) still
                                    // follows.
                                    Message message = new Message();
                                    message.setCode(responseResult.getBusinessCode());
                                    message.setMessage(responseResult.getResponse());
                                    callBack.onError(new Gson().toJson(message));
                                    callBack.onComplete(null);
                                }
                            }
                        }
                    });

                    // An interrupted sleep is swallowed and still counted as a full interval.
                    try {
                        Thread.sleep(mPollInterval * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    countTime += mPollInterval;
                    // With the defaults, countTime reaches 300 after the 100th sleep and the loop
                    // returns the timeout marker. With an interval of zero the count never grows,
                    // so only a stop ends the loop unless mPollTime is zero or less.
                    if (countTime >= mPollTime) {
                        return "time_out";
                    }
                }
                // Reached only after stopPoll or a new startPoll, so the post-execute step reports
                // nothing.
                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                // The id check keeps a timeout from a loop that was replaced in the meantime from
                // stopping or reporting over the newer poll.
                if (data != null && data.equals("time_out") && pollId == mPollId) {
                    LogUtil.d("qr code page : " + mContext.toString());
                    Toast.makeText(mContext, "二维码已失效，请重新进入获取", Toast.LENGTH_LONG).show();
                    // Stopping here raises the id, so any response still in flight from this loop
                    // is dropped before the timeout error is reported.
                    stopPoll();
                    // 错误信息
                    Message message = new Message();
                    message.setCode(ErrorCode.CONNECT_TIME_OUT);
                    message.setMessage(data);
                    callBack.onError(new Gson().toJson(message));
                    callBack.onComplete(null);
                }
            }
        });

    }

    public synchronized void stopPoll() {
        mRun = false;
        // Clearing mRun alone would not end a loop once a later startPoll sets it back to true;
        // the id change is what ends it and discards its in-flight responses.
        mPollId++;
        LogUtil.d("-----------------" + getPollContextName() + " stop poll ---------------");
    }

    private String getPollContextName() {
        // Falls back to "null" so logging still works when no context was given.
        return mContext != null ? (mContext.getClass() != null ? mContext.getClass().getSimpleName() : "null") : "null";
    }
}
