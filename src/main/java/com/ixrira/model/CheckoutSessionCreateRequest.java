/*
 * Carries the parameters of a checkout session, built with a fluent Builder and turned into the
 * request map that CheckoutResource.createSession reads. Currency falls back to XAF in the builder
 * and in this constructor, as in QuoteCreateRequest. The customer fields are written flat, as
 * customerEmail, customerPhone and customerName, and the idempotency key is both exposed by a
 * getter and written into the map.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters for creating a checkout session.
 */
public final class CheckoutSessionCreateRequest {

    /**
     * Object so either Builder.amount overload can fill it, as in QuoteCreateRequest.
     */
    private final Object amount;
    /**
     * Never null once built: the constructor turns a null left by Builder.currency back into XAF.
     */
    private final String currency;
    private final String successUrl;
    private final String cancelUrl;
    private final String merchantReference;
    private final String clientReference;
    private final String description;
    private final Integer expiresInMinutes;
    private final String customerEmail;
    private final String customerPhone;
    private final String customerName;
    private final List<String> allowedPaymentMethods;
    private final Map<String, Object> metadata;
    private final String idempotencyKey;

    /**
     * Takes each builder value once, so later builder calls don't change this request. The
     * allowed-methods list and the metadata map are the same objects the builder held, not copies.
     */
    private CheckoutSessionCreateRequest(Builder builder) {
        this.amount = builder.amount;
        // Example: builder().currency(null).amount(2500).build() keeps currency XAF, and toMap
        // then writes currency XAF next to amount 2500.
        this.currency = builder.currency != null ? builder.currency : "XAF";
        this.successUrl = builder.successUrl;
        this.cancelUrl = builder.cancelUrl;
        this.merchantReference = builder.merchantReference;
        this.clientReference = builder.clientReference;
        this.description = builder.description;
        this.expiresInMinutes = builder.expiresInMinutes;
        this.customerEmail = builder.customerEmail;
        this.customerPhone = builder.customerPhone;
        this.customerName = builder.customerName;
        this.allowedPaymentMethods = builder.allowedPaymentMethods;
        this.metadata = builder.metadata;
        this.idempotencyKey = builder.idempotencyKey;
    }

    /**
     * Each call gives a new Builder with currency preset to XAF and every other field null, so
     * setting only amount and successUrl is enough for a map with those two fields plus currency.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the same value that toMap writes under idempotencyKey, or null when none was set.
     */
    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    /**
     * The LinkedHashMap keeps the puts in this order, so serialized keys follow it. An amount that
     * was never set is still written, with a null value.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // amount and currency are always written; every other field only when non-null.
        map.put("amount", amount);
        map.put("currency", currency);
        if (successUrl != null) {
            map.put("successUrl", successUrl);
        }
        if (cancelUrl != null) {
            map.put("cancelUrl", cancelUrl);
        }
        if (merchantReference != null) {
            map.put("merchantReference", merchantReference);
        }
        if (clientReference != null) {
            map.put("clientReference", clientReference);
        }
        if (description != null) {
            map.put("description", description);
        }
        if (expiresInMinutes != null) {
            map.put("expiresInMinutes", expiresInMinutes);
        }
        if (customerEmail != null) {
            map.put("customerEmail", customerEmail);
        }
        if (customerPhone != null) {
            map.put("customerPhone", customerPhone);
        }
        if (customerName != null) {
            map.put("customerName", customerName);
        }
        if (allowedPaymentMethods != null) {
            // The caller's list goes in as is, and an empty list counts as non-null and is
            // written. In QuickStart, List.of("mobile_money") produces a one-element entry.
            map.put("allowedPaymentMethods", allowedPaymentMethods);
        }
        if (metadata != null) {
            // The metadata map is nested whole under one key, not merged into the top level.
            map.put("metadata", metadata);
        }
        if (idempotencyKey != null) {
            map.put("idempotencyKey", idempotencyKey);
        }
        return map;
    }

    /**
     * A mutable builder: each setter overwrites its field and returns this, so the last call for a
     * field wins.
     */
    public static final class Builder {
        private Object amount;
        private String currency = "XAF";
        private String successUrl;
        private String cancelUrl;
        private String merchantReference;
        private String clientReference;
        private String description;
        private Integer expiresInMinutes;
        private String customerEmail;
        private String customerPhone;
        private String customerName;
        private List<String> allowedPaymentMethods;
        private Map<String, Object> metadata;
        private String idempotencyKey;

        private Builder() {}

        /**
         * The primitive is boxed into a Long, so toMap writes a whole number. For example, 2500
         * becomes Long 2500.
         */
        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Accepts any object, with no check here, for example a BigInteger or a String. Passing
         * null clears an amount set earlier.
         */
        public Builder amount(Object amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Passing null here does not reach the request: the constructor restores XAF.
         */
        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder successUrl(String successUrl) {
            this.successUrl = successUrl;
            return this;
        }

        public Builder cancelUrl(String cancelUrl) {
            this.cancelUrl = cancelUrl;
            return this;
        }

        public Builder merchantReference(String merchantReference) {
            this.merchantReference = merchantReference;
            return this;
        }

        public Builder clientReference(String clientReference) {
            this.clientReference = clientReference;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * An Integer, so null leaves expiresInMinutes out of the map entirely.
         */
        public Builder expiresInMinutes(Integer expiresInMinutes) {
            this.expiresInMinutes = expiresInMinutes;
            return this;
        }

        public Builder customerEmail(String customerEmail) {
            this.customerEmail = customerEmail;
            return this;
        }

        public Builder customerPhone(String customerPhone) {
            this.customerPhone = customerPhone;
            return this;
        }

        public Builder customerName(String customerName) {
            this.customerName = customerName;
            return this;
        }

        public Builder allowedPaymentMethods(List<String> allowedPaymentMethods) {
            this.allowedPaymentMethods = allowedPaymentMethods;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        /**
         * Can be called more than once. Each call builds a separate request from the builder's
         * current values.
         */
        public CheckoutSessionCreateRequest build() {
            return new CheckoutSessionCreateRequest(this);
        }
    }
}
