package com.belreno.alertstar.httpsModule;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.List;

/**
 * Shared HTTP client for the SMS gateway. Calls block, so callers run them on a worker thread.
 */
public class RestClient {
    private static RestClient instance;
    private final OkHttpClient client = new OkHttpClient();

    private RestClient() { }

    public static synchronized RestClient getInstance() {
        if (instance == null) instance = new RestClient();
        return instance;
    }

    /**
     * Posts the pairs as an application/x-www-form-urlencoded form and returns the response body,
     * whatever the status code, since the gateway reports errors in the body ("ERROR: ...").
     */
    public String postRequest(String url, List<NameValuePair> params) throws IOException {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (NameValuePair pair : params) {
            form.add(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
}
