package com.elrotro.market;

import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a downloaded course module (course content is outside this code; GameActivity loads it from
 * classPath as classes/&lt;classId&gt;/&lt;classId&gt;.dex or classes/common/common.dex). Like a module, it starts
 * libgdx on its host activity; it keeps the host's calls in order in `calls`. It is compiled apart from the
 * app, by the test that places it.
 */
public class AndroidLauncher {
    public final List<String> calls = new ArrayList<>();

    public AndroidLauncher(AndroidApplication host) {
        host.initialize(new ApplicationAdapter() {
        }, new AndroidApplicationConfiguration());
        calls.add("started");
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }

    public void onBackPressed() {
        calls.add("onBackPressed");
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        calls.add("touch");
        return true;
    }

    public void finish() {
        calls.add("finish");
    }
}
