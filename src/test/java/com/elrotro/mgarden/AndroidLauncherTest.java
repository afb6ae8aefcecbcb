package com.elrotro.mgarden;

import android.content.ContentValues;
import android.net.Uri;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.elrotro.backend.BackendServer;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.observer.login.LoginObservable;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AndroidLauncherTest extends AppTestBase {

    @Test
    public void launchStartsTheGameWithABridgeAndTheSyncListener() throws Exception {
        backend.addUser("u1", "t1");
        {
            AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
            assertSame(launcher, Gdx.app);
            GameApplicationListener game = (GameApplicationListener) Gdx.app.getApplicationListener();
            game.getHostBridge().setKeepScreenOn(true);
            shadowOf(launcher.getMainLooper()).idle();
            assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            game.getHostBridge().saveUserInfo(new UserInfo("u1", "t1"));
            ContentValues row = new ContentValues();
            row.put("uid", "u1");
            row.put("u_cls_id", "c1");
            launcher.getContentResolver().insert(Uri.parse("content://com.elrotro.bk.provider/rec_class"), row);
            shadowOf(launcher.getMainLooper()).idle();
            awaitUploads(backend, "u1", "studyLog", 1);
        }
    }

    @Test
    public void aPageLoginIsSavedForTheAppAndLogoutClearsIt() {
        Robolectric.buildActivity(AndroidLauncher.class).setup();
        LoginObservable.getInstance().notifyObservers("{\"uid\":\"42\",\"token\":\"tk\"}");
        assertEquals("42", UserInfo.get().getUid());
        assertEquals("tk", UserInfo.get().getToken());
        MGardenApplication.instance.logout();
        assertNull(UserInfo.get());
    }

    static void awaitUploads(BackendServer backend, String uid, String kind, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (backend.uploads(uid, kind).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(count, backend.uploads(uid, kind).size());
    }
}
