/*
 * An OkHttp callback that parses a reply body into a BResponceBean subtype and hands the result or
 * any failure to the main thread. onResponse turns a non-2xx code, a null parse result or a parse
 * exception into an IOException. Each reply therefore ends in exactly one of onSuccess or
 * onFailure(IOException), both run on the main looper.
 */
package com.elrotro.mgarden.net;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.elrotro.mgarden.bean.BResponceBean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * 把响应体按 JSON 解析成 T，在主线程回调；HTTP 错误或解析失败走 onFailure
 */
public abstract class JsonCallback<T extends BResponceBean> implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Class<T> clazz;

    public JsonCallback(Class<T> clazz) {
        this.clazz = clazz;
    }

    public abstract void onSuccess(T t);

    /**
     * Does nothing by default; subclasses override it to handle failures.
     */
    public void onFailure(IOException e) {
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code: " + response.code() + " " + response.message());
            }
            final T t = JSONObject.parseObject(response.body().string(), clazz);
            if (t == null) {
                throw new IOException("Empty response");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(t);
                }
            });
        } catch (IOException e) {
            onFailure(call, e);
        } catch (RuntimeException e) {
            // Runtime errors from parsing are wrapped so they take the same failure path instead
            // of escaping on OkHttp's thread.
            onFailure(call, new IOException(e.getMessage(), e));
        } finally {
            // The reply is closed on every path, after its body has been read.
            response.close();
        }
    }
}
