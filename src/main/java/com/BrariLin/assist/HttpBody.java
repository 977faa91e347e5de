/*
 * Collects string fields for a request body and builds it in one of two forms chosen by
 * Config.isDebug. In debug mode the fields become plain multipart parts. Otherwise they go into a
 * JSON object whose text NEncrypt.encode turns into a single "body" field.
 */
package com.BrariLin.assist;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBody {
    private final JSONObject body = new JSONObject();
    private final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public HttpBody add(String key, String value) throws JSONException {
        if (value == null) {
            value = "";
        }

        // A null value has already become an empty string, and each ampersand gets a backslash, so
        // "a&b" becomes "a\&b".
        if (value.contains("&")){
            value = value.replace("&","\\&");
        }

        if (Config.isDebug) {
            multipartBuilder.addFormDataPart(key,value);
        }else {
            body.put(key, value);
        }

        return this;
    }

    public RequestBody build() {
        RequestBody requestBody;
        if (Config.isDebug) {
            requestBody = multipartBuilder.build();
        }else {
            requestBody = new FormBody.Builder().add("body",NEncrypt.encode(body.toString())).build();
        }
        return requestBody;
    }

    public String getText(){
        return NEncrypt.encode(body.toString());
    }

    public MultipartBody.Builder getMultipartBuilder(){

        if (!Config.isDebug){
            // Each call appends another "body" part.
            multipartBuilder.addFormDataPart("body", NEncrypt.encode(body.toString()));
        }

        return multipartBuilder;
    }

}
