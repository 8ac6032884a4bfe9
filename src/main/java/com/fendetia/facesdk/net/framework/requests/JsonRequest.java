/*
 * Turns a raw HTTP response body into a JSONObject for the request framework, decoding the bytes
 * with the platform default charset.
 */
package com.fendetia.facesdk.net.framework.requests;

import com.fendetia.facesdk.net.framework.base.Request;
import com.fendetia.facesdk.net.framework.base.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends Request<JSONObject> {

    public JsonRequest(HttpMethod method, String url, RequestListener<JSONObject> listener) {
        super(method, url, listener);
    }

    @Override
    public JSONObject parseResponse(Response response) {
        String res = new String(response.getRawData());
        try {
            return new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the body is not valid JSON, so callers get null instead of an
        // exception.
        return null;
    }

}
