/*
 * Wraps one shared Gson instance for turning objects into JSON and back, plus a reader that
 * collects a stream's bytes into a string.
 */
package com.synovex.locationlibrary.util;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String ConvertStream2Json(InputStream inputStream) throws IOException {
        // Bytes are gathered first and decoded once at the end, so a UTF-8 character split across
        // two 4096-byte reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Closes the caller's stream once it has been read to the end.
        inputStream.close();
        return out.toString("UTF-8");
    }

    public static String createJsonString(Object value) {
        return gson.toJson(value);
    }

    /**
     * Gson returns null for null or empty input.
     */
    public static <T> T getBeanFromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
