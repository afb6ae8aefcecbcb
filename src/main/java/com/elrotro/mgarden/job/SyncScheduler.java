/*
 * Owns the app's single job queue and turns content-provider change notifications into sync jobs.
 * Construction registers an observer on the provider's root URI with descendants included. Each
 * callback compares the changed URI and enqueues a StudyLogSyncJob, CourseRecordSyncJob or
 * CoinSyncJob for the uid held in shared preferences. Course-record updates also notify the SqlJet
 * helper's observers. Jobs reach back through getInstance to enqueue follow-up jobs.
 */
package com.elrotro.mgarden.job;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

public class SyncScheduler extends JobManager {

    private Context context;
    private SyncScheduler(Context context) {
        super(new Configuration.Builder(context).customLogger(jobLogger).build());
        // The context from the first getInstance call is kept for the life of the singleton; later
        // calls ignore their argument.
        this.context = context;
        // Passing true includes descendants, so a change to any table URI under the provider
        // arrives at the observer.
        context.getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.bk.provider"), true, observer);
    }

    private static SyncScheduler instance;
    public static synchronized SyncScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SyncScheduler(context);
        }
        return instance;
    }

    static CustomLogger jobLogger = new CustomLogger() {

        @Override
        public boolean isDebugEnabled() {
            // Returning false turns off the job queue's debug output; error and verbose lines
            // still go to Log under the "Job" tag.
            return false;
        }

        @Override
        public void d(String text, Object... args) {
            Log.d("Job", String.format(text, args));
        }

        @Override
        public void e(Throwable t, String text, Object... args) {
            Log.e("Job", t +"  "+ String.format(text, args));
        }

        @Override
        public void e(String text, Object... args) {
            Log.e("Job", String.format(text, args));
        }

        @Override
        public void v(String text, Object... args) {
            Log.v("Job", String.format(text, args));
        }
    };

    /**
     * The handler runs callbacks on the main thread, and addJobInBackground keeps the enqueue off
     * it. Matching uses exact Uri equality, so a notification for a row URI, such as rec_ch with
     * an id appended, matches none of the branches.
     */
    ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri.equals(Uri.parse("content://com.elrotro.bk.provider/analyze_data"))) {
                Logger.i("统计数据变化");
            } else if (uri.equals(Uri.parse("content://com.elrotro.bk.provider/rec_ch")) ||
                    uri.equals(Uri.parse("content://com.elrotro.bk.provider/rec_class")) ||
                    uri.equals(Uri.parse("content://com.elrotro.bk.provider/rec_wrong"))) {

                Logger.i("学习记录数据变化");
                SyncScheduler.getInstance(context).addJobInBackground(new StudyLogSyncJob(SpUtils.getString(context, "SP_UID_KEY")));
            } else if (uri.equals(Uri.parse("content://com.elrotro.bk.provider/update_class").buildUpon().appendPath("update").build()) ||
                    uri.equals(Uri.parse("content://com.elrotro.bk.provider/update_ch").buildUpon().appendPath("update").build())) {

                Logger.i("关卡课程记录数据变化");
                // The table name passed to the SqlJet helper follows the URI that fired:
                // "update_class" or "update_ch".
                if(uri.equals(Uri.parse("content://com.elrotro.bk.provider/update_class").buildUpon().appendPath("update").build())){
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_class");
                }else{
                    SqljetDatabaseOpenHelper.getInstance().notifyObservers("update_ch");
                }
                SyncScheduler.getInstance(context).addJobInBackground(new CourseRecordSyncJob(SpUtils.getString(context, "SP_UID_KEY")));
            } else if (uri.equals(Uri.parse("content://com.elrotro.bk.provider/ch_coin"))) {

                Logger.i("课程获取麦币记录变化");
                SyncScheduler.getInstance(context).addJobInBackground(new CoinSyncJob(SpUtils.getString(context, "SP_UID_KEY")));

            }
        }
    };
}
