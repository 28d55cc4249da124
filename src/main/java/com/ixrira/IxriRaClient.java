/*
 * Builds a client for the IxriRa API from a config and sends every resource call through one
 * request path. The constructor checks the API key prefix against the environment, settles the
 * base URL and host, and fixes the timeout and retry limits before creating the resource groups,
 * each of which is given this client. request, requestRaw and requestBytes differ only in how they
 * read a response body. All three call executeWithRetries, which validates the path, checks DNS,
 * adds auth headers and retries, and they map any non-2xx status to a typed exception through
 * raiseTypedError. A per-instance or class-wide mock transport can take the place of the JDK
 * HttpClient.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaAuthenticationException;
import com.ixrira.exception.IxriRaConflictException;
import com.ixrira.exception.IxriRaException;
import com.ixrira.exception.IxriRaForbiddenException;
import com.ixrira.exception.IxriRaNetworkException;
import com.ixrira.exception.IxriRaNotFoundException;
import com.ixrira.exception.IxriRaRateLimitException;
import com.ixrira.exception.IxriRaServerException;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.http.HttpTransport;
import com.ixrira.http.HttpTransportResponse;
import com.ixrira.json.IxriRaJson;
import com.ixrira.resource.CheckoutResource;
import com.ixrira.resource.PaymentsResource;
import com.ixrira.resource.PayoutsResource;
import com.ixrira.resource.QrResource;
import com.ixrira.resource.QuotesResource;
import com.ixrira.resource.RefundsResource;
import com.ixrira.resource.SettlementsResource;
import com.ixrira.resource.WalletResource;
import com.ixrira.security.DnsResolver;
import com.ixrira.security.SecretRedactor;
import com.ixrira.security.SsrfValidator;
import com.ixrira.webhook.WebhookVerifier;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The primary entry point for the IxriRa Java SDK.
 *
 * <p>Typical usage:</p>
 *
 * <pre>{@code
 * IxriRaClient client = new IxriRaClient(
 *     IxriRaConfig.builder()
 *         .apiKey("cp_live_xxx")
 *         .environment(IxriRaEnvironment.LIVE)
 *         .build()
 * );
 * }</pre>
 *
 * <p>Security measures applied to every request:</p>
 * <ul>
 *   <li>Request path validation against the configured base URL.</li>
 *   <li>Host DNS resolution verification.</li>
 *   <li>HTTP redirects block (HTTP 3xx) to prevent token leakage.</li>
 * </ul>
 */
public final class IxriRaClient implements AutoCloseable {

    /**
     * Sent in the User-Agent header of every request.
     */
    public static final String VERSION = "1.0.0";

    private final String apiKey;
    private final IxriRaEnvironment environment;
    private final String baseUrl;
    /**
     * hostname, isIpLiteral and isLocalAllowedHost come from base URL validation, or from fixed
     * defaults, and are passed to the DNS check before each request.
     */
    private final String hostname;
    private final boolean isIpLiteral;
    private final boolean isLocalAllowedHost;
    private final boolean allowLocalTesting;
    private final Duration timeout;
    private final int maxRetries;

    private final HttpClient httpClient;
    /**
     * Volatile so that a resolver or transport swapped in through the setters below is seen by
     * requests running on other threads.
     */
    private volatile DnsResolver dnsResolver;
    private volatile HttpTransport mockTransport;
    /**
     * Set by close and checked at the start of every request.
     */
    private volatile boolean closed;

    // Resource groups
    public final QuotesResource quotes;
    public final PaymentsResource payments;
    public final CheckoutResource checkout;
    public final QrResource qr;
    public final RefundsResource refunds;
    public final SettlementsResource settlements;
    public final WalletResource wallet;
    public final PayoutsResource payouts;
    public final WebhookVerifier webhooks;

    public IxriRaClient(IxriRaConfig config) {
        if (config == null) {
            throw new IxriRaValidationException("IxriRaConfig cannot be null.");
        }

        String resolvedApiKey = config.getApiKey();
        // Blank keys are rejected before trimming, and the stored key is trimmed, so surrounding
        // spaces never reach the Authorization header.
        if (resolvedApiKey == null || resolvedApiKey.isBlank()) {
            throw new IxriRaValidationException("A valid IxriRa API key is required.");
        }

        this.apiKey = resolvedApiKey.trim();
        // A missing environment defaults to SANDBOX, and the key checks below compare against this
        // resolved value.
        this.environment = config.getEnvironment() != null ? config.getEnvironment() : IxriRaEnvironment.SANDBOX;

        // Sanity check keys
        boolean isLiveKey = apiKey.startsWith("cp_live_") || apiKey.startsWith("sec_live_");
        boolean isTestKey = apiKey.startsWith("cp_test_") || apiKey.startsWith("sec_test_");

        if (isLiveKey && environment == IxriRaEnvironment.SANDBOX) {
            throw new IxriRaValidationException(
                "Live API key (cp_live_* / sec_live_*) cannot be used in Sandbox environment. Set environment to 'live'."
            );
        }
        if (isTestKey && environment == IxriRaEnvironment.LIVE) {
            throw new IxriRaValidationException(
                "Sandbox API key (cp_test_* / sec_test_*) cannot be used in Live environment. Set environment to 'sandbox'."
            );
        }

        // Local testing flag
        String envLocalTestingVal = System.getenv("IXRIRA_ALLOW_LOCAL_TESTING");
        // The environment variable counts as on only for "1" or "true" in any case after trimming;
        // it can turn local testing on but cannot turn off a config that already enables it.
        boolean envLocalTesting = envLocalTestingVal != null
            && ("1".equals(envLocalTestingVal.trim()) || "true".equalsIgnoreCase(envLocalTestingVal.trim()));
        this.allowLocalTesting = config.isAllowLocalTesting() || envLocalTesting;

        // This runs after both sources are combined, so neither the config nor the environment
        // variable can enable local testing with a live key or environment.
        if (this.allowLocalTesting && (isLiveKey || environment == IxriRaEnvironment.LIVE)) {
            throw new IxriRaValidationException(
                "Local testing mode cannot be enabled with a LIVE API key or in live environment."
            );
        }

        // Base URL validation
        String resolvedBaseUrl = config.getBaseUrl();
        // A custom base URL goes through SsrfValidator together with the environment, the key kind
        // and the local-testing flag; a null or blank one falls back to the environment default.
        if (resolvedBaseUrl != null && !resolvedBaseUrl.isBlank()) {
            SsrfValidator.ValidatedBaseUrl validated = SsrfValidator.validateAndNormalizeBaseUrl(
                resolvedBaseUrl, environment, isLiveKey, allowLocalTesting
            );
            this.baseUrl = validated.baseUrl();
            this.hostname = validated.hostname();
            this.isIpLiteral = validated.isIpLiteral();
            this.isLocalAllowedHost = validated.isLocalAllowedHost();
        } else {
            // Default URL binding
            this.baseUrl = environment.getDefaultBaseUrl();
            // The DNS check resolves the host of the default URL that is actually called.
            this.hostname = URI.create(baseUrl).getHost();
            this.isIpLiteral = false;
            this.isLocalAllowedHost = false;
        }

        // HTTPS enforcement on Live prefix; the scheme is matched without regard to case.
        if ((environment == IxriRaEnvironment.LIVE || isLiveKey) && !baseUrl.regionMatches(true, 0, "https://", 0, 8)) {
            throw new IxriRaValidationException("HTTPS is strictly required for Live IxriRa API calls.");
        }

        // Timeouts & retries configuration
        Duration reqTimeout = config.getTimeout() != null ? config.getTimeout() : Duration.ofSeconds(15);
        if (reqTimeout.isZero() || reqTimeout.isNegative()) {
            throw new IxriRaValidationException("timeout must be a positive Duration.");
        }
        this.timeout = reqTimeout;
        // Negative retry counts are clamped to 0, which means a single attempt.
        this.maxRetries = Math.max(0, config.getMaxRetries());

        this.dnsResolver = config.getDnsResolver();
        this.mockTransport = config.getMockTransport();

        // Setup java.net.http.HttpClient
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(this.timeout)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        // Initialize resource collections
        this.quotes = new QuotesResource(this);
        this.payments = new PaymentsResource(this);
        this.checkout = new CheckoutResource(this);
        this.qr = new QrResource(this);
        this.refunds = new RefundsResource(this);
        this.settlements = new SettlementsResource(this);
        this.wallet = new WalletResource(this);
        this.payouts = new PayoutsResource(this);
        this.webhooks = new WebhookVerifier();
    }

    // -----------------------------------------------------------------------
    // Factory helpers
    // -----------------------------------------------------------------------

    public static IxriRaConfig.Builder builder() { return IxriRaConfig.builder(); }
    public static IxriRaClient create(IxriRaConfig config) { return new IxriRaClient(config); }

    /**
     * Builds the client from a config fixed to the sandbox environment; forLive below does the
     * same for live.
     */
    public static IxriRaClient forSandbox(String apiKey) {
        return IxriRaConfig.builder()
                .apiKey(apiKey)
                .environment(IxriRaEnvironment.SANDBOX)
                .buildClient();
    }

    public static IxriRaClient forLive(String apiKey) {
        return IxriRaConfig.builder()
                .apiKey(apiKey)
                .environment(IxriRaEnvironment.LIVE)
                .buildClient();
    }

    /**
     * Returns "idem_" followed by a random UUID, a fresh value on each call.
     */
    public static String generateIdempotencyKey() {
        return "idem_" + UUID.randomUUID();
    }

    // -----------------------------------------------------------------------
    // Typed resource accessors
    // -----------------------------------------------------------------------

    public QuotesResource quotes() { return quotes; }
    public PaymentsResource payments() { return payments; }
    public CheckoutResource checkout() { return checkout; }
    public QrResource qr() { return qr; }
    public RefundsResource refunds() { return refunds; }
    public SettlementsResource settlements() { return settlements; }
    public WalletResource wallet() { return wallet; }
    public PayoutsResource payouts() { return payouts; }
    public WebhookVerifier webhooks() { return webhooks; }

    public IxriRaEnvironment getEnvironment() { return environment; }
    public String getBaseUrl() { return baseUrl; }
    public Duration getTimeout() { return timeout; }
    public int getMaxRetries() { return maxRetries; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        // Only sets the flag; later requests fail at the start of executeWithRetries with a
        // validation exception.
        this.closed = true;
    }

    @Override
    public String toString() {
        // The API key is masked by SecretRedactor, so printing the client does not show it in
        // full.
        return "IxriRaClient(apiKey='" + SecretRedactor.maskApiKey(apiKey)
                + "', environment='" + environment.getValue() + "', baseUrl='" + baseUrl + "')";
    }

    // -----------------------------------------------------------------------
    // Test / infrastructure hooks
    // -----------------------------------------------------------------------

    public void setMockTransport(HttpTransport transport) { this.mockTransport = transport; }
    /**
     * Static, so setting it affects every client that has no instance transport of its own.
     */
    private static volatile HttpTransport classMockTransport;
    public static void setClassMockTransport(HttpTransport transport) { classMockTransport = transport; }
    public void setDnsLookup(DnsResolver resolver) { this.dnsResolver = resolver; }

    // -----------------------------------------------------------------------
    // Internal HTTP transport implementation
    // -----------------------------------------------------------------------

    public Map<String, Object> request(
        String method,
        String path,
        Map<String, Object> body,
        Map<String, String> additionalHeaders,
        boolean idempotent
    ) {
        // Caller headers are copied first, and Accept defaults to JSON only if the caller did not
        // set it.
        Map<String, String> headers = new LinkedHashMap<>();
        if (additionalHeaders != null) {
            headers.putAll(additionalHeaders);
        }
        headers.putIfAbsent("Accept", "application/json");

        String serializedBody = null;
        if (body != null) {
            try {
                serializedBody = IxriRaJson.stringify(body);
            } catch (Exception e) {
                throw new IxriRaValidationException("Failed to encode request JSON body: " + e.getMessage(), e);
            }
            // Content-Type is set only when there is a body, and it overrides any caller value.
            headers.put("Content-Type", "application/json");
        }

        HttpTransportResponse response = executeWithRetries(method.toUpperCase(), path, headers, serializedBody, idempotent);
        
        String responseBody = response.getBodyText();
        Object decoded;
        // An empty or blank body decodes to an empty map; a body that is not valid JSON is kept as
        // {"raw": text}, so error messages can still be built from it.
        if (responseBody != null && !responseBody.isBlank()) {
            try {
                decoded = IxriRaJson.parse(responseBody);
            } catch (Exception e) {
                decoded = Map.of("raw", responseBody);
            }
        } else {
            decoded = Map.of();
        }

        int status = response.getStatus();
        // A 2xx JSON object is returned as is; any other JSON value, such as an array, is wrapped
        // as {"data": value}, so callers always get a map.
        if (status >= 200 && status < 300) {
            if (decoded instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> typedMap = (Map<String, Object>) map;
                return typedMap;
            }
            Map<String, Object> wrapper = new LinkedHashMap<>();
            wrapper.put("data", decoded);
            return wrapper;
        }

        // raiseTypedError throws on every path, so the return after it is never reached.
        raiseTypedError(status, decoded, response.getHeaders());
        return Map.of();
    }

    /**
     * Raw text/plain or other non-JSON response fetcher.
     */
    public String requestRaw(String method, String path, String acceptHeader, boolean idempotent) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", acceptHeader != null ? acceptHeader : "application/json");

        HttpTransportResponse response = executeWithRetries(method.toUpperCase(), path, headers, null, idempotent);
        String bodyText = response.getBodyText();
        int status = response.getStatus();

        // On 2xx the body text is returned undecoded; only failures are parsed as JSON to build
        // the typed error.
        if (status >= 200 && status < 300) {
            return bodyText;
        }

        Object decoded;
        try {
            // Same fallback as in request: blank text gives an empty map and non-JSON text gives
            // {"raw": text}.
            decoded = bodyText != null && !bodyText.isBlank() ? IxriRaJson.parse(bodyText) : Map.of();
        } catch (Exception e) {
            decoded = Map.of("raw", bodyText != null ? bodyText : "");
        }
        raiseTypedError(status, decoded, response.getHeaders());
        return "";
    }

    /**
     * Binary data and octet stream retriever.
     */
    public byte[] requestBytes(String method, String path, String acceptHeader, boolean idempotent) {
        Map<String, String> headers = new LinkedHashMap<>();
        // Defaults to image/png when no Accept type is given.
        headers.put("Accept", acceptHeader != null ? acceptHeader : "image/png");

        HttpTransportResponse response = executeWithRetries(method.toUpperCase(), path, headers, null, idempotent);
        int status = response.getStatus();

        if (status >= 200 && status < 300) {
            return response.getBodyBytes();
        }

        String bodyText = response.getBodyText();
        Object decoded;
        try {
            decoded = bodyText != null && !bodyText.isBlank() ? IxriRaJson.parse(bodyText) : Map.of();
        } catch (Exception e) {
            decoded = Map.of("raw", bodyText != null ? bodyText : "");
        }
        raiseTypedError(status, decoded, response.getHeaders());
        return new byte[0];
    }

    private HttpTransportResponse executeWithRetries(
        String method,
        String path,
        Map<String, String> headers,
        String serializedBody,
        boolean idempotent
    ) {
        // Checked before any network or DNS work.
        if (closed) {
            throw new IxriRaValidationException("Cannot execute request on a closed IxriRaClient.");
        }

        // Resolve and validate the request URL against the base URL
        String fullUrl = SsrfValidator.validateRequestPath(baseUrl, path);

        HttpTransport activeTransport = mockTransport != null ? mockTransport : classMockTransport;
        // DNS is checked whenever the real HTTP client will be used, and also with a mock
        // transport if a resolver has been supplied; a mock transport with no resolver skips the
        // check.
        if (activeTransport == null || dnsResolver != null) {
            SsrfValidator.verifyHostDnsResolution(hostname, isIpLiteral, isLocalAllowedHost, dnsResolver);
        }

        // Defaults are put first and caller headers are merged last, so any caller header with the
        // same name, Authorization included, replaces the default.
        Map<String, String> finalHeaders = new LinkedHashMap<>();
        finalHeaders.put("Authorization", "Bearer " + apiKey);
        finalHeaders.put("Accept", headers.getOrDefault("Accept", "application/json"));
        finalHeaders.put("User-Agent", "IxriRa-JavaSDK/" + VERSION + " (Java " + Runtime.version().feature() + ")");
        finalHeaders.putAll(headers);

        // Only GET or calls marked idempotent are retried: for example, maxRetries 2 gives 3
        // attempts, while a POST without the flag gets 1.
        boolean retriable = "GET".equals(method) || idempotent;
        int attempts = retriable ? (maxRetries + 1) : 1;

        int attempt = 0;
        Exception capturedError = null;

        while (attempt < attempts) {
            attempt++;
            try {
                HttpTransportResponse response;
                if (activeTransport != null) {
                    response = activeTransport.execute(method, fullUrl, finalHeaders, serializedBody);
                } else {
                    response = executeJdkHttpRequest(method, fullUrl, finalHeaders, serializedBody);
                }

                int status = response.getStatus();

                // Reject all redirects strictly to protect headers
                if (status >= 300 && status < 400) {
                    // A redirect ends the loop at once, without a retry.
                    throw new IxriRaValidationException(
                        "HTTP redirects (status " + status + ") are prohibited for security reasons.",
                        status,
                        null
                    );
                }

                // A 5xx is retried while attempts remain; on the last attempt the 5xx response is
                // returned, and the caller's raiseTypedError turns it into IxriRaServerException.
                if (status >= 500 && attempt < attempts) {
                    sleepBackoff(attempt);
                    continue;
                }

                return response;

            } catch (IxriRaValidationException valEx) {
                // Validation errors, including the redirect refusal above, are never retried.
                throw valEx;
            } catch (IxriRaException e) {
                // Among SDK exceptions only network failures, such as the timeouts wrapped by
                // executeJdkHttpRequest, are retried; the rest propagate at once.
                if (attempt < attempts && e instanceof IxriRaNetworkException) {
                    capturedError = e;
                    sleepBackoff(attempt);
                    continue;
                }
                throw e;
            } catch (Exception e) {
                // Any other exception, for example one thrown by a mock transport, is retried
                // while attempts remain and then wrapped as IxriRaNetworkException with the
                // attempt count.
                capturedError = e;
                if (attempt < attempts) {
                    sleepBackoff(attempt);
                    continue;
                }
                throw new IxriRaNetworkException("Request to " + path + " failed after " + attempt + " attempt(s): " + e.getMessage(), e);
            }
        }

        throw new IxriRaNetworkException(
            "Request to " + path + " failed after maximum retries: " + (capturedError != null ? capturedError.getMessage() : "unknown error"),
            capturedError
        );
    }

    private HttpTransportResponse executeJdkHttpRequest(
        String method,
        String fullUrl,
        Map<String, String> headers,
        String serializedBody
    ) {
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(fullUrl))
                    .timeout(timeout);

            // Headers with a null name or value are skipped.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }

            // A body is sent as UTF-8; without one, every method is sent with an empty body.
            if (serializedBody != null) {
                requestBuilder.method(method, HttpRequest.BodyPublishers.ofString(serializedBody, StandardCharsets.UTF_8));
            } else {
                requestBuilder.method(method, HttpRequest.BodyPublishers.noBody());
            }

            HttpResponse<byte[]> response = httpClient.send(
                requestBuilder.build(),
                HttpResponse.BodyHandlers.ofByteArray()
            );

            Map<String, String> responseHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    // Header names are lowercased and only the first value is kept, which is why
                    // raiseTypedError looks up "retry-after" in lower case.
                    responseHeaders.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                }
            }

            return new HttpTransportResponse(response.statusCode(), responseHeaders, response.body());

        } catch (HttpTimeoutException e) {
            // Timeouts, interrupts and every other send failure become IxriRaNetworkException,
            // which executeWithRetries may retry.
            throw new IxriRaNetworkException("Request timed out after " + timeout.toMillis() + "ms: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            throw new IxriRaNetworkException("Request interrupted: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IxriRaNetworkException("Network error calling " + fullUrl + ": " + e.getMessage(), e);
        }
    }

    private static void sleepBackoff(int attempt) {
        double baseMs = 40.0;
        // The wait doubles from 40 ms per attempt, with 0 to 19 ms of jitter added, capped at 400
        // ms: attempt 1 waits 40–59 ms, attempt 2 waits 80–99, attempt 3 waits 160–179, attempt 4
        // waits 320–339, and attempt 5 onward waits 400.
        long waitMs = (long) (baseMs * Math.pow(2, attempt - 1));
        long jitter = ThreadLocalRandom.current().nextLong(0, 20);
        long finalWait = Math.min(waitMs + jitter, 400);
        try {
            Thread.sleep(finalWait);
        } catch (InterruptedException e) {
            // An interrupted sleep ends early with the flag restored, and the retry loop then
            // carries on.
            Thread.currentThread().interrupt();
        }
    }

    private static void raiseTypedError(int status, Object body, Map<String, String> headers) {
        String errorMessage = "HTTP " + status;
        if (body instanceof Map<?, ?> map) {
            // The message is taken from "message", else from "error", else left as "HTTP
            // <status>"; a blank value also falls back to that default.
            Object msg = map.get("message") != null ? map.get("message") : map.get("error");
            if (msg != null && !String.valueOf(msg).isBlank()) {
                errorMessage = String.valueOf(msg);
            }
        }

        if (status >= 300 && status < 400) {
            throw new IxriRaValidationException(
                "HTTP redirects (status " + status + ") are prohibited for security reasons.",
                status,
                body
            );
        }

        // Each listed status maps to its own exception; 429 also carries the parsed Retry-After,
        // any 5xx becomes IxriRaServerException, and remaining statuses such as 402 or 418 become
        // a validation exception.
        if (status == 401) {
            throw new IxriRaAuthenticationException(errorMessage, body);
        }
        if (status == 403) {
            throw new IxriRaForbiddenException(errorMessage, body);
        }
        if (status == 404) {
            throw new IxriRaNotFoundException(errorMessage, body);
        }
        if (status == 400 || status == 422) {
            throw new IxriRaValidationException(errorMessage, status, body);
        }
        if (status == 409) {
            throw new IxriRaConflictException(errorMessage, body);
        }
        if (status == 429) {
            String retryVal = headers != null ? headers.get("retry-after") : null;
            Integer retryAfterSeconds = parseRetryAfterSeconds(retryVal);
            throw new IxriRaRateLimitException(errorMessage, retryAfterSeconds, body);
        }
        if (status >= 500) {
            throw new IxriRaServerException(errorMessage, status, body);
        }

        throw new IxriRaValidationException("Unexpected HTTP status " + status + ": " + errorMessage, status, body);
    }

    /**
     * Retry-After may be whole seconds or an RFC 1123 date: "120" gives 120, "-5" gives 0, a date
     * 30 seconds ahead gives 30, a past date gives 0, and anything unparsable gives null.
     */
    static Integer parseRetryAfterSeconds(String retryAfterVal) {
        if (retryAfterVal == null || retryAfterVal.isBlank()) return null;
        retryAfterVal = retryAfterVal.trim();
        try {
            return Math.max(0, Integer.parseInt(retryAfterVal, 10));
        } catch (NumberFormatException e) {
            try {
                ZonedDateTime parsedDate = ZonedDateTime.parse(retryAfterVal, DateTimeFormatter.RFC_1123_DATE_TIME);
                long seconds = parsedDate.toEpochSecond() - Instant.now().getEpochSecond();
                return (int) Math.max(0, seconds);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
