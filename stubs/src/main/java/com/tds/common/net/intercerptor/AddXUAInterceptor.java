package com.tds.common.net.intercerptor;

import com.tds.common.net.XUAParams;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Small stand-in replacement for the X-UA interceptor of the outside shared library
 * com.tds.common: adds header "X-UA" = URL-encoded "k=v&k=v" of the params.
 */
public class AddXUAInterceptor implements Interceptor {

    private final XUAParams params;

    public AddXUAInterceptor(XUAParams params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.getParams().entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        String xua = URLEncoder.encode(sb.toString(), "UTF-8");
        return chain.proceed(chain.request().newBuilder().header("X-UA", xua).build());
    }
}
