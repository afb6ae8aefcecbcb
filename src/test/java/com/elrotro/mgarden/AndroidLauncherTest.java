/*
 * Launches the app under Robolectric and checks the wiring around the game. It checks that the
 * launcher becomes Gdx.app, that the game's bridge reaches the window, that a new study record is
 * uploaded for the saved user, and that a page login is stored and then cleared on logout.
 */
package com.elrotro.mgarden;

import android.content.ContentValues;
import android.net.Uri;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.ui.web.WebViewActivityTest;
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
        // The backend must know u1 with token t1; otherwise the later upload would be refused.
        backend.addUser("u1", "t1");
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        assertSame(launcher, Gdx.app);
        GameApplicationListener game = (GameApplicationListener) Gdx.app.getApplicationListener();
        game.getHostBridge().setKeepScreenOn(true);
        // The window flag is checked only after the queued main-thread work has run.
        shadowOf(launcher.getMainLooper()).idle();
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        game.getHostBridge().saveUserInfo(new UserInfo("u1", "t1"));
        ContentValues row = new ContentValues();
        row.put("uid", "u1");
        row.put("u_cls_id", "c1");
        // Inserting a rec_class row for the saved user through the content provider starts the
        // upload.
        launcher.getContentResolver().insert(Uri.parse("content://com.elrotro.bk.provider/rec_class"), row);
        shadowOf(launcher.getMainLooper()).idle();
        // The upload runs off the main thread, so the test polls until exactly one studyLog upload
        // has arrived.
        awaitTrue(() -> backend.uploads("u1", "studyLog").size() == 1);
    }

    @Test
    public void aPageLoginIsSavedForTheAppAndLogoutClearsIt() throws Exception {
        Robolectric.buildActivity(AndroidLauncher.class).setup();
        WebViewActivity page = WebViewActivityTest.open("http://www.app.example/login.html", WebViewActivity.class);
        // The page's JavaScript login call carries the uid and token as a JSON string.
        WebViewActivityTest.js(page, "login", "{\"uid\":\"42\",\"token\":\"tk\"}");
        assertEquals("42", UserInfo.get().getUid());
        assertEquals("tk", UserInfo.get().getToken());
        MGardenApplication.instance.logout();
        assertNull(UserInfo.get());
    }
}
