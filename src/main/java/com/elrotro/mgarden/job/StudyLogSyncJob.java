/*
 * Uploads one user's locally stored study records (class, chapter and wrong-answer rows from the
 * content provider) to the server as a form post. SyncScheduler queues it when those tables
 * change. onRun checks the signed-in user in shared preferences, buildSyncData gathers rows
 * through the three query helpers, and ApiClient posts them. A positive server result hands the
 * same map to StudyLogCleanupJob. An HTTP failure is thrown so the job queue can run the job
 * again, up to the retry limit.
 */
package com.elrotro.mgarden.job;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.net.ApiClient;
import com.elrotro.mgarden.utils.CursorUtils;
import com.elrotro.mgarden.utils.SpUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StudyLogSyncJob extends Job {
    private String uid;

    public StudyLogSyncJob(String uid) {
        // Example: for uid "42" the single-instance id is "StudyLogSyncJob@42", so bursts of
        // change notifications for one user collapse into one pending job. The 600 ms delay lets
        // related writes land before the read, and the job waits for a network connection.
        super(new Params(0).singleInstanceBy(StudyLogSyncJob.class.getSimpleName() + "@" + uid)
                .addTags(StudyLogSyncJob.class.getSimpleName(), uid, StudyLogSyncJob.class.getSimpleName() + "@" + uid)
                .persist().delayInMs(600).requireNetwork());
        this.uid = uid;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Re-reading the signed-in uid lets a persisted job that outlives a logout or an account
        // switch end without uploading. It proceeds only when a token exists and the current uid
        // equals the one the job was queued for.
        String uid = SpUtils.getString(getApplicationContext(),"SP_UID_KEY");
        String token = SpUtils.getString(getApplicationContext(),"SP_TOKEN_KEY");
        if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)){
            return;
        }
        if(!TextUtils.equals(uid, this.uid)){
            return;
        }
        Map<String,List<Map<String,String>>> syncData = buildSyncData(uid);
        // buildSyncData puts all three lists, so these get calls return lists; when all three are
        // empty there is nothing to send.
        if(syncData.get("cls").size()+syncData.get("ch").size()+syncData.get("errs").size()<=0){
            return;
        }

        Logger.i("开始同步学习日志！");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SpUtils.getString(getApplicationContext(),"SP_UID_KEY"));
        params.put("token", SpUtils.getString(getApplicationContext(),"SP_TOKEN_KEY"));
        // The whole map goes as one JSON string in the data field, shaped like
        // {"cls":[...],"ch":[...],"errs":[...]}, next to uid and token; ApiClient adds the common
        // device fields.
        params.put("data", JSONObject.toJSONString(syncData));
        String url = "http://www.example:80/das/gradeMarketAction_uploadClassStudyLog.do";
        Response response = ApiClient.post(url, params);
        if (!response.isSuccessful()) {
            Logger.i("同步学习日志失败："+response.code()  + " " + response.message());
            response.close();
            // Throwing marks the run as failed so the queue may run it again; the response is
            // closed first because its body is not read on this path.
            throw new IOException("Unexpected code: " + response.code() + " " + response.message());
        }
        String json = response.body().string();
        BResponceBean responceBean = JSONObject.parseObject(json,BResponceBean.class);
        // Only result 1 counts as success; any other result is just logged and the job ends
        // normally, so it is not retried.
        if (responceBean.getResult() == 1) {
            Logger.i("同步学习日志成功！");
            // The cleanup job receives exactly the rows that were uploaded, not a fresh query.
            SyncScheduler.getInstance(getApplicationContext()).addJobInBackground(new StudyLogCleanupJob(syncData));
        }else {
            Logger.i("同步学习日志失败："+responceBean.getDescription());
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) { }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected int getRetryLimit() {
        // Allows up to three runs when onRun throws, for example on a non-2xx response or an
        // IOException from the post.
        return 3;
    }

    private Cursor queryClasses(String uid){
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.bk.provider/rec_class"),
                null,"uid = ?", new String[]{uid},null);
    }

    private Cursor queryChapters(String uid){
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.bk.provider/rec_ch"),
                null,"uid = ?", new String[]{uid},null);
    }

    private Cursor queryWrongs(String uid){
        return getApplicationContext().getContentResolver().query(Uri.parse("content://com.elrotro.bk.provider/rec_wrong"),
                null,"uid = ?",new String[]{uid},null);
    }

    /**
     * Each row becomes a map from column name to string value. Columns whose value is null or
     * empty are left out, so rows can have different key sets. A null cursor leaves its list
     * empty.
     */
    private Map<String,List<Map<String,String>>> buildSyncData(String uid){
        Map<String,List<Map<String,String>>> syncData = new HashMap<>(3);
        List<Map<String, String>> cls = new LinkedList<>();
        List<Map<String, String>> chs = new LinkedList<>();
        List<Map<String, String>> wrongs = new LinkedList<>();
        syncData.put("cls",cls);
        syncData.put("ch",chs);
        syncData.put("errs",wrongs);
        Cursor cursor = null;
        String[] columnNames = null;
        Map<String,String> item = null;
        //关卡课程记录
        cursor = queryClasses(uid);
        if(cursor != null){
            columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()){
                item =  new HashMap<>(6);
                cls.add(item);
                for(String columnName : columnNames){
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    if(!TextUtils.isEmpty(value)){
                        item.put(columnName,value);
                    }
                }
            }
        }
        CursorUtils.close(cursor);
        //章节课程记录
        cursor = queryChapters(uid);
        if(cursor != null){
            columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()){
                item = new HashMap<>(12);
                chs.add(item);
                for(String columnName : columnNames){
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    if(!TextUtils.isEmpty(value)){
                        item.put(columnName,value);
                    }
                }
            }
        }
        CursorUtils.close(cursor);
        //错题记录
        cursor = queryWrongs(uid);
        if(cursor != null){
            while (cursor.moveToNext()){
                columnNames = cursor.getColumnNames();
                item = new HashMap<>(7);
                wrongs.add(item);
                for(String columnName : columnNames){
                    String value = cursor.getString(cursor.getColumnIndex(columnName));
                    if(!TextUtils.isEmpty(value)){
                        item.put(columnName,value);
                        // A non-empty u_study_wrong_times is also copied under u_ch_wrong_times,
                        // so a value "3" yields both keys set to "3"; an empty value adds neither.
                        if("u_study_wrong_times".equals(columnName)){
                            item.put("u_ch_wrong_times",value);
                        }
                    }
                }
            }
        }
        CursorUtils.close(cursor);
        return syncData;
    }

}
