/*
 * Carries the parameters for a quote, built with a fluent Builder and exposed both through getters
 * and as a request map from toMap. Currency falls back to XAF at two points, the builder's initial
 * value and this constructor. It therefore stays XAF even when currency(null) is called
 * explicitly, and getCurrency never returns null.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for creating a quote.
 */
public final class QuoteCreateRequest {

    /**
     * Held as Object so either Builder.amount overload can fill it: amount(500) binds to the long
     * overload through widening and stores Long 500, while amount(Object) keeps any value
     * unchanged, such as a string.
     */
    private final Object amount;
    private final String currency;
    private final String merchantReference;
    private final String clientReference;

    private QuoteCreateRequest(Builder builder) {
        this.amount = builder.amount;
        // This fallback covers a builder whose currency was set back to null after starting as
        // XAF.
        this.currency = builder.currency != null ? builder.currency : "XAF";
        this.merchantReference = builder.merchantReference;
        this.clientReference = builder.clientReference;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Object getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getClientReference() {
        return clientReference;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // amount and currency are always written, amount even when it was never set and is null.
        // The two references are omitted when null.
        map.put("amount", amount);
        map.put("currency", currency);
        if (merchantReference != null) {
            map.put("merchantReference", merchantReference);
        }
        if (clientReference != null) {
            map.put("clientReference", clientReference);
        }
        return map;
    }

    public static final class Builder {
        private Object amount;
        private String currency = "XAF";
        private String merchantReference;
        private String clientReference;

        private Builder() {}

        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder amount(Object amount) {
            this.amount = amount;
            return this;
        }

        public Builder currency(String currency) {
            this.currency = currency;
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

        public QuoteCreateRequest build() {
            return new QuoteCreateRequest(this);
        }
    }
}
