package com.fendetia.facesdk.net.framework.core;

public final class SimpleNet {

    public static RequestQueue newRequestQueue() {
        return new RequestQueue();
    }
}
