/*
 * Wraps the exam server's HTTP endpoints with OkHttp, building a fresh client for each call
 * through createHttpClient. fetchAllBookInfo and fetchQuestions run synchronously and return the
 * response body as a String, or null on a non-success status or any exception, so callers must
 * check for null and should keep these calls off the main thread. Book info is passed through
 * BitPermuteBase64Codec.decode2, while the book id sent for questions goes through
 * BitPermuteBase64Codec.encode. createCalcOrder hands back the raw Response instead of a String.
 */
package com.pelvelin.cfaexam.util;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    /**
     * baseUrl serves the API calls; cfaBaseUrl is used only by resolveUrl. The system properties
     * cfaexam.baseUrl and cfaexam.cfaBaseUrl point them at another server.
     */
    private static String baseUrl = System.getProperty("cfaexam.baseUrl", "https://exam-server.example");
    private static String cfaBaseUrl = System.getProperty("cfaexam.cfaBaseUrl", "http://exam-server.example/cfa");

    public static String fetchAllBookInfo() {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(baseUrl + "/book/query-all-book-info.do");
            builder.get();
            Request request = builder.build();
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it, so the success path needs no
                // explicit close.
                return BitPermuteBase64Codec.decode2(response.body().string());
            }
            // Reached only on a non-success status; the response is closed so its connection is
            // released before null is returned.
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String resolveUrl(String path) {
        return cfaBaseUrl + path;
    }

    public static String fetchQuestions(int bookId) {
        try {
            // The id is turned into a String, then encoded before it goes into the form field.
            String encrypted = BitPermuteBase64Codec.encode("" + bookId);
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("bookId", encrypted);
            FormBody formBody = formBuilder.build();

            Request.Builder builder = new Request.Builder();
            builder.url(baseUrl + "/book/query-questions-by-book-id.do");
            builder.post(formBody);
            Request request = builder.build();
            OkHttpClient client = createHttpClient();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // Unlike fetchAllBookInfo, the body is returned as received, with no decode step.
                return response.body().string();
            }
            response.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Response createCalcOrder(String orderData) {
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("orderData", orderData);
            FormBody formBody = formBuilder.build();

            Request.Builder builder = new Request.Builder();
            builder.url(baseUrl + "/member/create-calc-order.do");
            builder.post(formBody);
            Request request = builder.build();
            OkHttpClient client = createHttpClient();

            // The Response is returned whatever its status, and the caller owns it and must close
            // it. Any exception is swallowed silently and yields null.
            return client.newCall(request).execute();
        }
        catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Connect and write wait up to 15 seconds and reads up to 30. A timeout throws inside the
     * caller's try block and ends as null.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }
}
