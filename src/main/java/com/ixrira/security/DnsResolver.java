package com.ixrira.security;

import java.util.List;

/**
 * Pluggable DNS resolver for SSRF validation. When no resolver is supplied,
 * {@link SsrfValidator} falls back to
 * {@link java.net.InetAddress#getAllByName(String)}.
 */
@FunctionalInterface
public interface DnsResolver {

    /**
     * Returns the resolved IP literals for the hostname. The request is
     * rejected if any of them is private/reserved; a {@code null} result
     * skips the check.
     */
    List<String> resolve(String hostname);
}
