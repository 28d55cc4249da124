/*
 * Validates a payment amount for IxriRa and returns it as a long, accepting only the XAF currency
 * and exact positive whole numbers. The two-argument validator checks the currency first and then
 * branches on the amount's runtime type. Floating and decimal types are refused outright, integral
 * types are widened, and strings are screened and then parsed in base 10. Every accepted path ends
 * at one shared check that the value is above zero.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaValidationException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Money helpers for IxriRa &mdash; the API is XAF integer amounts only.
 *
 * <ul>
 *   <li>Fractional values are rejected.</li>
 *   <li>Amounts <= 0 are rejected.</li>
 *   <li>Amounts exceeding {@link Long#MAX_VALUE} are rejected.</li>
 *   <li>Currencies other than {@code XAF} are rejected.</li>
 * </ul>
 */
public final class IxriRaAmount {

    public static final String CURRENCY_XAF = "XAF";

    /**
     * Private so that this class, which has only static members, is never instantiated.
     */
    private IxriRaAmount() {
        // Utility class
    }

    /**
     * Validate an XAF amount and return it as a {@code long}.
     *
     * @param amount   the raw input (int, long, short, byte, BigInteger, or string)
     * @return the amount as a validated {@code long}
     * @throws IxriRaValidationException when the amount is not a positive integer.
     */
    public static long validateXafAmount(Object amount) {
        // Fixes the currency to XAF, so only the amount can fail here.
        return validateXafAmount(amount, CURRENCY_XAF);
    }

    public static long validateXafAmount(Object amount, String currency) {
        // The currency is checked before the amount, so a bad currency is reported even when the
        // amount is also null; the match ignores case and surrounding spaces, so " xaf " passes.
        if (currency == null || !CURRENCY_XAF.equalsIgnoreCase(currency.trim())) {
            throw new IxriRaValidationException(
                    "Unsupported currency '" + currency + "'. Only 'XAF' is supported by IxriRa.");
        }

        if (amount == null) {
            throw new IxriRaValidationException(
                    "Invalid XAF amount: amount is required and must be a positive integer.");
        }

        // Boolean is not a number
        if (amount instanceof Boolean) {
            throw new IxriRaValidationException(
                    "Invalid XAF amount: boolean values are not valid monetary amounts.");
        }

        // Float/Double/BigDecimal -> reject fractional values
        if (amount instanceof Double) {
            throw new IxriRaValidationException(
                    "Fractional XAF is not allowed. Provide an exact positive integer in XAF.");
        }

        if (amount instanceof Float) {
            throw new IxriRaValidationException(
                    "Fractional XAF is not allowed. Provide an exact positive integer in XAF.");
        }

        if (amount instanceof BigDecimal) {
            throw new IxriRaValidationException(
                    "Fractional XAF is not allowed. Provide an exact positive integer in XAF.");
        }

        long value;
        if (amount instanceof Long l) {
            value = l;
        } else if (amount instanceof Integer i) {
            value = i.longValue();
        } else if (amount instanceof Short s) {
            value = s.longValue();
        } else if (amount instanceof Byte b) {
            value = b.longValue();
        } else if (amount instanceof BigInteger bi) {
            // The range 1 to Long.MAX_VALUE is checked before longValue, because longValue keeps
            // only the low 64 bits and would silently wrap a larger value.
            if (bi.compareTo(BigInteger.ONE) < 0
                    || bi.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
                throw new IxriRaValidationException(
                        "Invalid XAF amount: must be a positive integer within 64-bit signed range.");
            }
            value = bi.longValue();
        } else if (amount instanceof String) {
            String str = ((String) amount).trim();
            if (str.isEmpty()) {
                throw new IxriRaValidationException(
                        "Invalid XAF amount: empty string is not a valid monetary amount.");
            }
            // Reject any decimal point, decimal comma, or exponent
            if (str.contains(".") || str.contains(",") ||
                str.contains("e") || str.contains("E")) {
                throw new IxriRaValidationException(
                        "Fractional XAF is not allowed (" + amount + "). Provide an exact integer.");
            }
            try {
                // parseLong accepts a leading sign, so "+500" gives 500 and "-5" gives -5, which
                // the check below rejects; values beyond the long range or stray characters raise
                // NumberFormatException.
                value = Long.parseLong(str, 10);
            } catch (NumberFormatException nfe) {
                throw new IxriRaValidationException(
                        "Invalid XAF amount '" + amount + "': must be a valid positive integer.", nfe);
            }
        } else {
            // Any other type, such as Character or AtomicLong, is refused and reported by its
            // simple class name.
            throw new IxriRaValidationException(
                    "Invalid XAF amount type: " + amount.getClass().getSimpleName());
        }

        // Final check shared by every accepted type: zero and negative values from Long, Integer,
        // Short, Byte or a signed string all stop here.
        if (value <= 0) {
            throw new IxriRaValidationException(
                    "Invalid XAF amount (" + value + "): amount must be strictly greater than 0 XAF.");
        }

        return value;
    }
}
