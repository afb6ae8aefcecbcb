/*
 * Background job that uploads one user's coin rows from the ch_coin table and, on success, queues
 * CoinCleanupJob with the same rows. The reading and uploading come from CourseRecordSyncJob's
 * package helpers.
 */
package com.elrotro.mgarden.job;

import android.text.TextUtils;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传课程获得的麦币记录，成功后由 CoinCleanupJob 删除
 */
public class CoinSyncJob extends Job {
    private String uid;

    public CoinSyncJob(String uid) {
        // singleInstanceBy on CoinSyncJob@uid drops a new job for the same uid while an earlier
        // one still waits. The job is persisted, starts after 600 ms and waits for a network.
        super(new Params(0).singleInstanceBy(CoinSyncJob.class.getSimpleName() + "@" + uid)
                .addTags(CoinSyncJob.class.getSimpleName(), uid, CoinSyncJob.class.getSimpleName() + "@" + uid)
                .persist().delayInMs(600).requireNetwork());
        this.uid = uid;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        String uid = SpUtils.getString(getApplicationContext(), "SP_UID_KEY");
        String token = SpUtils.getString(getApplicationContext(), "SP_TOKEN_KEY");
        // The job was made for this.uid, so it ends without uploading if no one is logged in or
        // another user is now stored. Returning here also completes the job.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) || !TextUtils.equals(uid, this.uid)) {
            return;
        }
        Map<String, List<Map<String, String>>> coinMap = new HashMap<>(1);
        coinMap.put("cls_coin", CourseRecordSyncJob.readRows(getApplicationContext(), "ch_coin", "uid = ?", uid));
        if (coinMap.get("cls_coin").isEmpty()) {
            return;
        }

        Logger.i("开始同步麦币记录！");
        BResponceBean responceBean = CourseRecordSyncJob.upload("http://www.example:80/das/gradeMarketAction_uploadCoin.do",
                uid, token, coinMap);
        // Only result 1 counts as success. A failure reply did not throw, so it is just logged and
        // not retried.
        if (responceBean.getResult() == 1) {
            SyncScheduler.getInstance(getApplicationContext()).addJobInBackground(new CoinCleanupJob(coinMap));
        } else {
            Logger.i("同步麦币记录失败：" + responceBean.getDescription());
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }
}
