package com.elrotro.mgarden;

import com.elrotro.backend.BackendServer;
import com.elrotro.mgarden.job.SyncScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Field;

/** Runs the app under Robolectric; the device's GL is stood in for by ShadowAndroidGraphics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowAndroidGraphics.class)
public abstract class AppTestBase {
    /** The backend stand-in, one for all tests: each test uses its own uids. */
    protected static BackendServer backend;

    @Before
    public void pointAtBackend() throws IOException {
        if (backend == null) {
            backend = BackendServer.startAsProxy();
        }
        backend.useAsProxy();
    }

    /** The device's EGL probe (native): a host part. */
    @Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
    public static class ShadowAndroidGraphics {
        @Implementation
        protected boolean checkGL20() {
            return true;
        }
    }

    /** One app process per test: the next test's application starts its own scheduler. */
    @After
    public void endProcess() throws Exception {
        Field field = SyncScheduler.class.getDeclaredField("instance");
        field.setAccessible(true);
        SyncScheduler scheduler = (SyncScheduler) field.get(null);
        if (scheduler != null) {
            Thread stopper = new Thread(scheduler::destroy); // not allowed on the main thread
            stopper.start();
            stopper.join(5000);
        }
        field.set(null, null);
    }

    /** Waits up to 10 s for a condition set by other threads, running the main looper meanwhile. */
    public static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** The text of the latest toast, shown in the app's toast layout. */
    public static String toastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(com.elrotro.bk.R.id.content)).getText().toString();
    }

    /** Launches the app and returns the bridge its game holds. */
    public static com.elrotro.mgarden.utils.bridge.HostBridge launchBridge() {
        org.robolectric.Robolectric.buildActivity(AndroidLauncher.class).setup();
        return ((com.elrotro.mgarden.game.GameApplicationListener) com.badlogic.gdx.Gdx.app.getApplicationListener()).getHostBridge();
    }
}
