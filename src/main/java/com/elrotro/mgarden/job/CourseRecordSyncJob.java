/*
 * Background job that sends one user's pending course and chapter records to the server and then
 * clears their pending flag. onRun reads rows with is_need_sync = 1 from update_class and
 * update_ch through readRows and posts them with upload. On a result of 1 it sets is_need_sync
 * back to 0 row by row. readRows and upload are package statics that CoinSyncJob also uses.
 */
package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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

/**
 * 上传本地修改过（is_need_sync = 1）的关卡、章节记录，成功后标记为已同步
 */
public class CourseRecordSyncJob extends Job {
    private String uid;

    public CourseRecordSyncJob(String uid) {
        // Uses the same queue settings as CoinSyncJob: one waiting job per uid, persisted, a 600
        // ms delay and a network requirement.
        super(new Params(0).singleInstanceBy(CourseRecordSyncJob.class.getSimpleName() + "@" + uid)
                .addTags(CourseRecordSyncJob.class.getSimpleName(), uid, CourseRecordSyncJob.class.getSimpleName() + "@" + uid)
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
        // Ends without work when no one is logged in or when the stored user is not the one this
        // job was made for.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) || !TextUtils.equals(uid, this.uid)) {
            return;
        }
        Map<String, List<Map<String, String>>> syncData = new HashMap<>(2);
        syncData.put("cls", readRows(getApplicationContext(), "update_class", "uid = ? AND is_need_sync = 1", uid));
        syncData.put("chs", readRows(getApplicationContext(), "update_ch", "uid = ? AND is_need_sync = 1", uid));
        // If neither table has pending rows, no request is sent.
        if (syncData.get("cls").size() + syncData.get("chs").size() <= 0) {
            return;
        }

        Logger.i("开始同步关卡课程记录！");
        // The data field is JSON with keys cls and chs, each an array of row maps from readRows.
        BResponceBean responceBean = upload("http://www.example:80/das/gradeMarketAction_uploadClassRecord.do", uid, token, syncData);
        if (responceBean.getResult() != 1) {
            Logger.i("同步关卡课程记录失败：" + responceBean.getDescription());
            return;
        }
        ContentResolver resolver = getApplicationContext().getContentResolver();
        ContentValues synced = new ContentValues();
        synced.put("is_need_sync", 0);
        // The /init path matters here. The provider treats it as server data, so is_need_sync = 0
        // is kept and no change is announced. Through the plain table URI, markLocal would set the
        // flag back to 1 and the rows would be sent again on every run.
        for (Map<String, String> cls : syncData.get("cls")) {
            resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_class/init"), synced,
                    "uid = ? AND u_cls_id = ?", new String[]{uid, cls.get("u_cls_id")});
        }
        for (Map<String, String> ch : syncData.get("chs")) {
            // Chapter rows are matched by uid, class id and chapter id together.
            resolver.update(Uri.parse("content://com.elrotro.bk.provider/update_ch/init"), synced,
                    "uid = ? AND u_cls_id = ? AND u_ch_id = ?", new String[]{uid, ch.get("u_cls_id"), ch.get("u_ch_id")});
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

    /** 以当前用户上传数据，返回服务器的结果 */
    static BResponceBean upload(String url, String uid, String token, Object data) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        // The request carries form fields uid, token and data, where data is the JSON text of the
        // given object.
        params.put("data", JSONObject.toJSONString(data));
        Response response = ApiClient.post(url, params);
        // A non-2xx reply is closed and turned into an IOException, which leaves the job to the
        // queue's retry handling within getRetryLimit.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code: " + response.code() + " " + response.message());
        }
        return JSONObject.parseObject(response.body().string(), BResponceBean.class);
    }

    /** 读出表中符合条件的行，每行为 列名 -> 非空值 */
    static List<Map<String, String>> readRows(Context context, String table, String selection, String... args) {
        List<Map<String, String>> rows = new LinkedList<>();
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.elrotro.bk.provider/" + table),
                null, selection, args, null);
        // A null cursor yields an empty list.
        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>(columnNames.length);
                rows.add(row);
                for (int i = 0; i < columnNames.length; i++) {
                    // Empty and null values are skipped. For example, a row with uid u1, u_cls_id
                    // c3 and a NULL u_cls_score_avg becomes a map with uid and u_cls_id but no
                    // score key.
                    if (!TextUtils.isEmpty(cursor.getString(i))) {
                        row.put(columnNames[i], cursor.getString(i));
                    }
                }
            }
        }
        CursorUtils.close(cursor);
        return rows;
    }
}
