/*
 * Deletes coin records from the content provider's ch_coin table, one delete per record, matching
 * rows on that record's u_time value. The constructor stores the record map on the job, which is
 * persisted, and onRun reads only the map's "cls_coin" list; a null map or a map without that key
 * ends the run without deleting anything.
 */
package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.net.Uri;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CoinCleanupJob extends Job {

    protected CoinCleanupJob( Map<String, List<Map<String, String>>> coinMap) {
        // A fresh random UUID as the single-instance id makes every cleanup job distinct, so
        // queued cleanup jobs do not replace one another.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString())
                .persist());
        this.coinMap = coinMap;
    }

    @Override
    public void onAdded() {

    }

    Map<String, List<Map<String, String>>> coinMap;

    @Override
    public void onRun() throws Throwable {
        if (coinMap == null || !coinMap.containsKey("cls_coin")) {
            return;
        }
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        for (Map<String, String> coinRecord : coinMap.get("cls_coin")) {
            contentResolver.delete(Uri.parse("content://com.elrotro.bk.provider/ch_coin"),
                    "u_time = ?", new String[]{coinRecord.get("u_time")});
        }
    }

    @Override
    protected int getRetryLimit() {
        return 1;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
