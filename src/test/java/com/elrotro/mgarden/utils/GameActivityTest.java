/*
 * Tests GameActivity, which loads a course module from a file under the bridge's external files
 * path and forwards lifecycle, back and touch calls to it. ShadowDexLoading replaces
 * BaseDexClassLoader so that file is read as a jar of ordinary class files; placeModule compiles
 * the module source once, keeps the jar bytes and writes them to a class id's module path;
 * startGame saves a user, asks the bridge to start the game and builds the activity from the
 * resulting intent; calls reads the list of calls the loaded module records. Tests cover driving
 * the module, videos, the crash handler's records and finishing when no module loads.
 */
package com.elrotro.mgarden.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.bridge.HostBridge;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.widget.VideoPlayerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import dalvik.system.BaseDexClassLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every BaseDexClassLoader created during these tests use it.
 */
@Config(shadows = GameActivityTest.ShadowDexLoading.class)
public class GameActivityTest extends AppTestBase {

    /** The device's dex loading (a host part): reads the module's class files from its file. */
    @Implements(BaseDexClassLoader.class)
    public static class ShadowDexLoading {
        /**
         * Loader built from the module file; all class lookups of the shadowed loader go through
         * it.
         */
        private ClassLoader module;

        /**
         * Replaces the constructor: the optimized directory and library search path are ignored
         * and dexPath is taken as a single file path whose jar is read with the given parent.
         */
        @Implementation
        protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
                throws Exception {
            module = new URLClassLoader(new URL[]{new File(dexPath).toURI().toURL()}, parent);
        }

        @Implementation
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // loadClass asks the parent first, so a class present in both the app and the module
            // file resolves to the parent's copy.
            return module.loadClass(name);
        }
    }

    /**
     * Jar bytes built by the first placeModule call and reused by later ones, so the compiler runs
     * once per test run.
     */
    static byte[] moduleJar;

    /** Compiles the course module stand-in apart from the app and places it where the bridge's classPath points. */
    static void placeModule(HostBridge bridge, String path) throws Exception {
        if (moduleJar == null) {
            File classes = Files.createTempDirectory("module").toFile();
            // The compiler gets the test class path, preferring the one Surefire passes, so the
            // module compiles against the app's classes without being among them; a non-zero
            // compiler result fails the test.
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", classPath,
                    "stubs/module/com/elrotro/market/AndroidLauncher.java"));
            File jar = new File(classes, "module.jar");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                // Only files in com/elrotro/market are packed, under their package path, which is
                // where URLClassLoader looks them up.
                for (String name : new File(classes, "com/elrotro/market").list()) {
                    out.putNextEntry(new ZipEntry("com/elrotro/market/" + name));
                    out.write(Files.readAllBytes(new File(classes, "com/elrotro/market/" + name).toPath()));
                }
            }
            moduleJar = Files.readAllBytes(jar.toPath());
        }
        // The file goes to classes/ plus the given relative path under the external files path,
        // parent directories first; a file already there is overwritten.
        File file = new File(bridge.getExternalFilesPath() + "classes/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), moduleJar);
    }

    static ActivityController<GameActivity> startGame(HostBridge bridge, String classId, int level) {
        // The user is saved before the start request, and the controller comes back not yet
        // created, so each test chooses how far to drive the activity.
        bridge.saveUserInfo(new UserInfo("29", "t29"));
        bridge.startGameWithLevel(classId, level);
        Intent intent = shadowOf(MGardenApplication.instance).getNextStartedActivity();
        return Robolectric.buildActivity(GameActivity.class, intent);
    }

    static List<String> calls(GameActivity game) throws Exception {
        // Reads the private launcherInstance field and then the module's public calls field; the
        // unchecked cast requires that field to hold a list of strings.
        Field field = GameActivity.class.getDeclaredField("launcherInstance");
        field.setAccessible(true);
        Object module = field.get(game);
        return (List<String>) module.getClass().getField("calls").get(module);
    }

    @Test
    public void loadsTheModuleFromItsFileAndDrivesIt() throws Exception {
        final List<String> launched = new ArrayList<>();
        // Records the class id each launcher broadcast carries.
        MGardenApplication.instance.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                launched.add(intent.getStringExtra("SP_LAST_LAUNCH_CLASS_ID"));
            }
        }, new IntentFilter("com.elrotro.game.launcher"));
        HostBridge bridge = launchBridge();
        placeModule(bridge, "exam/exam.dex");
        ActivityController<GameActivity> controller = startGame(bridge, "exam", -1).setup();
        GameActivity game = controller.get();
        assertFalse(game.isFinishing());
        game.onBackPressed();
        assertTrue(game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        controller.pause();
        // The module sees start and resume from setup, then back, the touch that
        // dispatchTouchEvent reports as handled, and pause, in that order.
        assertEquals(Arrays.asList("started", "onResume", "onBackPressed", "touch", "onPause"), calls(game));

        // A second class id, c7, loads from common/common.dex; each game start broadcasts its
        // class id, delivered once the main looper runs.
        placeModule(bridge, "common/common.dex");
        assertEquals(Arrays.asList("started", "onResume"), calls(startGame(bridge, "c7", -1).setup().get()));
        shadowOf(game.getMainLooper()).idle();
        assertEquals(Arrays.asList("exam", "c7"), launched);

        Bundle saved = new Bundle(); // the game recreated from its saved state loads the same module
        controller.saveInstanceState(saved);
        assertFalse(Robolectric.buildActivity(GameActivity.class, game.getIntent()).setup(saved).get().isFinishing());
    }

    @Test
    public void playsTheVideosItIsAskedFor() throws Exception {
        HostBridge bridge = launchBridge();
        placeModule(bridge, "common/common.dex");
        GameActivity game = startGame(bridge, "c8", -1).setup().get();
        // Video types 0 and 1 each open a VideoPlayerDialog playing a video served by the app's
        // own content provider, which must be able to open that asset.
        for (int type = 0; type < 2; type++) {
            game.sendBroadcast(new Intent("com.elrotro.bk.video").putExtra("videoType", type));
            shadowOf(game.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof VideoPlayerDialog);
            ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            String uri = shadowOf((VideoView) content.getChildAt(0)).getVideoURIString();
            assertEquals(type == 0 ? "content://com.elrotro.bk.provider/assets/videos/five_minutes_attention.mp4"
                    : "content://com.elrotro.bk.provider/assets/videos/time_out.mp4", uri);
            assertNotNull(game.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r"));
        }
    }

    @Test
    public void aCrashMarksTheClassAndLevelComplete() throws Exception {
        // The default handler is set to a no-op first; after setup the default handler is the one
        // GameActivity installs, which the test then calls directly.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
        HostBridge bridge = launchBridge();
        placeModule(bridge, "common/common.dex");
        startGame(bridge, "c9", 2).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash while class c9 runs at level 2 writes, for user 29, a class record with 100
        // coins to get and a chapter record for ch3.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        Map<String, List<Map<String, String>>> records = bridge.loadUpdateRecords("29");
        assertEquals("100", records.get("cls").get(0).get("u_cls_coin_can_get")); // inserted
        assertEquals("ch3", records.get("chs").get(0).get("u_ch_id"));
        // After the chapter is recorded as finished, a second crash updates the existing class
        // record instead of adding one and marks it complete.
        bridge.recordChapterFinish("29", "c9", System.currentTimeMillis(), 0);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        records = bridge.loadUpdateRecords("29");
        assertEquals(1, records.get("cls").size()); // updated
        assertEquals("1", records.get("cls").get(0).get("u_cls_is_comp"));
    }

    @Test
    public void finishesWhenTheModuleCannotBeLoaded() throws Exception {
        final List<Integer> exits = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> { });
        // The security manager allows every permission but turns each System.exit into a recorded
        // status and a thrown exception, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() { // GameActivity exits the process after finishing
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit trapped");
            }
        });
        try {
            HostBridge bridge = launchBridge();
            placeModule(bridge, "exam/exam.dex");
            // With only the exam module placed, starting mypet finishes the activity during
            // create; the exit follows on the main looper within a second and is recorded once.
            assertTrue(startGame(bridge, "mypet", -1).create().get().isFinishing());
            shadowOf(MGardenApplication.instance.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            awaitTrue(() -> exits.size() == 1);
        } finally {
            // Removed in finally so later tests run without the exit trap even when an assertion
            // fails.
            System.setSecurityManager(null);
        }
    }
}
