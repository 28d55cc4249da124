package com.ixrira.http;

import java.util.Map;

/**
 * Injectable transport used for HTTP calls.
 */
@FunctionalInterface
public interface HttpTransport {

    /**
     * Executes a synchronous HTTP request.
     *
     * @param method  HTTP method (GET, POST, ...)
     * @param url     request URL
     * @param headers request headers
     * @param body    request body, or {@code null}
     * @return the response
     * @throws Exception any transport-level failure
     */
    HttpTransportResponse execute(
            String method,
            String url,
            Map<String, String> headers,
            String body
    ) throws Exception;
}
