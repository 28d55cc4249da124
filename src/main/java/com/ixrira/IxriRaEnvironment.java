/*
 * Lists the two API environments, each pairing a lowercase name with its default base URL, and
 * turns user text into one of them. fromString is lenient about case, surrounding spaces and blank
 * input but rejects any other word.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaValidationException;

import java.util.Locale;

/** Supported environments for the IxriRa API. */
public enum IxriRaEnvironment {

    SANDBOX("sandbox", "https://api-sandbox.ixrira.net"),
    LIVE("live", "https://api.ixrira.net");

    private final String value;
    private final String defaultBaseUrl;

    IxriRaEnvironment(String value, String defaultBaseUrl) {
        this.value = value;
        this.defaultBaseUrl = defaultBaseUrl;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultBaseUrl() {
        return defaultBaseUrl;
    }

    /**
     * Example: "  SANDBOX " is trimmed and lower-cased to "sandbox" and returns SANDBOX, while
     * "prod" throws; null or all-whitespace input returns SANDBOX without an error.
     */
    public static IxriRaEnvironment fromString(String value) {
        if (value == null || value.isBlank()) {
            return SANDBOX;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "sandbox":
                return SANDBOX;
            case "live":
                return LIVE;
            default:
                throw new IxriRaValidationException("Environment must be either 'sandbox' or 'live'.");
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
