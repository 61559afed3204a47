/*
 * Sends POST requests through one shared OkHttpClient. Plain forms, forms with a file and forms
 * with raw bytes all go through execute, which adds the headers, runs the call synchronously and
 * returns the body text, or null on failure. The calling thread blocks for the whole call, so
 * callers must run off the main thread.
 */
package com.torderia.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {

    /**
     * One client is shared by every call, so connections and thread pools are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    //表单提交
    public static String post(String url, Map<String, String> headers, Map<String, String> map) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries with null values are left out of the form rather than sent empty.
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return execute(url, headers, builder.build());
    }

    public static String postImage(String url, Map<String, String> headers, Map<String, String> map, String fileName, String mediaType, File file) {
        // The file is streamed from disk when the request is written, not read into memory here.
        return execute(url, headers, multipart(map, fileName, RequestBody.create(file, MediaType.parse(mediaType))));
    }

    public static String postBytes(String url, Map<String, String> headers, Map<String, String> map, String fileName, String mediaType, byte[] bytes) {
        return execute(url, headers, multipart(map, fileName, RequestBody.create(bytes, MediaType.parse(mediaType))));
    }

    //表单字段加一个名为file的文件
    private static RequestBody multipart(Map<String, String> map, String fileName, RequestBody fileBody) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // Example: map {a=1, b=null} with fileName x.jpg gives the parts "a" and then "file" with
        // filename x.jpg.
        builder.addFormDataPart("file", fileName, fileBody);
        return builder.build();
    }

    //返回响应内容，失败时为null
    private static String execute(String url, Map<String, String> headers, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // header() replaces any earlier value of the same name, so each key is sent once.
            builder.header(entry.getKey(), entry.getValue());
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            // Non-2xx codes and a missing body both give null, just as an IOException does.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // The body is read while the response is still open; try-with-resources closes it
            // afterwards.
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
