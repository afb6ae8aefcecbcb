/*
 * Hosts a game module loaded at runtime from a dex file, and forwards activity lifecycle, back and
 * touch events to it through reflection. onCreate restores classId, uid, classPath and pyLevel
 * from the launching intent or from saved state, picks the dex path, builds the launcher instance
 * and caches its methods. Each forwarder then passes its cached method to invokeQuietly. The
 * activity also keeps the screen immersive and sums foreground time between onResume and onPause
 * for an analytics event sent in finish. It listens to a content provider for share results and to
 * broadcasts for video playback, records progress through the provider when the process crashes,
 * and ends the process when it finishes.
 */
package com.elrotro.mgarden.utils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.widget.VideoPlayerDialog;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class GameActivity extends AndroidApplication {

	private long totalTime;
	private long resumeTime;
	private String classId;
	private String classPath;
	private String uid;
	int pyLevel = -1;
	/**
	 * Static and created with Looper.myLooper() when the class is initialised, so it posts to the
	 * looper of the thread that first loads this class. Both the share observer and the delayed
	 * permission request run through it.
	 */
	static Handler uiHandler = new Handler(Looper.myLooper());
	/**
	 * Built from the dex-loaded class in onCreate. If loading fails it stays null, and every
	 * forwarded call then only logs.
	 */
	private Object launcherInstance;
	private Method onResumeMethod;
	private Method onPauseMethod;
	private Method onDestroyMethod;
	private Method onBackPressedMethod;
	private Method dispatchTouchEventMethod;
	private Method finishMethod;
	/**
	 * Optional callbacks for share results. Either may be null, and the observer then does nothing
	 * for that outcome.
	 */
	Runnable onSuccess;
	Runnable onFail;
	ContentObserver shareObserver = new ContentObserver(uiHandler) {

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Only the last path segment matters, compared case-insensitively: a change on
			// share/ok runs onSuccess, share/fail runs onFail, and anything else is ignored.
			if (uri.getLastPathSegment().equalsIgnoreCase("ok")) {
				if (onSuccess != null) {
					onSuccess.run();
				}
			} else if (uri.getLastPathSegment().equalsIgnoreCase("fail")) {
				if (onFail != null) {
					onFail.run();
				}
			}
		}
	};
	/**
	 * Posted from checkRecordAudioPermission with an 8 second delay and removed in onDestroy, so
	 * it fires only if the activity is still alive by then.
	 */
	final Runnable recordAudioPermissionCheck = new Runnable() {

		@Override
		public void run() {
			//无录音权限，重新弹权限
			ActivityCompat.requestPermissions(GameActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0x112);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered with notifyForDescendants set to true so that changes under the share path
		// reach shareObserver. It is unregistered in onDestroy.
		getContentResolver().registerContentObserver(Uri.parse("content://com.elrotro.bk.provider/share"), true, shareObserver);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Re-applies the flags whenever system UI visibility changes, so bars the user
				// brings back are hidden again.
				applyImmersiveMode(getWindow());
			}
		});
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		// Captured before it is replaced, so the crash handler can pass the crash on to it after
		// its own work.
		final UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				Cursor cursor = null;
				try {
					// Needs both classId and uid. If either is empty nothing is written, and the
					// error report below also needs uid.
					if (!TextUtils.isEmpty(classId) && !TextUtils.isEmpty(uid)) {
						ContentResolver cr = getContentResolver();
						cursor = cr.query(Uri.parse("content://com.elrotro.bk.provider/update_class"), null, "uid = ? AND u_cls_id = ?",
								new String[] { uid, classId }, null);
						if (cursor != null) {
							// Exactly one matching row is updated to completed. Zero or several
							// rows lead to inserting a new row with fixed values, and a null
							// cursor writes nothing.
							if (1 == cursor.getCount()) {
								ContentValues cv = new ContentValues();
								cv.put("u_cls_is_comp", 1);
								cr.update(Uri.parse("content://com.elrotro.bk.provider/update_class"), cv, "uid = ? AND u_cls_id = ?", new String[] { uid, classId });
							} else {
								ContentValues cv = new ContentValues();
								cv.put("uid", uid);
								cv.put("u_cls_id", classId);
								cv.put("u_cls_is_comp", 1);
								cv.put("u_cls_score_avg", 100);
								cv.put("u_cls_total_times", 1);
								cv.put("u_cls_total_time", 1000);
								cv.put("u_cls_coin_can_get", 100);
								cv.put("u_cls_unlock_exp", 100);
								cv.put("u_cls_max_exp", 3200);
								cv.put("u_cls_current_total_exp", 100);
								cr.insert(Uri.parse("content://com.elrotro.bk.provider/update_class"), cv);
							}
						}
						CursorUtils.close(cursor);
						// A pyLevel of -1 means no chapter was given. Otherwise the chapter id is
						// one-based, e.g. pyLevel 0 gives "ch1".
						if (-1 != pyLevel) {
							cursor = cr.query(Uri.parse("content://com.elrotro.bk.provider/update_ch"), null,
									"uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[] { uid, classId, "ch" + (pyLevel+1) }, null);
							if (cursor != null && 1 == cursor.getCount()) {
								ContentValues cv = new ContentValues();
								cv.put("u_ch_is_comp", 1);
								cr.update(Uri.parse("content://com.elrotro.bk.provider/update_ch"), cv,
										"uid=? AND u_cls_id = ? AND u_ch_id = ?", new String[] { uid, classId, "ch" + (pyLevel+1) });
							} else if (cursor != null) {
								ContentValues cv = new ContentValues();
								cv.put("uid", uid);
								cv.put("u_cls_id", classId);
								cv.put("u_ch_id", "ch" + (pyLevel+1));
								cv.put("u_ch_is_comp", 1);
								cv.put("u_ch_score_highest", 100);
								cv.put("u_ch_coin_can_get", 100);
								cv.put("u_ch_total_times", 1);
								cv.put("u_ch_total_time", 1000);
								cr.insert(Uri.parse("content://com.elrotro.bk.provider/update_ch"), cv);
							}
						}
						CursorUtils.close(cursor);
					}
				} catch (Exception e) {
				} finally {
					CursorUtils.close(cursor);
					// Runs whether or not the provider writes succeeded. The message is prefixed
					// with uid and '#', and the original throwable is kept as the cause.
					if (!TextUtils.isEmpty(uid)) {
						MobclickAgent.reportError(MGardenApplication.instance, new Throwable(uid + "#" + throwable.getMessage(), throwable));
					}
				}
				// Hands the crash to the previously installed handler, so the usual termination
				// still follows.
				defaultHandler.uncaughtException(thread, throwable);
			}
		});
		// Reads intent extras on a fresh start and saved state after recreation.
		// onSaveInstanceState writes the same four keys, and pyLevel defaults to -1 in both cases.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			classId = intent.getStringExtra("classId");
			uid = intent.getStringExtra("uid");
			classPath = intent.getStringExtra("classPath");
			pyLevel = intent.getIntExtra("pyLevel", -1);
		} else {
			classId = savedInstanceState.getString("classId");
			uid = savedInstanceState.getString("uid");
			classPath = savedInstanceState.getString("classPath");
			pyLevel = savedInstanceState.getInt("pyLevel", -1);
		}
		String dexPath;
		// classPath is concatenated without a separator, so it must end with one. For example,
		// classPath "/g/" with classId "exam" gives "/g/exam/exam.dex", while any id other than
		// mypet or exam (compared case-insensitively) gives "/g/common/common.dex".
		if (classId.equalsIgnoreCase("mypet") || classId.equalsIgnoreCase("exam")) {
			dexPath = classPath + classId + File.separator + classId + ".dex";
		} else {
			dexPath = classPath + "common" + File.separator + "common.dex";
		}
		/*************** 通过dex文件加载、运行程序 ***************/
		try {
			// Announces the class being launched. A failure to send is only logged and does not
			// stop loading.
			Intent lastIntent = new Intent("com.elrotro.game.launcher");
			lastIntent.putExtra("SP_LAST_LAUNCH_CLASS_ID", classId);
			sendBroadcast(lastIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// 构建自定义的dex classloader
			DexClassLoader classLoader = new DexClassLoader(dexPath, getCacheDir().getAbsolutePath(), null, getClassLoader());
			// 加载AndroidLauncher类
			Class<?> launcherClass = classLoader.loadClass("com.elrotro.market.AndroidLauncher");
			// The first public constructor is called with this activity as its only argument, so
			// the loaded class must expose one that accepts it.
			Constructor<?>[] constructors = launcherClass.getConstructors();
			launcherInstance = constructors[0].newInstance(this);
			try {
				// Sets bit 0x20000 in fastjson's default parser features only if some Feature has
				// that mask. Any error here is ignored.
				for (Feature f : Feature.values()) {
					if (131072 == f.mask) {
						JSON.DEFAULT_PARSER_FEATURE |= 0x20000;
					}
				}
			} catch (Exception e) {
			}

			// 反射获取该类方法
			onResumeMethod = launcherClass.getDeclaredMethod("onResume");
			// Each lookup uses getDeclaredMethod, which finds only methods declared on
			// AndroidLauncher itself, not inherited ones. A missing method throws and lands in the
			// catch below.
			onPauseMethod = launcherClass.getDeclaredMethod("onPause");
			onDestroyMethod = launcherClass.getDeclaredMethod("onDestroy");
			onBackPressedMethod = launcherClass.getDeclaredMethod("onBackPressed");
			dispatchTouchEventMethod = launcherClass.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
			finishMethod = launcherClass.getDeclaredMethod("finish");
		} catch (Exception e) {
			// Any failure while loading, constructing or looking up methods logs the dex path and
			// finishes the activity, skipping the permission check. finish then passes a possibly
			// null finishMethod to invokeQuietly, which only logs it.
			Log.e("dexPath", dexPath);
			e.printStackTrace();
			finish();
			return;
		}
		checkRecordAudioPermission();
	}

	private void checkRecordAudioPermission() {
		try {
			boolean hasPermission = PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission(
					Manifest.permission.RECORD_AUDIO, getPackageName());
			if (!hasPermission) {
				// Without the record-audio permission, the request is scheduled 8 seconds later
				// instead of being shown at once. With the permission, nothing is scheduled.
				uiHandler.postDelayed(recordAudioPermissionCheck, 8 * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("classId", classId);
		outState.putString("uid", uid);
		outState.putString("classPath", classPath);
		outState.putInt("pyLevel", pyLevel);
	}

	/**
	 * KitKat and later get sticky immersive mode. Older versions add low profile instead, which
	 * dims whatever bars remain visible.
	 */
	public void applyImmersiveMode(Window window) {
		// This snippet hides the system bars.
		int flags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Set the IMMERSIVE flag.
			// Set the content to appear under the system bars so that the
			// content doesn't resize when the system bars hide and show.
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			// We're running on a pre-KitKat device, so hide as much as we can
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}

		window.getDecorView().setSystemUiVisibility(flags);

	}

	/**
	 * setAccessible on a null method throws NullPointerException, which is caught and logged as
	 * "null", so forwarding before or after a failed load only logs.
	 */
	private void invokeQuietly(Method m) {
		try {
			m.setAccessible(true);
			m.invoke(launcherInstance);
		} catch (Exception e) {
			Log.w("invoke failed", (m == null ? "null" : m.getName()) + ": " + e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		// resumeTime marks the start of a foreground stretch, and onPause adds the elapsed time to
		// totalTime.
		resumeTime = System.currentTimeMillis();
		applyImmersiveMode(getWindow());
		super.onResume();
		invokeQuietly(onResumeMethod);
		sendBroadcast(new Intent("com.elrotro.bk.resume"));
		// Registered here and unregistered in onPause, so video requests are handled only while in
		// the foreground. The two calls must stay paired.
		IntentFilter intentFilter = new IntentFilter("com.elrotro.bk.video");
		registerReceiver(videoReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		totalTime += System.currentTimeMillis() - resumeTime;
		super.onPause();
		invokeQuietly(onPauseMethod);
		sendBroadcast(new Intent("com.elrotro.bk.pause"));
		unregisterReceiver(videoReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(shareObserver);
		uiHandler.removeCallbacks(recordAudioPermissionCheck);
		invokeQuietly(onDestroyMethod);
		// A finishing activity ends the whole process, while a destroy for recreation leaves it
		// running.
		if (isFinishing()) {
			System.exit(0);
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the loaded launcher alone decides what back does.
		invokeQuietly(onBackPressedMethod);
	}

	Handler watchDogHandler = null;

	/**
	 * Lazily starts a single background thread whose looper runs the delayed exit in finish. Later
	 * calls reuse it.
	 */
	void startWatchDog() {
		if (watchDogHandler == null) {
			HandlerThread ht = new HandlerThread("watchDog");
			ht.start();
			watchDogHandler = new Handler(ht.getLooper());
		}
	}

	@Override
	public void finish() {
		try {
			HashMap<String, String> props = new HashMap<String, String>();
			// Counts whole minutes of foreground time, truncated: 150000 ms becomes "2". Analytics
			// errors are ignored.
			props.put("time", (totalTime / 60000) + "");
			props.put("classId", classId);
			props.put("uid", uid);
			MobclickAgent.onEvent(MGardenApplication.instance, "open_clazz_event", props);
		} catch (Exception e) {
		}
		invokeQuietly(finishMethod);
		super.finish();
		// The exit is posted to the watchdog thread rather than uiHandler, so it fires 500 ms
		// later regardless of the UI thread's queue.
		startWatchDog();
		watchDogHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.exit(0);
			}
		}, 500);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			// A true result means the launcher consumed the event. A false result, a null method
			// or any exception falls through to normal dispatch.
			if ((Boolean) dispatchTouchEventMethod.invoke(launcherInstance, event)) {
				return true;
			}
		} catch (Exception e) {
		}
		return super.dispatchTouchEvent(event);
	}

	BroadcastReceiver videoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.elrotro.bk.video".equalsIgnoreCase(intent.getAction())) {
				// A missing videoType counts as 0. Types 0 and 1 each play a different provider
				// video in a new dialog on the UI thread, and other values are ignored.
				int type = intent.getIntExtra("videoType", 0);
				if (type == 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new VideoPlayerDialog(GameActivity.this).play(Uri.parse("content://com.elrotro.bk.provider/assets/videos/five_minutes_attention.mp4"));
						}
					});
				} else if (1 == type) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new VideoPlayerDialog(GameActivity.this).play(Uri.parse("content://com.elrotro.bk.provider/assets/videos/time_out.mp4"));
						}
					});
				}
			}
		}
	};
}
