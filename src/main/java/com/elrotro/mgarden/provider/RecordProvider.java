/*
 * A content provider over a local SQLite database of study records, with six tables created on
 * first open. Each URI names its table in the first path segment, and table rejects any other
 * name. Inserts and updates pass through markLocal, which flags local edits of update_class and
 * update_ch for upload. Writes that change rows are announced through notifyChange, except on
 * /init paths. openAssetFile serves files from the app's assets under /assets/.
 */
package com.elrotro.mgarden.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 学习记录库 content://com.elrotro.bk.provider/&lt;表名&gt;
 * <p>
 * 经 update_class、update_ch 写入的是本地修改：标记 is_need_sync = 1 并通知 &lt;表名&gt;/update；
 * 经 &lt;表名&gt;/init 写入的是服务器数据：不标记也不通知。其他表通知自己的 URI。
 * assets/... 读取应用的 assets 文件。
 */
public class RecordProvider extends ContentProvider {
    /**
     * The sync jobs write out this same prefix by hand, so both must change together.
     */
    static final String BASE_URI = "content://com.elrotro.bk.provider/";
    /**
     * Local writes to these tables are flagged for upload and announced under table/update.
     */
    static final List<String> UPDATE_TABLES = Arrays.asList("update_class", "update_ch");
    static final String[] SCHEMA = {
            "CREATE TABLE update_class (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, "
                    + "u_cls_is_comp INTEGER DEFAULT 0, u_cls_score_avg INTEGER, u_cls_total_times INTEGER DEFAULT 0, "
                    + "u_cls_total_time INTEGER DEFAULT 0, u_cls_coin_can_get INTEGER, u_cls_unlock_exp INTEGER, "
                    + "u_cls_max_exp INTEGER, u_cls_current_total_exp INTEGER, is_need_sync INTEGER DEFAULT 0)",
            "CREATE TABLE update_ch (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT, "
                    + "u_ch_is_comp INTEGER DEFAULT 0, u_ch_score_highest INTEGER, u_ch_coin_can_get INTEGER, "
                    + "u_ch_total_times INTEGER DEFAULT 0, u_ch_total_time INTEGER DEFAULT 0, is_need_sync INTEGER DEFAULT 0)",
            "CREATE TABLE rec_class (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, "
                    + "u_be_start_time INTEGER, u_be_end_time INTEGER, u_cls_study_time INTEGER)",
            "CREATE TABLE rec_ch (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT, "
                    + "u_be_start_time INTEGER, u_be_end_time INTEGER, u_be_ch_is_exist INTEGER, u_ch_score INTEGER, "
                    + "u_ch_wrong_times INTEGER, u_ch_coin INTEGER)",
            "CREATE TABLE rec_wrong (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT, "
                    + "u_question_id TEXT, u_study_wrong_times INTEGER)",
            "CREATE TABLE ch_coin (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, u_cls_id TEXT, u_ch_id TEXT, "
                    + "u_time INTEGER, u_ch_coin INTEGER)"};
    /**
     * table accepts only these names, so a table added to SCHEMA must be listed here too.
     */
    static final List<String> TABLES = Arrays.asList("update_class", "update_ch", "rec_class", "rec_ch", "rec_wrong", "ch_coin");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database is records.db at version 1. SQLiteOpenHelper runs onCreate, and so every
        // SCHEMA statement in order, only when the file is first created on the first database
        // call.
        helper = new SQLiteOpenHelper(getContext(), "records.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    static String table(Uri uri) {
        // Only the first segment counts. .../update_class/init gives update_class, while an empty
        // path gives an empty name and, like .../share/ok, an IllegalArgumentException.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return table;
    }

    static boolean isServerData(Uri uri) {
        // True only when the second segment is exactly init, as in .../update_ch/init;
        // .../update_ch/update is not server data.
        return uri.getPathSegments().size() > 1 && "init".equals(uri.getPathSegments().get(1));
    }

    /** 本地修改的关卡、章节记录需要同步到服务器 */
    static ContentValues markLocal(Uri uri, ContentValues values) {
        // The values are copied before the flag is added, so the caller's ContentValues are left
        // untouched. For example, an update through .../update_ch stores is_need_sync = 1, while
        // through .../update_ch/init the values are stored as given.
        if (!isServerData(uri) && UPDATE_TABLES.contains(table(uri))) {
            values = new ContentValues(values);
            values.put("is_need_sync", 1);
        }
        return values;
    }

    void notifyChange(Uri uri) {
        if (isServerData(uri)) {
            return;
        }
        String table = table(uri);
        // rec_ch announces .../rec_ch, while update_class announces .../update_class/update.
        Uri changed = Uri.parse(BASE_URI + table + (UPDATE_TABLES.contains(table) ? "/update" : ""));
        getContext().getContentResolver().notifyChange(changed, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, markLocal(uri, values));
        // SQLite insert returns -1 on failure, which becomes a null result with no notification.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The returned URI uses the bare table path, so an insert at .../update_class/init with
        // new id 7 gives .../update_class/7.
        return ContentUris.withAppendedId(Uri.parse(BASE_URI + table(uri)), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // Observers are notified only when rows were removed, and a delete through /init is never
        // announced.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), markLocal(uri, values), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        // For example, .../assets/img/a.png opens img/a.png from the app's assets; any other path
        // gives FileNotFoundException.
        if (path == null || !path.startsWith("/assets/")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            // openFd works only for assets stored uncompressed. Its IOException is rethrown as
            // FileNotFoundException, the type this method may throw.
            return getContext().getAssets().openFd(path.substring("/assets/".length()));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
