package com.fendetia.facesdk.net.framework.requests;

import com.fendetia.facesdk.net.framework.entity.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A POST whose body is its MultipartEntity; the answer is passed on as text.
 */
public class MultipartRequest extends StringRequest {

    private final MultipartEntity entity = new MultipartEntity();

    public MultipartRequest(String url, RequestListener<String> listener) {
        super(HttpMethod.POST, url, listener);
    }

    public MultipartEntity getMultiPartEntity() {
        return entity;
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType();
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        entity.writeTo(out);
    }
}
