/*
 * The Builder uses the TdsHttp.Client's OkHttpClient, or a fresh one without interceptors when
 * none is set; getAsync adds the queries and headers to each GET and parses the body with Gson
 * into the TypeRef's type, so an empty body gives null.
 */
package com.tds.common.net;

import com.google.gson.Gson;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.exceptions.FlowException;

import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Small stand-in replacement for the API client of the outside shared library com.tds.common: a
 * GET through OkHttp whose JSON answer is parsed with Gson, delivered as a lazy Observable.
 */
public class TdsApiClient {

    private final String baseUrl;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    private TdsApiClient(String baseUrl, OkHttpClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    /**
     * Requests baseUrl + url when subscribed. A non-2xx answer fails with
     * FlowException(httpCode, message); an IO or parse failure fails with that exception.
     */
    public <T> Observable<T> getAsync(final TypeRef<T> type, final String url,
                                      final Map<String, String> queries, final Map<String, String> headers) {
        return new Observable<>(rx.Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                HttpUrl.Builder urlBuilder = HttpUrl.get(baseUrl + url).newBuilder();
                if (queries != null) {
                    for (Map.Entry<String, String> e : queries.entrySet()) {
                        urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                    }
                }
                Request.Builder request = new Request.Builder().url(urlBuilder.build()).get();
                if (headers != null) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        request.header(e.getKey(), e.getValue());
                    }
                }
                try (Response response = client.newCall(request.build()).execute()) {
                    if (!response.isSuccessful()) {
                        String message = response.message().isEmpty() ? "HTTP " + response.code() : response.message();
                        throw new FlowException(response.code(), message);
                    }
                    ResponseBody body = response.body();
                    return gson.fromJson(body != null ? body.string() : "", type.getType());
                }
            }
        }));
    }

    /** Builds a TdsApiClient. */
    public static class Builder {
        private String baseUrl = "";
        private TdsHttp.Client tdsClient;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client tdsClient) {
            this.tdsClient = tdsClient;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(baseUrl, tdsClient != null ? tdsClient.okHttpClient : new OkHttpClient());
        }
    }
}
