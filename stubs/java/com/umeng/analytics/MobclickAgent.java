package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Umeng analytics, which no registry serves: events and errors are kept in memory
 * (newest last) instead of being uploaded.
 */
public class MobclickAgent {
    public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

    public static void onEvent(Context context, String eventId) {
        events.add(new Object[]{eventId, null});
    }

    public static void onEvent(Context context, String eventId, String label) {
        events.add(new Object[]{eventId, label});
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        events.add(new Object[]{eventId, new HashMap<>(map)});
    }

    public static void reportError(Context context, Throwable error) {
        events.add(new Object[]{"error", error});
    }
}
