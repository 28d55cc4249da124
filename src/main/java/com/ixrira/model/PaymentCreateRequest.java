/*
 * Carries the parameters of a payment, built with a fluent Builder and turned into the request map
 * that PaymentsResource.create reads. Currency falls back to XAF in the builder and in this
 * constructor, as in QuoteCreateRequest. The idempotency key is both exposed by a getter and
 * written into the map.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for creating a payment.
 */
public final class PaymentCreateRequest {

    /**
     * Object so either Builder.amount overload can fill it, as in QuoteCreateRequest.
     */
    private final Object amount;
    /**
     * Always holds a currency after construction: a null coming from the builder is replaced by
     * XAF.
     */
    private final String currency;
    private final String paymentMethod;
    private final String payerMsisdn;
    private final String merchantReference;
    private final String clientReference;
    private final String description;
    private final String sandboxScenario;
    private final String testScenario;
    private final String quoteId;
    private final String tokenReference;
    private final String cardScenario;
    private final String paymentRail;
    private final String idempotencyKey;

    /**
     * Copies every builder field into final fields once. Later builder calls therefore don't
     * affect a request that is already built.
     */
    private PaymentCreateRequest(Builder builder) {
        this.amount = builder.amount;
        // This covers an explicit currency(null) on the builder. The builder's own XAF preset
        // covers the case where currency is never called.
        this.currency = builder.currency != null ? builder.currency : "XAF";
        this.paymentMethod = builder.paymentMethod;
        this.payerMsisdn = builder.payerMsisdn;
        this.merchantReference = builder.merchantReference;
        this.clientReference = builder.clientReference;
        this.description = builder.description;
        this.sandboxScenario = builder.sandboxScenario;
        this.testScenario = builder.testScenario;
        this.quoteId = builder.quoteId;
        this.tokenReference = builder.tokenReference;
        this.cardScenario = builder.cardScenario;
        this.paymentRail = builder.paymentRail;
        this.idempotencyKey = builder.idempotencyKey;
    }

    /**
     * A new Builder each time, with currency preset to XAF and every other field null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gives the caller the key it set, the same one toMap writes under idempotencyKey. It is null
     * when none was set.
     */
    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    /**
     * Entries go in this fixed order through the LinkedHashMap. QuickStart's payment yields
     * amount, currency, paymentMethod, payerMsisdn, merchantReference and idempotencyKey, in that
     * order.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // amount and currency are always written; every other field only when non-null.
        map.put("amount", amount);
        map.put("currency", currency);
        // No method is chosen here. When it is null the key is simply absent, and the value is
        // whatever string the caller passed, such as mobile_money or card.
        if (paymentMethod != null) {
            map.put("paymentMethod", paymentMethod);
        }
        if (payerMsisdn != null) {
            map.put("payerMsisdn", payerMsisdn);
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
        // Each scenario, quote, token and rail field is optional and passed through untouched when
        // present.
        if (sandboxScenario != null) {
            map.put("sandboxScenario", sandboxScenario);
        }
        if (testScenario != null) {
            map.put("testScenario", testScenario);
        }
        if (quoteId != null) {
            map.put("quoteId", quoteId);
        }
        if (tokenReference != null) {
            map.put("tokenReference", tokenReference);
        }
        if (cardScenario != null) {
            map.put("cardScenario", cardScenario);
        }
        if (paymentRail != null) {
            map.put("paymentRail", paymentRail);
        }
        // Written last, so it follows every other field that is present.
        if (idempotencyKey != null) {
            map.put("idempotencyKey", idempotencyKey);
        }
        return map;
    }

    /**
     * A mutable builder whose setters overwrite their field and return this, so chained calls read
     * left to right and the last value set wins.
     */
    public static final class Builder {
        private Object amount;
        private String currency = "XAF";
        private String paymentMethod;
        private String payerMsisdn;
        private String merchantReference;
        private String clientReference;
        private String description;
        private String sandboxScenario;
        private String testScenario;
        private String quoteId;
        private String tokenReference;
        private String cardScenario;
        private String paymentRail;
        private String idempotencyKey;

        private Builder() {}

        /**
         * Boxes the primitive to a Long. For example, amount(10000) stores Long 10000.
         */
        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Stores whatever object is given, with no check here, for example a BigInteger or a
         * numeric String. Null clears a previous amount.
         */
        public Builder amount(Object amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Null is allowed here; the request constructor turns it back into XAF.
         */
        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder paymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public Builder payerMsisdn(String payerMsisdn) {
            this.payerMsisdn = payerMsisdn;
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

        public Builder sandboxScenario(String sandboxScenario) {
            this.sandboxScenario = sandboxScenario;
            return this;
        }

        public Builder testScenario(String testScenario) {
            this.testScenario = testScenario;
            return this;
        }

        public Builder quoteId(String quoteId) {
            this.quoteId = quoteId;
            return this;
        }

        public Builder tokenReference(String tokenReference) {
            this.tokenReference = tokenReference;
            return this;
        }

        public Builder cardScenario(String cardScenario) {
            this.cardScenario = cardScenario;
            return this;
        }

        public Builder paymentRail(String paymentRail) {
            this.paymentRail = paymentRail;
            return this;
        }

        /**
         * IxriRaClient.generateIdempotencyKey is one source of such a key, as in QuickStart.
         */
        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        /**
         * Each call creates a separate request from the current builder values, so one builder can
         * produce several requests.
         */
        public PaymentCreateRequest build() {
            return new PaymentCreateRequest(this);
        }
    }
}
