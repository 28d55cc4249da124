package com.ixrira.security;

import java.util.regex.Pattern;

/**
 * Redacts sensitive credentials and bearer tokens from text, log entries, or exceptions.
 */
public final class SecretRedactor {

    private static final Pattern SECRET_PREFIX_PATTERN = Pattern.compile(
            "(cp_live_|cp_test_|sec_live_|sec_test_|whsec_live_|whsec_test_)[A-Za-z0-9_\\-]+"
    );

    private static final Pattern BEARER_PATTERN = Pattern.compile(
            "(?i)(Bearer\\s+)[A-Za-z0-9_\\-.]+"
    );

    private SecretRedactor() {
        // Class should not be instantiated
    }

    /**
     * Redacts sensitive credentials and bearer tokens from a text string.
     *
     * @param text input text string
     * @return redacted string
     */
    public static String redact(String text) {
        if (text == null || text.isEmpty()) {
            return text == null ? "" : text;
        }

        String redacted = SECRET_PREFIX_PATTERN.matcher(text).replaceAll("$1***REDACTED***");
        redacted = BEARER_PATTERN.matcher(redacted).replaceAll("$1***REDACTED***");

        return redacted;
    }

    /**
     * Masks an API key, keeping only its first 8 characters (e.g., "cp_live_****").
     *
     * @param apiKey raw API key string
     * @return partially masked API key
     */
    public static String maskApiKey(String apiKey) {
        if (apiKey == null || apiKey.length() < 8) {
            return "****";
        }
        return apiKey.substring(0, 8) + "****";
    }
}
