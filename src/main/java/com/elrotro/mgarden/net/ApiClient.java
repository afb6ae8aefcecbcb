/*
 * Sends form posts and file uploads to the server over one shared OkHttp client. Each request
 * method builds its body from the caller's map after addCommonParams adds device and app fields.
 * It then tags the request with its URL and sets the URL-encoded User-Agent prepared in the static
 * block. post blocks and returns the Response for the caller to read and close. postWithJob,
 * postWithCallback and uploadFile enqueue the call and report through the given callback.
 */
package com.elrotro.mgarden.net;

import android.os.Build;
import android.text.TextUtils;

import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.utils.AppUtils;
import com.elrotro.mgarden.utils.DeviceUtils;
import com.elrotro.mgarden.utils.UniqueIdUtils;
import com.elrotro.mgarden.utils.netutils.NetUtils;
import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApiClient {
    static String userAgent = "";
    private static String channel;

    static {
        try {
            // Example: model "AB 7", product "ab7", SDK 30, version name "1.2" and code 12 give
            // "AB 7_ab7_30_1.2_12", which encodes to "AB+7_ab7_30_1.2_12". If encoding throws, the
            // agent stays empty.
            userAgent = URLEncoder.encode(Build.MODEL + "_" + Build.PRODUCT +
                    "_" + Build.VERSION.SDK_INT + "_" + BuildConfig.VERSION_NAME + "_" + BuildConfig.VERSION_CODE, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared client pools connections for all requests; connect, read and write each time out
     * after 20 seconds, and failed connections are retried.
     */
    static OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .followSslRedirects(NetUtils.clientSetting)
            .followRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Runs on the calling thread, so it cannot be used from Android's main thread, and the caller
     * owns the Response and must close it. With a null map the body is an empty form and no common
     * fields are sent.
     */
    public static Response post(String url, Map<String, String> params) throws IOException {
        Logger.i("请求地址：%s", url);
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        if (params != null) {
            params = addCommonParams(params);
            for (String key : params.keySet()) {
                bodyBuilder.add(key, params.get(key));
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build())
                .tag(url)
                .addHeader("User-Agent", userAgent)
                .build();

        Call call = client.newCall(request);
        return call.execute();
    }

    /**
     * Builds the same request as post but enqueues it on OkHttp's dispatcher; the returned Call
     * can be used to cancel it.
     */
    public static Call postWithJob(String url, Map<String, String> params,
                                       JsonCallback jsonHttpResponseHandler) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        if (params != null) {
            params = addCommonParams(params);
            for (String key : params.keySet()) {
                bodyBuilder.add(key, params.get(key));
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build())
                .tag(url)
                .addHeader("User-Agent", userAgent)
                .build();

        Call call = client.newCall(request);
        call.enqueue(jsonHttpResponseHandler);
        return call;
    }

    /**
     * Differs from postWithJob only in taking a plain OkHttp Callback.
     */
    public static Call postWithCallback(String url, Map<String, String> params,
                                            Callback jsonHttpResponseHandler) {
        Logger.i("请求地址：%s", url);
        FormBody.Builder bodyBuilder = new FormBody.Builder();

        if (params != null) {
            params = addCommonParams(params);
            for (String key : params.keySet()) {
                bodyBuilder.add(key, params.get(key));
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build())
                .tag(url)
                .addHeader("User-Agent", userAgent)
                .build();

        Call call = client.newCall(request);
        call.enqueue(jsonHttpResponseHandler);
        return call;
    }

    /**
     * Writes into and returns the caller's own map, so the caller sees the added fields
     * afterwards, and any of its keys with the same names, such as location, are overwritten. The
     * channel is looked up once and cached; an empty result is looked up again on the next call.
     */
    static Map<String, String> addCommonParams(Map<String, String> params) {

        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getChannel(MGardenApplication.instance);
        }

        params.put("app_pkg_name", nonNull(BuildConfig.APPLICATION_ID));
        params.put("app_channel", nonNull(channel));
        params.put("mac", nonNull(AppUtils.getMacAddress()));
        params.put("deviceImei", nonNull(AppUtils.getImei(MGardenApplication.instance)));
        params.put("Location", nonNull(UniqueIdUtils.getLocation()));
        params.put("location", nonNull(UniqueIdUtils.getLocation()));
        params.put("client_version", "" + BuildConfig.VERSION_CODE);
        params.put("accountType","50");
        params.put("deviceVersion", "" + Build.PRODUCT);
        params.put("diviceId", nonNull(DeviceUtils.deviceId));
        params.put("deviceType", "Android");
        params.put("client_type", "2");

        // keep the token out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        if (loggedParams.containsKey("token")) {
            loggedParams.put("token", "***");
        }
        Logger.i(loggedParams.toString());
        return params;
    }

    /**
     * Maps both null and empty to "", so the form builders are not given a null value.
     */
    static String nonNull(String str){
        return TextUtils.isEmpty(str) ? "" : str;
    }

    /**
     * The file goes into a form part named "headPortrait" as raw bytes, after the text fields;
     * like postWithJob, the call is asynchronous.
     */
    public static Call uploadFile(String url, File file, Map<String, String> params,
                                      JsonCallback jsonHttpResponseHandler) {
        Logger.i("请求地址：%s", url);
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (params != null) {
            params = addCommonParams(params);
            for (String key : params.keySet()) {
                requestBodyBuilder.addFormDataPart(key, params.get(key));
            }
        }

        requestBodyBuilder.addFormDataPart("headPortrait", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder()
                .url(url)
                .post(requestBodyBuilder.build())
                .tag(url)
                .addHeader("User-Agent", userAgent)
                .build();

        Call call = client.newCall(request);
        call.enqueue(jsonHttpResponseHandler);
        return call;
    }
}
