package com.fendetia.facesdk.net.framework.base;

/**
 * The body of an answer as it came over the wire.
 */
public class Response {

    private final byte[] rawData;

    public Response(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
