/*
 * Sends blocking HTTP requests through one shared HttpClient and returns the response body as a
 * string whatever the status code. Each public method only builds its request, and send performs
 * it and turns checked exceptions into unchecked ones.
 */
package com.aliyun.ext.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * HTTP 请求工具，均返回响应体
 *
 */
public class HttpUtils {

    /**
     * One client serves every request; HttpClient instances are immutable and can be used from
     * many threads.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static String get(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    /**
     * 以 application/json 提交 json
     */
    public static String post(String url, String json) {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /**
     * 以 application/x-www-form-urlencoded 提交表单，值按 UTF-8 编码
     */
    public static String postFormData(String url, Map<String, String> params) {
        // Only values are percent-encoded, with spaces becoming +; keys are sent as given, an
        // empty map gives an empty body, and a null value throws.
        String form = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private static String send(HttpRequest.Builder request) {
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
