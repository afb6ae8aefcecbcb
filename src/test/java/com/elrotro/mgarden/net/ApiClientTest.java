/*
 * Drives ApiClient against the test backend through the JVM proxy with three calls: a blocking
 * form post, an asynchronous post whose callback must run on the main thread, and a multipart file
 * upload. Each test checks what the backend received, including the common parameters ApiClient
 * adds. The first test also checks that the log masks the token.
 */
package com.elrotro.mgarden.net;

import android.os.Looper;

import com.elrotro.mgarden.AppTestBase;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApiClientTest extends AppTestBase {

    /**
     * Runs before every test; user 7 with this token is the one the backend accepts.
     */
    @Before
    public void addUser() {
        backend.addUser("7", "secret-token");
    }

    /**
     * A form for an upload, holding the uid, the token and a data field with an empty cls list.
     */
    static Map<String, String> form(String uid, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("data", "{\"cls\":[]}");
        return params;
    }

    /** Waits for callbacks that JsonCallback posts to the main thread. */
    static <T> T await(List<T> results) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, running the main looper each time; if nothing
        // has arrived, get(0) throws IndexOutOfBoundsException.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void postDeliversTheFormWithCommonParamsAndMasksTheTokenInTheLog() throws Exception {
        // post blocks and returns the raw response; a result of 1 means the backend accepted the
        // token.
        Response response = ApiClient.post("http://www.example:80/das/gradeMarketAction_uploadClassStudyLog.do", form("7", "secret-token"));
        assertTrue(response.body().string().contains("\"result\":1"));
        Map<String, String> seen = backend.lastRequest("www.example/das/gradeMarketAction_uploadClassStudyLog.do");
        // The test form never set these parameters; ApiClient adds the package name, channel,
        // version code, the device id under the key diviceId, and the device type.
        assertEquals("com.elrotro.bk", seen.get("app_pkg_name"));
        assertEquals("official", seen.get("app_channel"));
        assertEquals("68", seen.get("client_version"));
        assertEquals(DeviceUtils.deviceId, seen.get("diviceId"));
        assertEquals("Android", seen.get("deviceType"));
        assertEquals(1, backend.uploads("7", "studyLog").size());

        StringBuilder log = new StringBuilder();
        // Joins every logged message, so the token check covers the whole request log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append('\n');
        }
        assertTrue(log.toString().contains("token=***"));
        assertFalse(log.toString().contains("secret-token"));
    }

    @Test
    public void postWithJobParsesTheAnswerOnTheMainThreadOrFails() throws Exception {
        final List<Object> results = new ArrayList<>();
        // With the wrong token the backend answers result 0. The answer still arrives through
        // onSuccess, and no coin upload is stored.
        ApiClient.postWithJob("http://www.example:80/das/gradeMarketAction_uploadCoin.do", form("7", "wrong"),
                new JsonCallback<BResponceBean>(BResponceBean.class) {
                    @Override
                    public void onSuccess(BResponceBean bean) {
                        // Adds a marker string instead of the bean when called off the main
                        // thread, so the cast in the next step fails.
                        results.add(Looper.myLooper() == Looper.getMainLooper() ? bean : "not on main thread");
                    }
                });
        BResponceBean refused = (BResponceBean) await(results);
        assertEquals(0, refused.getResult());
        assertTrue(backend.uploads("7", "coin").isEmpty());

        results.clear();
        // An unknown path must end in onFailure with an IOException rather than in onSuccess.
        ApiClient.postWithJob("http://www.example:80/unknown.do", form("7", "secret-token"),
                new JsonCallback<BResponceBean>(BResponceBean.class) {
                    @Override
                    public void onSuccess(BResponceBean bean) {
                        results.add(bean);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        results.add(e);
                    }
                });
        assertTrue(await(results) instanceof IOException);
    }

    @Test
    public void uploadFileDeliversTheMultipartFile() throws Exception {
        File file = new File(MGardenApplication.instance.getCacheDir(), "head.png");
        // An 8-byte file, so the backend's reply "8 bytes stored" matches the array length.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        final List<BResponceBean> results = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("uid", "7");
        params.put("token", "secret-token");
        ApiClient.uploadFile("http://www.example:80/app_file/userAction_uploadHeadPortrait.do", file, params,
                new JsonCallback<BResponceBean>(BResponceBean.class) {
                    @Override
                    public void onSuccess(BResponceBean bean) {
                        results.add(bean);
                    }
                });
        assertEquals("8 bytes stored", await(results).getDescription());
        // The stored bytes match exactly, and the multipart request also carries the common
        // parameters.
        assertArrayEquals(bytes, backend.file("7"));
        assertEquals("com.elrotro.bk", backend.lastRequest("_uploadHeadPortrait.do").get("app_pkg_name"));
    }
}
