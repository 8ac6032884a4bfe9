package com.fendetia.facesdk.net.framework.base;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request. The queue sends it off the main thread and hands parseResponse's result to
 * the listener on the main thread; errorCode is the HTTP status, or -1 when the request could not
 * be made or read.
 */
public abstract class Request<T> {

    public enum HttpMethod {
        GET, POST
    }

    public interface RequestListener<T> {
        void onComplete(int errorCode, T data, String msg);
    }

    public final HttpMethod method;
    public final String url;
    public final RequestListener<T> listener;
    public final Map<String, String> headers = new HashMap<String, String>();

    public Request(HttpMethod method, String url, RequestListener<T> listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
    }

    public abstract T parseResponse(Response response);

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Content type of the body, or null when the request has none. */
    public String getBodyContentType() {
        return null;
    }

    public void writeBody(OutputStream out) throws IOException {
    }
}
