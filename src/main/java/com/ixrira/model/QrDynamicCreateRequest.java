/*
 * Carries the parameters of a dynamic QR code, built with a fluent Builder and turned into the
 * request map that QrResource.createDynamic reads. Currency falls back to XAF in the builder and
 * in this constructor, as in QuoteCreateRequest. The idempotency key is both exposed by a getter
 * and written into the map.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for creating a dynamic QR code.
 */
public final class QrDynamicCreateRequest {

    /**
     * Object so either Builder.amount overload can fill it, as in QuoteCreateRequest.
     */
    private final Object amount;
    private final String currency;
    private final String merchantReference;
    private final String description;
    private final String terminalId;
    private final Integer expiresInSeconds;
    private final String idempotencyKey;

    private QrDynamicCreateRequest(Builder builder) {
        this.amount = builder.amount;
        this.currency = builder.currency != null ? builder.currency : "XAF";
        this.merchantReference = builder.merchantReference;
        this.description = builder.description;
        this.terminalId = builder.terminalId;
        this.expiresInSeconds = builder.expiresInSeconds;
        this.idempotencyKey = builder.idempotencyKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // amount and currency are always written; every other field only when non-null.
        map.put("amount", amount);
        map.put("currency", currency);
        if (merchantReference != null) {
            map.put("merchantReference", merchantReference);
        }
        if (description != null) {
            map.put("description", description);
        }
        if (terminalId != null) {
            map.put("terminalId", terminalId);
        }
        if (expiresInSeconds != null) {
            map.put("expiresInSeconds", expiresInSeconds);
        }
        if (idempotencyKey != null) {
            map.put("idempotencyKey", idempotencyKey);
        }
        return map;
    }

    public static final class Builder {
        private Object amount;
        private String currency = "XAF";
        private String merchantReference;
        private String description;
        private String terminalId;
        private Integer expiresInSeconds;
        private String idempotencyKey;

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

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder terminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder expiresInSeconds(Integer expiresInSeconds) {
            this.expiresInSeconds = expiresInSeconds;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public QrDynamicCreateRequest build() {
            return new QrDynamicCreateRequest(this);
        }
    }
}
