package com.tds.common.net;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** Small stand-in replacement for the HTTP client factory of the outside shared library com.tds.common, backed by OkHttp. */
public class TdsHttp {

    public static ClientBuilder newClientBuilder() {
        return new ClientBuilder();
    }

    /** Builds a Client; hands on to OkHttpClient.Builder. */
    public static class ClientBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public ClientBuilder addInterceptor(Interceptor interceptor) {
            builder.addInterceptor(interceptor);
            return this;
        }

        public Client build() {
            return new Client(builder.build());
        }
    }

    /** Wraps an OkHttpClient. */
    public static class Client {
        final OkHttpClient okHttpClient;

        Client(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
        }
    }
}
