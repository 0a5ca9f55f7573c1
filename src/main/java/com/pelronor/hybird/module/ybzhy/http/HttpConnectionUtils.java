package com.pelronor.hybird.module.ybzhy.http;

import android.os.Handler;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends form POSTs to the face server off the UI thread, one at a time in the order they were
 * posted, and hands each reply to the handler as JSON tagged with "APIID". A failed connection,
 * an HTTP status other than 200 or a reply that is not JSON goes to the handler as an error.
 */
public class HttpConnectionUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler handler;

    public HttpConnectionUtils(Handler handler) {
        this.handler = handler;
    }

    public void post(final String url, final List<NameValuePair> params, final int apiId) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String reply = request(url, params, apiId);
                    handler.sendMessage(handler.obtainMessage(HttpHandler.DID_SUCCEED, reply));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(HttpHandler.DID_ERROR, e));
                }
            }
        });
    }

    /**
     * Runs the task on the handler's thread after the replies to every request posted before it,
     * so that it sees what those replies set.
     */
    public void post(final Runnable task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                handler.post(task);
            }
        });
    }

    private static String request(String url, List<NameValuePair> params, int apiId) throws Exception {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(reply.toString("UTF-8"));
            json.put("APIID", apiId);
            return json.toString();
        } finally {
            conn.disconnect();
        }
    }
}
