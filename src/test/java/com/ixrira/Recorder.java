/*
 * A fake HTTP transport for tests. It stores each execute call as a Call, in arrival order, and
 * answers it with the function given at construction. A test builds a client on it, drives that
 * client, and then reads the stored calls through last, requestLines or Call.json.
 */
package com.ixrira;

import com.ixrira.http.HttpTransport;
import com.ixrira.http.HttpTransportResponse;
import com.ixrira.json.IxriRaJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Test transport: records every request and answers through the given function. */
final class Recorder implements HttpTransport {

    /**
     * Only the length of this URL is used: requestLines cuts that many characters off every
     * recorded URL without checking the prefix.
     */
    static final String SANDBOX = "https://api-sandbox.ixrira.net";

    record Call(String method, String url, Map<String, String> headers, String body) {
        @SuppressWarnings("unchecked")
        Map<String, Object> json() throws Exception {
            // The cast fails with ClassCastException when the recorded body is JSON but not an
            // object, such as an array.
            return (Map<String, Object>) IxriRaJson.parse(body);
        }
    }

    final List<Call> calls = new ArrayList<>();
    private final Function<Call, HttpTransportResponse> answer;

    Recorder(Function<Call, HttpTransportResponse> answer) {
        this.answer = answer;
    }

    static Recorder json(String body) {
        return new Recorder(call -> HttpTransportResponse.okJson(body));
    }

    static Recorder status(int status, Map<String, String> headers, String body) {
        return new Recorder(call -> HttpTransportResponse.ofText(status, headers, body));
    }

    /** A sandbox client on the default base URL that sends through this recorder. */
    IxriRaClient client() {
        return IxriRaClient.builder().apiKey("cp_test_abc123").mockTransport(this).buildClient();
    }

    Call last() {
        // Throws IndexOutOfBoundsException when nothing has been recorded yet.
        return calls.get(calls.size() - 1);
    }

    List<String> requestLines() {
        // A call to SANDBOX + "/v1/wallet?x=1" becomes "GET /v1/wallet?x=1", so the query string
        // stays part of the line.
        return calls.stream().map(c -> c.method() + " " + c.url().substring(SANDBOX.length())).toList();
    }

    @Override
    public HttpTransportResponse execute(String method, String url, Map<String, String> headers, String body) {
        Call call = new Call(method, url, headers, body);
        calls.add(call);
        // The call is stored before the answer runs, so it is still recorded if the answer
        // function throws.
        return answer.apply(call);
    }
}
