/*
 * Job that deletes uploaded study log rows by their _id. The lists under keys cls, ch and errs are
 * deleted from rec_class, rec_ch and rec_wrong.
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

/**
 * 删除已成功上传的学习日志
 */
public class StudyLogCleanupJob extends Job {

    Map<String, List<Map<String, String>>> syncData;

    protected StudyLogCleanupJob(Map<String, List<Map<String, String>>> syncData) {
        // A random single id makes each instance unique, so separate cleanups are never merged.
        // The job is persisted and needs no network.
        super(new Params(0).singleInstanceBy(UUID.randomUUID().toString())
                .persist());
        this.syncData = syncData;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        delete(contentResolver, "cls", "rec_class");
        delete(contentResolver, "ch", "rec_ch");
        delete(contentResolver, "errs", "rec_wrong");
    }

    private void delete(ContentResolver contentResolver, String key, String table) {
        // A null map or a missing key is skipped, so one cleanup may touch only some of the
        // tables.
        if (syncData == null || !syncData.containsKey(key)) {
            return;
        }
        // Deletes use the plain table URI, so the provider announces each table that lost rows.
        for (Map<String, String> row : syncData.get(key)) {
            contentResolver.delete(Uri.parse("content://com.elrotro.bk.provider/" + table),
                    "_id = ?", new String[]{row.get("_id")});
        }
    }

    @Override
    protected int getRetryLimit() {
        // The job runs at most once.
        return 1;
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }
}
