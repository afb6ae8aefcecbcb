package com.elrotro.backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend (its servers can't be had here): one small HTTP server on 127.0.0.1 that
 * does the work of every URL the app posts to. It knows the accounts added with addUser, checks uid and
 * token, keeps what each user uploads and answers from it. The app reaches it through the JVM proxy setting
 * (http.proxyHost / http.proxyPort, which OkHttp follows), so no host name in the app changes.
 */
public class BackendServer {
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    /** uploads per user and kind: study logs, class records, coins */
    private final Map<String, List<JSONObject>> uploads = new HashMap<>();
    /** goods ids each user ordered, in order */
    private final Map<String, List<String>> orders = new HashMap<>();
    /** popup configured per goods id: openMode, url */
    private final Map<String, Object[]> popups = new HashMap<>();
    /** files uploaded per user */
    private final Map<String, byte[]> files = new HashMap<>();
    /** every request: its form fields, and host + path under "request" */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free port and points this JVM's HTTP traffic at it. */
    public static BackendServer startAsProxy() throws IOException {
        BackendServer backend = new BackendServer();
        backend.server.start();
        backend.useAsProxy();
        return backend;
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void addUser(String uid, String token) {
        tokens.put(uid, token);
    }

    public synchronized void setPopup(String goodsId, int openMode, String url) {
        popups.put(goodsId, new Object[]{openMode, url});
    }

    public synchronized List<JSONObject> uploads(String uid, String kind) {
        List<JSONObject> list = uploads.get(uid + "/" + kind);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
    }

    public synchronized List<String> orders(String uid) {
        List<String> list = orders.get(uid);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** The last request to a URL ending in urlEnd, or null. */
    public Map<String, String> lastRequest(String urlEnd) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).get("request").endsWith(urlEnd)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    public synchronized byte[] file(String uid) {
        return files.get(uid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new LinkedHashMap<>();
        byte[] file = null;
        if (contentType.startsWith("multipart/form-data")) {
            file = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), form);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), form);
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> seen = new LinkedHashMap<>(form);
        seen.put("request", exchange.getRequestHeaders().getFirst("Host") + path);
        requests.add(seen);

        JSONObject answer;
        synchronized (this) {
            answer = answer(path, form, file);
        }
        byte[] out = answer == null ? new byte[0] : answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> form, byte[] file) {
        if (path.equals("/")) { // the pay host's ping: common params only
            return result(1, "ok");
        }
        if (!path.endsWith(".do")) {
            return null;
        }
        String uid = form.get("uid");
        if (uid == null || uid.isEmpty()) {
            return result(-1, "请先登录");
        }
        if (!tokens.containsKey(uid) || !tokens.get(uid).equals(form.get("token"))) {
            return result(0, "登录已失效，请重新登录");
        }
        if (path.endsWith("_uploadClassStudyLog.do")) {
            return store(uid, "studyLog", form.get("data"));
        } else if (path.endsWith("_uploadClassRecord.do")) {
            return store(uid, "classRecord", form.get("data"));
        } else if (path.endsWith("_uploadCoin.do")) {
            return store(uid, "coin", form.get("data"));
        } else if (path.endsWith("/payAction_buyKernel.do")) {
            return order(uid, form);
        } else if (path.endsWith("/gameAction_getPopupWindow.do")) {
            return popup(uid, form.get("goodId"));
        } else if (path.endsWith("_uploadHeadPortrait.do") && file != null) {
            files.put(uid, file);
            return result(1, file.length + " bytes stored");
        }
        return null;
    }

    private JSONObject store(String uid, String kind, String data) {
        JSONObject json;
        try {
            json = JSONObject.parseObject(data);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null) {
            return result(0, "no data");
        }
        String key = uid + "/" + kind;
        if (!uploads.containsKey(key)) {
            uploads.put(key, new ArrayList<JSONObject>());
        }
        uploads.get(key).add(json);
        return result(1, "stored " + uploads.get(key).size());
    }

    private JSONObject order(String uid, Map<String, String> form) {
        String goodsId = form.containsKey("goodsId") ? form.get("goodsId") : form.get("goodId");
        if (goodsId == null || goodsId.isEmpty()) {
            return result(0, "没有选择商品");
        }
        if (!orders.containsKey(uid)) {
            orders.put(uid, new ArrayList<String>());
        }
        orders.get(uid).add(goodsId);
        String orderId = UUID.randomUUID().toString().replace("-", "");
        JSONObject orderInfo = new JSONObject(true);
        orderInfo.put("orderId", orderId);
        orderInfo.put("requestId", orderId);
        orderInfo.put("prepayid", orderId);
        orderInfo.put("productName", goodsId);
        orderInfo.put("productDesc", goodsId);
        orderInfo.put("amount", "1.00");
        orderInfo.put("partnerid", "1900000109");
        orderInfo.put("noncestr", UUID.randomUUID().toString().substring(0, 8));
        orderInfo.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        orderInfo.put("package", "Sign=WXPay");
        orderInfo.put("validTime", 30);
        orderInfo.put("sdkChannel", 1);
        orderInfo.put("sign", Integer.toHexString((uid + goodsId + orderId).hashCode()));
        JSONObject answer = result(1, "ok");
        answer.put("orderInfo", orderInfo.toJSONString());
        answer.put("list", new ArrayList<>(orders.get(uid)));
        return answer;
    }

    private JSONObject popup(String uid, String goodsId) {
        Object[] popup = popups.get(goodsId);
        if (popup == null || !orders(uid).contains(goodsId)) {
            return result(0, "no popup");
        }
        JSONObject answer = result(1, "ok");
        answer.put("openMode", popup[0]);
        answer.put("url", popup[1]);
        return answer;
    }

    private static JSONObject result(int result, String description) {
        JSONObject json = new JSONObject(true);
        json.put("result", result);
        json.put("description", description);
        return json;
    }

    private static void parseForm(String body, Map<String, String> form) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Reads the text parts into form and returns the file part's bytes. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> form) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            if (headers.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
