/*
 * Holds the settings a IxriRaClient is built from: API key, environment, optional base URL
 * override, timeout, retry count, a local-testing flag, a DNS resolver and an optional mock
 * transport. Values can only be set through the nested Builder, which validates them as they are
 * set. build() copies them into final fields, and buildClient() goes one step further and hands
 * the result to a new client. toString() never prints the raw API key and shows the effective base
 * URL.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.http.HttpTransport;
import com.ixrira.security.DnsResolver;
import com.ixrira.security.SecretRedactor;

import java.time.Duration;

/**
 * Immutable configuration for {@link IxriRaClient}. Build with {@link #builder()}.
 */
public final class IxriRaConfig {

    private final String apiKey;
    private final IxriRaEnvironment environment;
    private final String baseUrl;
    private final Duration timeout;
    private final int maxRetries;
    private final boolean allowLocalTesting;
    private final DnsResolver dnsResolver;
    private final HttpTransport mockTransport;

    private IxriRaConfig(Builder b) {
        this.apiKey = b.apiKey;
        // Each of these falls back to the same value the Builder starts with, so a null in the
        // builder still yields SANDBOX, 15 seconds and 2 retries.
        this.environment = b.environment != null ? b.environment : IxriRaEnvironment.SANDBOX;
        // Stays null when no override was given; code reading it must then use the environment's
        // default URL, as toString does below.
        this.baseUrl = b.baseUrl;
        this.timeout = b.timeout != null ? b.timeout : Duration.ofSeconds(15);
        this.maxRetries = b.maxRetries != null ? b.maxRetries : 2;
        this.allowLocalTesting = b.allowLocalTesting;
        this.dnsResolver = b.dnsResolver;
        this.mockTransport = b.mockTransport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getApiKey() {
        return apiKey;
    }

    public IxriRaEnvironment getEnvironment() {
        return environment;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public boolean isAllowLocalTesting() {
        return allowLocalTesting;
    }

    public DnsResolver getDnsResolver() {
        return dnsResolver;
    }

    public HttpTransport getMockTransport() {
        return mockTransport;
    }

    @Override
    public String toString() {
        // The API key goes through SecretRedactor.maskApiKey, so this string can be logged; the
        // DNS resolver and mock transport are left out.
        return "IxriRaConfig{" +
                "apiKey='" + SecretRedactor.maskApiKey(apiKey) + '\'' +
                ", environment=" + environment +
                ", baseUrl='" + (baseUrl != null ? baseUrl : environment.getDefaultBaseUrl()) + '\'' +
                ", timeout=" + timeout +
                ", maxRetries=" + maxRetries +
                ", allowLocalTesting=" + allowLocalTesting +
                '}';
    }

    public static final class Builder {

        private String apiKey;
        private IxriRaEnvironment environment = IxriRaEnvironment.SANDBOX;
        private String baseUrl;
        private Duration timeout = Duration.ofSeconds(15);
        /**
         * Boxed so the constructor can test it for null; the setter always stores a value of zero
         * or more.
         */
        private Integer maxRetries = 2;
        private boolean allowLocalTesting = false;
        private DnsResolver dnsResolver;
        private HttpTransport mockTransport;

        private Builder() {}

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder environment(IxriRaEnvironment environment) {
            if (environment == null) {
                // Unlike the String overload, a null here is rejected rather than mapped to
                // SANDBOX.
                throw new IxriRaValidationException("Environment cannot be null.");
            }
            this.environment = environment;
            return this;
        }

        /**
         * Delegates to IxriRaEnvironment.fromString: null or blank gives SANDBOX, " Live " gives
         * LIVE, and any other text throws IxriRaValidationException.
         */
        public Builder environment(String value) {
            this.environment = IxriRaEnvironment.fromString(value);
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder timeout(Duration timeout) {
            // Zero and negative durations are refused along with null, so a built config always
            // has a timeout greater than zero.
            if (timeout == null || timeout.isZero() || timeout.isNegative()) {
                throw new IxriRaValidationException("timeout must be a positive Duration.");
            }
            this.timeout = timeout;
            return this;
        }

        public Builder timeoutSeconds(long seconds) {
            if (seconds <= 0) {
                throw new IxriRaValidationException("timeoutSeconds must be a positive number.");
            }
            this.timeout = Duration.ofSeconds(seconds);
            return this;
        }

        /**
         * Millisecond variant for sub-second timeouts, e.g. 500 gives Duration.ofMillis(500); the
         * same positivity rule applies.
         */
        public Builder timeoutMs(long millis) {
            if (millis <= 0) {
                throw new IxriRaValidationException("timeoutMs must be a positive number.");
            }
            this.timeout = Duration.ofMillis(millis);
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            // Negative counts are clamped instead of rejected: maxRetries(-3) stores 0,
            // maxRetries(4) stores 4.
            this.maxRetries = Math.max(0, maxRetries);
            return this;
        }

        public Builder allowLocalTesting(boolean allow) {
            this.allowLocalTesting = allow;
            return this;
        }

        public Builder dnsLookup(DnsResolver resolver) {
            this.dnsResolver = resolver;
            return this;
        }

        public Builder mockTransport(HttpTransport transport) {
            this.mockTransport = transport;
            return this;
        }

        public IxriRaConfig build() {
            return new IxriRaConfig(this);
        }

        /**
         * Shortcut for new IxriRaClient(build()); each call creates a fresh config and client.
         */
        public IxriRaClient buildClient() {
            return new IxriRaClient(build());
        }
    }
}
