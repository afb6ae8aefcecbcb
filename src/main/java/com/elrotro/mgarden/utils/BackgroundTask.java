/*
 * Extends AsyncTask only to share one cached thread pool, which creates threads on demand and
 * reuses idle ones.
 */
package com.elrotro.mgarden.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public static final Executor EXECUTOR = Executors.newCachedThreadPool();
}
