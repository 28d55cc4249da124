package com.ixrira.security;

import com.ixrira.IxriRaEnvironment;
import com.ixrira.exception.IxriRaValidationException;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates, parses, and normalizes base URLs, and guards against
 * SSRF and private/reserved IP bypasses.
 *
 * <p>Special callouts implemented:
 * <ol>
 *   <li>IPv6 zone identifiers ({@code %}, percent-encoded {@code %25}) are unconditionally
 *       rejected.</li>
 *   <li>Trailing-dot hostnames ({@code api.example.com.}) are unconditionally rejected.</li>
 *   <li>The {@code host.docker.internal} exception does NOT cascade to a blanket
 *       {@code .internal} allow — we use an exact-match allow set and reject every
 *       other {@code .internal} host.</li>
 *   <li>Obfuscated IP forms (decimal {@code 2130706433}, hex {@code 0x7f000001},
 *       shorthand {@code 127.1}, octal {@code 0177...}) are unconditionally rejected.</li>
 *   <li>DNS pre-resolution is available via {@link #verifyHostDnsResolution}.</li>
 * </ol>
 */
public final class SsrfValidator {

    /**
     * A validated, normalized base URL descriptor.
     *
     * @param baseUrl              normalized base URL (trailing slashes removed)
     * @param hostname             hostname component
     * @param isIpLiteral          IP literal flag
     * @param isLocalAllowedHost   if it is an explicitly allowed local test host (sandbox only)
     */
    public record ValidatedBaseUrl(
            String baseUrl,
            String hostname,
            boolean isIpLiteral,
            boolean isLocalAllowedHost
    ) { }

    public static final Set<String> ALLOWED_LOCAL_TEST_HOSTS = Set.of(
            "localhost",
            "127.0.0.1",
            "::1",
            "0:0:0:0:0:0:0:1",
            "host.docker.internal"
    );

    public static final Set<String> CLOUD_METADATA_HOSTS = Set.of(
            "169.254.169.254",
            "169.254.170.2",
            "100.100.100.200",
            "fd00:ec2::254",
            "fd00:0ec2:0000:0000:0000:0000:0000:0254",
            "metadata.google.internal",
            "metadata",
            "metadata.azure.com",
            "instance-data"
    );

    public static final List<String> PROHIBITED_DOMAIN_SUFFIXES = List.of(
            ".internal",
            ".localhost",
            ".local",
            ".localdomain",
            ".lan",
            ".home",
            ".arpa",
            ".intranet",
            ".corp"
    );

    private static final Pattern CANONICAL_IPV4_PATTERN =
            Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    private static final Pattern CONTROL_OR_SPACE_PATTERN =
            Pattern.compile("[\\x00-\\x20\\x7f\\\\]");

    private static final Pattern SCHEME_PATTERN =
            Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):(.*)$");

    /**
     * Detects "single-number" obfuscated IPs (decimal 2130706433, hex 0x7f000001).
     * These may be interpreted as IPv4 addresses, so they must be rejected.
     */
    private static final Pattern SINGLE_NUM_OR_HEX_PATTERN =
            Pattern.compile("^(0x[0-9a-fA-F]+|\\d+)$");

    /**
     * Detects dotted IPv4 forms that do NOT match canonical dotted-quad
     * (shorthand 127.1, octal-style 0177.0.0.1, hex 0x7f.0.0.1).
     */
    private static final Pattern DOTTED_NUM_OR_HEX_PATTERN =
            Pattern.compile("^(0x[0-9a-fA-F]+|\\d+)(\\.(0x[0-9a-fA-F]+|\\d+))+$");

    private static final List<CidrBlock> PROHIBITED_IPV4_CIDRS = List.of(
            CidrBlock.ipv4("0.0.0.0", 8),
            CidrBlock.ipv4("10.0.0.0", 8),
            CidrBlock.ipv4("100.64.0.0", 10),
            CidrBlock.ipv4("127.0.0.0", 8),
            CidrBlock.ipv4("169.254.0.0", 16),
            CidrBlock.ipv4("172.16.0.0", 12),
            CidrBlock.ipv4("192.0.0.0", 24),
            CidrBlock.ipv4("192.0.2.0", 24),
            CidrBlock.ipv4("192.88.99.0", 24),
            CidrBlock.ipv4("192.168.0.0", 16),
            CidrBlock.ipv4("198.18.0.0", 15),
            CidrBlock.ipv4("198.51.100.0", 24),
            CidrBlock.ipv4("203.0.113.0", 24),
            CidrBlock.ipv4("224.0.0.0", 4),
            CidrBlock.ipv4("240.0.0.0", 4)
    );

    private static final List<CidrBlock> PROHIBITED_IPV6_CIDRS = List.of(
            CidrBlock.ipv6("::", 128),
            CidrBlock.ipv6("::1", 128),
            CidrBlock.ipv6("::", 96),
            CidrBlock.ipv6("::ffff:0:0", 96),
            CidrBlock.ipv6("64:ff9b::", 96),
            CidrBlock.ipv6("64:ff9b:1::", 48),
            CidrBlock.ipv6("100::", 64),
            CidrBlock.ipv6("2001::", 32),
            CidrBlock.ipv6("2001:2::", 48),
            CidrBlock.ipv6("2001:db8::", 32),
            CidrBlock.ipv6("2002::", 16),
            CidrBlock.ipv6("fc00::", 7),
            CidrBlock.ipv6("fe80::", 10),
            CidrBlock.ipv6("fec0::", 10),
            CidrBlock.ipv6("ff00::", 8)
    );

    /**
     * 2000::/3 is the global unicast IPv6 range. Anything outside this block
     * is prohibited (fail-closed).
     */
    private static final CidrBlock GLOBAL_UNICAST_IPV6 = CidrBlock.ipv6("2000::", 3);

    private SsrfValidator() {
        // utility class
    }

    /**
     * Returns true iff the string represents a canonical dotted-quad IPv4
     * literal (4 octets, each 0-255, no leading zeros). This rejects
     * obfuscated forms like decimal {@code 2130706433}, hex
     * {@code 0x7f000001}, shorthand {@code 127.1}, and octal
     * {@code 0177.0.0.1}.
     */
    public static boolean isCanonicalIpv4(String address) {
        if (address == null) return false;
        Matcher matcher = CANONICAL_IPV4_PATTERN.matcher(address);
        if (!matcher.matches()) return false;
        for (int i = 1; i <= 4; i++) {
            String octet = matcher.group(i);
            // reject leading zeros (octal ambiguity)
            if (octet.length() > 1 && octet.startsWith("0")) return false;
            int n = Integer.parseInt(octet, 10);
            if (n < 0 || n > 255) return false;
        }
        return true;
    }

    /**
     * Detects obfuscated IP host forms that we MUST refuse:
     * any decimal/hex single-number form, dotted forms that are NOT
     * canonical (shorthand "127.1", octal "0177.0.0.1", hex mixed).
     */
    public static boolean isObfuscatedIpHost(String host) {
        if (host == null || host.isEmpty()) return false;
        if (SINGLE_NUM_OR_HEX_PATTERN.matcher(host).matches()) return true;
        if (DOTTED_NUM_OR_HEX_PATTERN.matcher(host).matches()) {
            return !isCanonicalIpv4(host);
        }
        return false;
    }

    /**
     * Returns true if the supplied IP literal is private, reserved, loopback,
     * link-local, multicast, broadcast, or equivalent. IPv6 zone identifiers,
     * IPv4-mapped and IPv4-compatible IPv6 addresses are unconditionally
     * treated as prohibited.
     *
     * <p>Fail-closed contract: for a non-blank IP literal, any input that cannot be
     * positively identified as a globally routable host (i.e. canonical IPv4 not
     * in the prohibited CIDR table, or IPv6 in the global-unicast block {@code
     * 2000::/3} that is not IPv4-mapped/prefixed) is treated as private/reserved.
     * Blank/null addresses are returned {@code true} so callers reject them.
     */
    public static boolean isPrivateOrReservedIp(String address) {
        if (address == null || address.isBlank()) return true;

        String normalized = address.trim();
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }

        // Any IPv6 zone identifier (% or %25) is unconditionally blocked.
        if (normalized.contains("%")) return true;

        boolean isIpv6 = normalized.contains(":");
        if (!isIpv6) {
            if (!isCanonicalIpv4(normalized)) return true;
            byte[] octets = parseCanonicalIpv4Bytes(normalized);
            if (octets == null) return true;
            for (CidrBlock block : PROHIBITED_IPV4_CIDRS) {
                if (block.contains(octets)) return true;
            }
            return false;
        }

        // IPv6 — IPv4-mapped (::ffff:a.b.c.d) and IPv4-compatible (::a.b.c.d)
        // forms are always blocked.
        String lower = normalized.toLowerCase();
        if (lower.startsWith("::ffff:")) {
            return true;
        }

        byte[] v6 = parseIpv6Bytes(normalized);
        if (v6 == null) return true;

        if (isIpv4MappedOrCompatible(v6)) {
            return true;
        }

        for (CidrBlock block : PROHIBITED_IPV6_CIDRS) {
            if (block.contains(v6)) return true;
        }

        // Fail-closed: require a known range (GUA 2000::/3 currently); reject the rest.
        if (!GLOBAL_UNICAST_IPV6.contains(v6)) {
            return true;
        }
        return false;
    }

    public static ValidatedBaseUrl validateAndNormalizeBaseUrl(
            String rawBaseUrl,
            IxriRaEnvironment environment,
            boolean isLiveKey,
            boolean allowLocalTesting
    ) {
        if (rawBaseUrl == null || rawBaseUrl.isBlank()) {
            throw new IxriRaValidationException(
                    "Invalid baseUrl: must be a non-empty absolute HTTP/HTTPS URL."
            );
        }

        String trimmed = rawBaseUrl.trim();

        // 1. Reject control characters, spaces, tabs, and backslashes BEFORE any parsing.
        if (CONTROL_OR_SPACE_PATTERN.matcher(trimmed).find()) {
            throw new IxriRaValidationException(
                    "Invalid baseUrl: '" + trimmed + "'. Contains forbidden whitespace, backslash, or control characters."
            );
        }

        // Strip trailing slashes
        trimmed = trimmed.replaceAll("/+$", "");

        // 2. Parse scheme and authority by hand: no credentials, no query or fragment,
        //    and no dot segments are accepted.
        Matcher schemeMatcher = SCHEME_PATTERN.matcher(trimmed);
        if (!schemeMatcher.matches()) {
            throw new IxriRaValidationException(
                    "Invalid baseUrl: '" + trimmed + "'. Must be a valid absolute HTTP/HTTPS URL."
            );
        }

        String protocol = schemeMatcher.group(1).toLowerCase();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IxriRaValidationException(
                    "Unsupported protocol: '" + protocol + ":'. Only http and https are allowed."
            );
        }

        String originRemainder = schemeMatcher.group(2);
        if (!originRemainder.startsWith("//")) {
            throw new IxriRaValidationException(
                    "Invalid baseUrl: '" + trimmed + "'. Must be a valid absolute HTTP/HTTPS URL."
            );
        }

        String afterSlashes = originRemainder.substring(2);
        String authority = afterSlashes.split("[/?#]", 2)[0].trim();
        if (authority.isEmpty()) {
            throw new IxriRaValidationException("Invalid baseUrl: '" + trimmed + "'. Hostname is required.");
        }
        if (authority.contains("@")) {
            throw new IxriRaValidationException("Embedded credentials (user:pass@host) are prohibited in baseUrl.");
        }
        if (trimmed.contains("?") || trimmed.contains("#")) {
            throw new IxriRaValidationException("Query parameters and fragments are prohibited in baseUrl.");
        }

        String path = afterSlashes.substring(authority.length());
        String decodedPath = safeUrlDecode(path);
        if (containsDotSegments(path) || containsDotSegments(decodedPath)) {
            throw new IxriRaValidationException("Path traversal segments are prohibited in baseUrl.");
        }

        // 3. Split host and optional port.
        String host;
        int explicitPort = -1;
        boolean isIpv6Host = authority.startsWith("[");
        if (isIpv6Host) {
            int endBracket = authority.indexOf(']');
            if (endBracket == -1) {
                throw new IxriRaValidationException("Invalid IPv6 host in baseUrl: '" + trimmed + "'.");
            }
            host = authority.substring(1, endBracket).toLowerCase();
            String afterBracket = authority.substring(endBracket + 1);
            if (!afterBracket.isEmpty()) {
                if (!afterBracket.matches("^:\\d{1,5}$")) {
                    throw new IxriRaValidationException("Invalid port in baseUrl: '" + trimmed + "'.");
                }
                explicitPort = parseAndValidatePort(afterBracket.substring(1), trimmed);
            }
            if (host.contains("%") || host.contains("%25")) {
                throw new IxriRaValidationException(
                        "Prohibited destination for baseUrl (IPv6 zone identifier): '" + host + "'."
                );
            }
        } else {
            int portSeparator = authority.indexOf(':');
            if (portSeparator != -1) {
                String portText = authority.substring(portSeparator + 1);
                if (!portText.matches("^\\d{1,5}$")) {
                    throw new IxriRaValidationException(
                            "Invalid port or unbracketed IPv6 in baseUrl: '" + trimmed + "'."
                    );
                }
                explicitPort = parseAndValidatePort(portText, trimmed);
                host = authority.substring(0, portSeparator).toLowerCase(Locale.ROOT);
            } else {
                host = authority.toLowerCase(Locale.ROOT);
            }
            if (host.endsWith(".")) {
                throw new IxriRaValidationException(
                        "Prohibited destination for baseUrl (trailing dot in hostname): '" + host + "'."
                );
            }
            if (isObfuscatedIpHost(host)) {
                throw new IxriRaValidationException(
                        "Prohibited destination for baseUrl (non-canonical or obfuscated IP address): '"
                                + host + "'."
                );
            }
        }

        // Cross-check the URL with java.net.URI.
        URI uri;
        try {
            uri = new URI(trimmed);
        } catch (Exception e) {
            throw new IxriRaValidationException(
                    "Invalid baseUrl: '" + trimmed + "'.", e
            );
        }

        if (uri.getUserInfo() != null && !uri.getUserInfo().isEmpty()) {
            throw new IxriRaValidationException(
                    "Embedded credentials (user:pass@host) are prohibited in baseUrl."
            );
        }

        if (host.isEmpty()) {
            throw new IxriRaValidationException("Invalid baseUrl: '" + trimmed + "'.");
        }

        if (explicitPort != -1 && (explicitPort < 1 || explicitPort > 65535)) {
            throw new IxriRaValidationException("Invalid port in baseUrl: '" + trimmed + "'.");
        }

        // 4. Cloud metadata host (always rejected)
        if (CLOUD_METADATA_HOSTS.contains(host)
                || host.endsWith(".metadata.google.internal")) {
            throw new IxriRaValidationException(
                    "Prohibited destination for baseUrl (cloud metadata address): '" + host + "'."
            );
        }
        if (host.endsWith(".internal") && !"host.docker.internal".equals(host)) {
            throw new IxriRaValidationException(
                    "Prohibited destination for baseUrl (cloud metadata address): '" + host + "'."
            );
        }

        // 5. Prohibited domain suffixes (e.g. .internal, .localhost, .local)
        //    EXCEPT the explicit allow for host.docker.internal which is gated separately.
        for (String suffix : PROHIBITED_DOMAIN_SUFFIXES) {
            if (".internal".equals(suffix) && "host.docker.internal".equals(host)) continue;
            if (host.endsWith(suffix)) {
                throw new IxriRaValidationException(
                        "Prohibited destination for baseUrl (internal or local domain): '" + host + "'."
                );
            }
        }

        // 6. Block IPv6 loopback host aliases
        if ("ip6-localhost".equals(host) || "ip6-loopback".equals(host)) {
            throw new IxriRaValidationException(
                    "Prohibited destination for baseUrl (loopback alias): '" + host + "'."
            );
        }

        // 7. Classify IP literals
        boolean isIpLiteral = false;
        if (isIpv6Host) {
            if (parseIpv6Bytes(host) == null) {
                throw new IxriRaValidationException(
                        "Invalid IPv6 address in baseUrl: '" + host + "'."
                );
            }
            isIpLiteral = true;
        } else if (isCanonicalIpv4(host)) {
            isIpLiteral = true;
        }

        // 8. Local test hosts and private/reserved IP literals
        boolean isLocalAllowed = allowLocalTesting && !isLiveKey && environment == IxriRaEnvironment.SANDBOX;
        boolean isExplicitLocalTestHost = isLocalAllowed && ALLOWED_LOCAL_TEST_HOSTS.contains(host);

        if (isExplicitLocalTestHost) {
            // Localhost permitted via explicit test flag
        } else {
            // If local test host was not explicitly verified as allowed, but it's in ALLOWED_LOCAL_TEST_HOSTS, reject
            if (ALLOWED_LOCAL_TEST_HOSTS.contains(host)) {
                throw new IxriRaValidationException(
                        "Local destinations ('" + host + "') are prohibited unless allowLocalTesting is explicitly enabled in sandbox."
                );
            }
            // IP literal in private, reserved, loopback, or link-local ranges
            if (isIpLiteral && isPrivateOrReservedIp(host)) {
                throw new IxriRaValidationException(
                        "Prohibited destination for baseUrl: '" + host + "' is a private or reserved IP address."
                );
            }
        }

        // 9. HTTPS enforcement: Live or a live key always requires HTTPS; otherwise plain
        //    HTTP is only accepted for an explicitly allowed local test host.
        boolean isSandboxOrTest = environment != IxriRaEnvironment.LIVE && !isLiveKey;
        if (!isSandboxOrTest && !"https".equals(protocol)) {
            throw new IxriRaValidationException("HTTPS is strictly required for Live IxriRa API calls.");
        }
        if (!"https".equals(protocol) && !isExplicitLocalTestHost) {
            throw new IxriRaValidationException(
                    "HTTPS is required for baseUrl unless allowLocalTesting is explicitly enabled for a local test host in sandbox."
            );
        }

        return new ValidatedBaseUrl(trimmed, host, isIpLiteral, isExplicitLocalTestHost);
    }

    public static String validateRequestPath(String baseUrl, String requestPath) {
        if (requestPath == null || !requestPath.startsWith("/")
                || requestPath.startsWith("//") || requestPath.startsWith("/\\")) {
            throw new IxriRaValidationException(
                    "Invalid API request path: '" + requestPath + "'. Must start with a single '/'."
            );
        }

        if (CONTROL_OR_SPACE_PATTERN.matcher(requestPath).find()) {
            throw new IxriRaValidationException(
                    "Invalid API request path: contains forbidden control characters, whitespace, or backslash."
            );
        }

        int qIndex = requestPath.indexOf('?');
        String pathOnly = qIndex >= 0 ? requestPath.substring(0, qIndex) : requestPath;
        String decodedPath = safeUrlDecode(pathOnly);

        if (pathOnly.contains("//") || decodedPath.contains("//") ||
                decodedPath.contains("\\") || containsDotSegments(pathOnly) ||
                containsDotSegments(decodedPath)) {
            throw new IxriRaValidationException(
                    "Path traversal or unsafe segments are prohibited in request path: '" + requestPath + "'."
            );
        }

        String fullUrl = baseUrl + requestPath;
        try {
            URI base = new URI(baseUrl);
            URI full = new URI(fullUrl);

            if (!equalsIgnoreCase(base.getScheme(), full.getScheme()) ||
                    !equalsIgnoreCase(base.getAuthority(), full.getAuthority()) ||
                    full.getUserInfo() != null) {
                throw new IxriRaValidationException(
                        "Request path attempted to alter target origin: '" + requestPath + "'."
                );
            }
        } catch (IxriRaValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new IxriRaValidationException("Invalid API request path: '" + requestPath + "'.", e);
        }

        return fullUrl;
    }

    /**
     * Resolves the destination hostname using the configured {@link DnsResolver}
     * (or the default system resolver if none is supplied) and rejects the
     * request if ANY resolved IP is private or reserved.
     *
     * <p>The check is skipped for IP literals and explicitly allowed local test
     * hosts. An unresolvable hostname ({@link UnknownHostException}) or a
     * {@code null} result from a custom resolver skips the check as well.
     *
     * @throws IxriRaValidationException if any resolved IP is private or reserved
     */
    public static void verifyHostDnsResolution(String hostname,
                                               boolean ipLiteral,
                                               boolean localAllowedHost,
                                               DnsResolver resolver) {
        if (localAllowedHost || ipLiteral) {
            return;
        }

        List<String> addresses;
        if (resolver != null) {
            addresses = resolver.resolve(hostname);
        } else {
            try {
                InetAddress[] resolved = InetAddress.getAllByName(hostname);
                addresses = new ArrayList<>(resolved.length);
                for (var r : resolved) {
                    addresses.add(r.getHostAddress());
                }
            } catch (UnknownHostException e) {
                return;
            }
        }

        if (addresses == null) {
            return;
        }

        for (String ip : addresses) {
            if (isPrivateOrReservedIp(ip)) {
                throw new IxriRaValidationException(
                        "Destination host '" + hostname + "' resolves to prohibited private or reserved IP address: '" + ip + "'."
                );
            }
        }
    }

    // ---- Internal helpers ----

    private static int parseAndValidatePort(String portPart, String baseUrl) {
        try {
            int p = Integer.parseInt(portPart, 10);
            if (p < 1 || p > 65535) {
                throw new IxriRaValidationException("Invalid port in baseUrl: '" + baseUrl + "'.");
            }
            return p;
        } catch (NumberFormatException e) {
            throw new IxriRaValidationException("Invalid port in baseUrl: '" + baseUrl + "'.", e);
        }
    }

    private static boolean containsDotSegments(String path) {
        if (path == null || path.isEmpty()) return false;
        String[] segments = path.split("/");
        for (String seg : segments) {
            if (".".equals(seg) || "..".equals(seg)) return true;
        }
        return false;
    }

    private static String safeUrlDecode(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equalsIgnoreCase(b);
    }

    private static byte[] parseCanonicalIpv4Bytes(String address) {
        Matcher m = CANONICAL_IPV4_PATTERN.matcher(address);
        if (!m.matches()) return null;
        byte[] out = new byte[4];
        for (int i = 1; i <= 4; i++) {
            int n = Integer.parseInt(m.group(i), 10) & 0xFF;
            out[i - 1] = (byte) n;
        }
        return out;
    }

    /**
     * Parses an IPv6 literal (without port/brackets) into 16 bytes. Returns
     * {@code null} on failure. Addresses that parse as IPv4 are returned in
     * IPv4-mapped form.
     */
    private static byte[] parseIpv6Bytes(String input) {
        if (input == null || input.isEmpty() || !input.contains(":")) return null;
        String normalized = input.trim();
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        // Reject any IPv6 zone identifier (% or %25)
        if (normalized.contains("%")) return null;

        try {
            // Quick sanity: must look like an IPv6 literal
            if (!normalized.matches("^[0-9a-fA-F:.]+$")) return null;
            InetAddress addr = InetAddress.getByName(normalized);
            byte[] bytes = addr.getAddress();
            if (bytes.length == 4) {
                // Promote to a 16-byte IPv4-mapped form (::ffff:a.b.c.d).
                byte[] promoted = new byte[16];
                promoted[10] = (byte) 0xFF;
                promoted[11] = (byte) 0xFF;
                System.arraycopy(bytes, 0, promoted, 12, 4);
                return promoted;
            }
            if (addr instanceof Inet6Address) {
                return bytes;
            }
            return null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Returns true when the 16-byte IPv6 address is an IPv4-mapped
     * ({@code ::ffff:a.b.c.d}) or IPv4-compatible ({@code ::a.b.c.d})
     * form. Callers treat these as prohibited.
     */
    private static boolean isIpv4MappedOrCompatible(byte[] v6) {
        if (v6.length != 16) return true; // treat malformed as unsafe
        // Both forms start with ten zero bytes.
        boolean firstTenZero = true;
        for (int i = 0; i < 10; i++) {
            if (v6[i] != 0) { firstTenZero = false; break; }
        }
        if (!firstTenZero) return false;
        if (v6[10] == (byte) 0xFF && v6[11] == (byte) 0xFF) {
            return true; // IPv4-mapped
        }
        if (v6[10] == 0 && v6[11] == 0) {
            // IPv4-compatible (deprecated but treat as IPv4 to be safe)
            return true;
        }
        return false;
    }

    private static final class CidrBlock {
        private final BigInteger network;
        private final BigInteger mask;
        private final int byteLength;

        private CidrBlock(byte[] networkBytes, int prefixLength) {
            this.byteLength = networkBytes.length;
            int totalBits = byteLength * 8;
            BigInteger base = BigInteger.ONE.shiftLeft(totalBits).subtract(BigInteger.ONE);
            BigInteger hostMask = prefixLength >= totalBits
                    ? BigInteger.ZERO
                    : BigInteger.ONE.shiftLeft(totalBits - prefixLength).subtract(BigInteger.ONE);
            this.mask = base.xor(hostMask); // network mask = ~hostMask
            this.network = new BigInteger(1, networkBytes).and(mask);
        }

        static CidrBlock ipv4(String literal, int prefixLength) {
            try {
                InetAddress addr = Inet4Address.getByName(literal);
                return new CidrBlock(addr.getAddress(), prefixLength);
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        static CidrBlock ipv6(String literal, int prefixLength) {
            try {
                InetAddress addr = InetAddress.getByName(literal);
                byte[] bytes = addr.getAddress();
                if (bytes.length == 4) {
                    // re-promote an IPv4-mapped literal to 16 bytes for matching
                    byte[] promoted = new byte[16];
                    promoted[10] = (byte) 0xFF;
                    promoted[11] = (byte) 0xFF;
                    System.arraycopy(bytes, 0, promoted, 12, 4);
                    bytes = promoted;
                }
                return new CidrBlock(bytes, prefixLength);
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean contains(byte[] address) {
            if (address == null || address.length != byteLength) return false;
            BigInteger value = new BigInteger(1, address);
            return value.and(mask).equals(network);
        }
    }
}
