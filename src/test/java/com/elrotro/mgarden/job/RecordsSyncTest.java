/*
 * Checks the course-record content provider and the sync jobs around it. It covers which writes
 * are marked for sync and notified, how chapter finishes change coins and experience, and how
 * server rows merge with pending local rows. It also covers how study logs, course records and
 * coins are uploaded and then deleted or marked as synced. Rows are read back through
 * CourseRecordSyncJob.readRows.
 */
package com.elrotro.mgarden.job;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.bridge.HostBridge;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.ayogame.algorithm.SqljetDatabaseOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class RecordsSyncTest extends AppTestBase {
    static final String BASE = "content://com.elrotro.bk.provider/";

    /**
     * Returns each row of a table for one uid as a column-to-text map, in the order readRows gives
     * them.
     */
    static List<Map<String, String>> rows(String table, String uid) {
        return CourseRecordSyncJob.readRows(MGardenApplication.instance, table, "uid = ?", uid);
    }

    /**
     * Arguments are column and value pairs, and an odd count throws
     * ArrayIndexOutOfBoundsException. Running the main looper afterwards lets anything the insert
     * posted to the main thread run before the test goes on.
     */
    static void insert(String uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        MGardenApplication.instance.getContentResolver().insert(Uri.parse(BASE + uri), values);
        shadowOf(MGardenApplication.instance.getMainLooper()).idle();
    }

    static Map<String, String> record(String... columnsAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            map.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return map;
    }

    /**
     * An insert or update under /init stores server data without notifying or marking it for sync.
     * A plain insert sets is_need_sync to 1 and notifies; an update_class write notifies under
     * update_class/update.
     */
    @Test
    public void storeMarksLocalWritesAndNotifiesButNotServerData() {
        ContentResolver resolver = MGardenApplication.instance.getContentResolver();
        final List<Uri> changes = new ArrayList<>();
        resolver.registerContentObserver(Uri.parse(BASE), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        insert("update_class/init", "uid", "s", "u_cls_id", "server");
        insert("update_class", "uid", "s", "u_cls_id", "local");
        insert("rec_ch", "uid", "s", "u_ch_id", "ch1");
        ContentValues comp = new ContentValues();
        comp.put("u_cls_is_comp", 1);
        resolver.update(Uri.parse(BASE + "update_class/init"), comp, "u_cls_id = ?", new String[]{"server"});
        assertEquals(Arrays.asList(Uri.parse(BASE + "update_class/update"), Uri.parse(BASE + "rec_ch")), changes);
        List<Map<String, String>> classes = rows("update_class", "s");
        // Row 0 is the server row: the /init update set its completion flag but kept is_need_sync
        // at 0. Row 1 is the local insert.
        assertEquals("0", classes.get(0).get("is_need_sync"));
        assertEquals("1", classes.get(0).get("u_cls_is_comp"));
        assertEquals("1", classes.get(1).get("is_need_sync"));
        try {
            resolver.insert(Uri.parse(BASE + "users"), comp);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Two finishes of chapter c1 for uid r, lasting 60 and 200 minutes. Each finish lowers the
     * coins still obtainable and logs one rec_ch, one rec_class and one ch_coin row.
     */
    @Test
    public void chapterFinishesKeepTheCoinAndExpRules() {
        HostBridge bridge = launchBridge();
        long start = System.currentTimeMillis() - 60_000;
        bridge.recordChapterFinish("r", "c1", start, 60 * 60_000);
        bridge.recordChapterFinish("r", "c1", start, 200 * 60_000);
        Map<String, String> ch = rows("update_ch", "r").get(0);
        Map<String, String> cls = rows("update_class", "r").get(0);
        assertEquals("81", ch.get("u_ch_coin_can_get")); // 100 * 0.9 * 0.9
        assertEquals("2", ch.get("u_ch_total_times"));
        assertEquals("81", cls.get("u_cls_coin_can_get"));
        assertEquals("2500", cls.get("u_cls_unlock_exp")); // 2 * 50 + 1000 + 10 * 200 minutes, capped
        assertEquals("1", cls.get("is_need_sync"));
        assertEquals(2, rows("rec_ch", "r").size());
        assertEquals(2, rows("rec_class", "r").size());
        // The ch_coin rows record 10 and then 9, so the second finish earns less than the first.
        assertEquals("10", rows("ch_coin", "r").get(0).get("u_ch_coin"));
        assertEquals("9", rows("ch_coin", "r").get(1).get("u_ch_coin"));

        // The server sends c1, which still has is_need_sync 1 locally, and a new c2 chapter; only
        // c2 is written, and it is stored as already synced.
        bridge.syncUpdateRecords(Arrays.asList(
                record("uid", "r", "u_cls_id", "c1", "u_ch_id", "ch1", "u_ch_coin_can_get", "3"),
                record("uid", "r", "u_cls_id", "c2", "u_ch_id", "ch1", "u_ch_coin_can_get", "3")),
                Arrays.asList(record("uid", "r", "u_cls_id", "c1", "u_cls_unlock_exp", "1")));
        assertEquals("81", rows("update_ch", "r").get(0).get("u_ch_coin_can_get")); // still to be synced: kept
        assertEquals("2500", rows("update_class", "r").get(0).get("u_cls_unlock_exp"));
        assertEquals("0", rows("update_ch", "r").get(1).get("is_need_sync"));
        // A zero-length finish of c2 lowers its coins locally, and the later server value of 50 is
        // then ignored while the row awaits sync.
        bridge.recordChapterFinish("r", "c2", start, 0);
        assertEquals("3", rows("update_ch", "r").get(1).get("u_ch_coin_can_get")); // (int) 2.7, floor 3
        bridge.syncUpdateRecords(Arrays.asList(record("uid", "r", "u_cls_id", "c2", "u_ch_id", "ch1", "u_ch_coin_can_get", "50")), null);
        assertEquals("3", rows("update_ch", "r").get(1).get("u_ch_coin_can_get"));

        // Two class rows load even though the only class row the server sent was c1, which stayed
        // local, so the c2 class row comes from the c2 finish.
        Map<String, List<Map<String, String>>> loaded = bridge.loadUpdateRecords("r");
        assertEquals(2, loaded.get("chs").size());
        assertEquals(2, loaded.get("cls").size());
        assertEquals("c1", loaded.get("cls").get(0).get("u_cls_id"));
    }

    /**
     * Uploads are accepted only when the backend knows the uid and token. Only accepted rows are
     * deleted, and nothing is sent while logged out.
     */
    @Test
    public void studyLogsAreUploadedThenDeletedOnlyForTheUserWithAGoodToken() throws Exception {
        launchBridge().saveUserInfo(new UserInfo("u14", "t14"));
        insert("rec_class", "uid", "u14", "u_cls_id", "c1");
        insert("rec_wrong", "uid", "other", "u_study_wrong_times", "2");
        // Waits for an upload request carrying uid u14, which the backend refuses because it does
        // not know that user yet.
        awaitTrue(() -> backend.lastRequest("_uploadClassStudyLog.do") != null
                && "u14".equals(backend.lastRequest("_uploadClassStudyLog.do").get("uid")));
        // The pause gives any delete that would follow the reply time to happen before the row
        // count is checked.
        Thread.sleep(300);
        assertEquals(1, rows("rec_class", "u14").size()); // unknown to the backend: refused with result 0, kept

        backend.addUser("u14", "t14");
        // A new chapter record triggers another upload, which also carries the class row kept from
        // the refused attempt; the other user's rec_wrong row is untouched.
        insert("rec_ch", "uid", "u14", "u_ch_id", "ch1");
        awaitTrue(() -> rows("rec_class", "u14").isEmpty() && rows("rec_ch", "u14").isEmpty());
        Map<String, Object> sent = backend.uploads("u14", "studyLog").get(0);
        assertEquals(1, ((List<?>) sent.get("cls")).size());
        assertEquals(1, ((List<?>) sent.get("ch")).size());
        assertEquals(1, rows("rec_wrong", "other").size());

        MGardenApplication.instance.logout();
        Map<String, String> last = backend.lastRequest("_uploadClassStudyLog.do");
        insert("rec_class", "uid", "u14", "u_cls_id", "c2");
        Thread.sleep(1500);
        // assertSame shows that no new upload request was recorded in the 1.5 s after logout.
        assertSame(last, backend.lastRequest("_uploadClassStudyLog.do"));
    }

    /**
     * Local update_class and update_ch inserts pass each table name to the database helper's
     * observers in insert order. They are then uploaded as a classRecord and marked with
     * is_need_sync 0.
     */
    @Test
    public void localCourseRecordsAreUploadedMarkedSyncedAndTheGameIsTold() throws Exception {
        final List<Object> told = new ArrayList<>();
        SqljetDatabaseOpenHelper.getInstance().addObserver((o, table) -> told.add(table));
        backend.addUser("u15", "t15");
        launchBridge().saveUserInfo(new UserInfo("u15", "t15"));
        insert("update_class", "uid", "u15", "u_cls_id", "c1", "u_cls_is_comp", "1");
        insert("update_ch", "uid", "u15", "u_cls_id", "c1", "u_ch_id", "ch2");
        // This is checked right after the inserts, without polling, so the notifications arrive
        // during the insert or the looper run that follows it.
        assertEquals(Arrays.asList("update_class", "update_ch"), told);
        awaitTrue(() -> "0".equals(rows("update_class", "u15").get(0).get("is_need_sync"))
                && "0".equals(rows("update_ch", "u15").get(0).get("is_need_sync")));
        Map<String, Object> sent = backend.uploads("u15", "classRecord").get(0);
        assertEquals("c1", ((List<Map<String, String>>) sent.get("cls")).get(0).get("u_cls_id"));
    }

    /**
     * A ch_coin row is uploaded under the cls_coin key and deleted locally once it is accepted.
     */
    @Test
    public void coinsAreUploadedThenDeleted() throws Exception {
        backend.addUser("u16", "t16");
        launchBridge().saveUserInfo(new UserInfo("u16", "t16"));
        insert("ch_coin", "uid", "u16", "u_time", "1001", "u_ch_coin", "9");
        awaitTrue(() -> rows("ch_coin", "u16").isEmpty());
        assertEquals("9", ((List<Map<String, String>>) backend.uploads("u16", "coin").get(0).get("cls_coin")).get(0).get("u_ch_coin"));
    }
}
