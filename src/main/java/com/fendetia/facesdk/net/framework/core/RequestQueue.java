package com.fendetia.facesdk.net.framework.core;

import android.os.Handler;
import android.os.Looper;

import com.fendetia.facesdk.net.framework.base.Request;
import com.fendetia.facesdk.net.framework.base.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends each added request on a thread of its own over HttpURLConnection and calls its listener
 * on the main thread.
 */
public class RequestQueue {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addRequest(final Request request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private void perform(final Request request) {
        int code;
        Object data = null;
        String msg;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : ((Map<String, String>) request.headers).entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            String type = request.getBodyContentType();
            if (type != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", type);
                OutputStream out = conn.getOutputStream();
                request.writeBody(out);
                out.close();
            }
            code = conn.getResponseCode();
            msg = conn.getResponseMessage();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null)
                throw new IOException(code + " " + msg);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; )
                body.write(buf, 0, n);
            in.close();
            conn.disconnect();
            data = request.parseResponse(new Response(body.toByteArray()));
        } catch (IOException e) {
            code = -1;
            msg = e.toString();
        }
        final int errorCode = code;
        final Object result = data;
        final String message = msg;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onComplete(errorCode, result, message);
            }
        });
    }
}
