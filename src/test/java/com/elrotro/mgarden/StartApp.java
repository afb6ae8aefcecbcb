/*
 * Manual run that asserts nothing. It starts its own backend server, adds a demo user, launches
 * the app and prints what started. It then saves the demo user, inserts one study record and
 * prints what the backend received.
 */
package com.elrotro.mgarden;

import android.content.ContentValues;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.elrotro.backend.BackendServer;
import com.elrotro.mgarden.game.GameApplicationListener;
import com.elrotro.mgarden.utils.netutils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test suite): starts the backend stand-in, launches the app
 * under Robolectric and prints what started.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // This backend is separate from the shared one the base class starts, and it is stopped at
        // the end.
        BackendServer backend = BackendServer.startAsProxy();
        backend.addUser("demo", "demo-token");
        System.out.println("backend stand-in on 127.0.0.1:" + backend.getPort() + " (JVM HTTP proxy)");
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
        GameApplicationListener game = (GameApplicationListener) Gdx.app.getApplicationListener();
        System.out.println("started " + launcher.getClass().getName() + ", Gdx.app is the launcher: " + (Gdx.app == launcher));
        System.out.println("game " + game.getClass().getSimpleName() + " holds " + game.getHostBridge().getClass().getSimpleName()
                + " (version " + game.getHostBridge().getVersionName() + ", channel " + game.getHostBridge().getChannel() + ")");

        // Saving the demo user lets the following record insert be uploaded under that uid.
        game.getHostBridge().saveUserInfo(new UserInfo("demo", "demo-token"));
        ContentValues row = new ContentValues();
        row.put("uid", "demo");
        row.put("u_cls_id", "demo-class");
        launcher.getContentResolver().insert(Uri.parse("content://com.elrotro.bk.provider/rec_class"), row);
        shadowOf(launcher.getMainLooper()).idle();
        // Polls up to 200 times at 50 ms, about 10 s, and stops once an upload appears; if none
        // arrives, an empty list is printed and nothing fails.
        for (int i = 0; i < 200 && backend.uploads("demo", "studyLog").isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("SyncScheduler listens: a study record reached the backend as " + backend.uploads("demo", "studyLog"));
        backend.stop();
    }
}
