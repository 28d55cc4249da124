/*
 * Gathers the optional parameters of a refund through a fluent Builder and turns them into a
 * request map with toMap. Every field may stay unset, so a refund built with nothing set produces
 * an empty map. The idempotency key is both exposed by a getter and written into the map.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for creating a refund.
 */
public final class RefundCreateRequest {

    /**
     * Object so the long overload can store a boxed Long while the Object overload passes any
     * other value, such as a string amount, through unchanged.
     */
    private final Object amount;
    private final String reason;
    private final String sandboxScenario;
    private final String idempotencyKey;

    private RefundCreateRequest(Builder builder) {
        this.amount = builder.amount;
        this.reason = builder.reason;
        this.sandboxScenario = builder.sandboxScenario;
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
        // Each field is written only when non-null, in the fixed order amount, reason,
        // sandboxScenario, idempotencyKey.
        if (amount != null) {
            map.put("amount", amount);
        }
        if (reason != null) {
            map.put("reason", reason);
        }
        if (sandboxScenario != null) {
            map.put("sandboxScenario", sandboxScenario);
        }
        if (idempotencyKey != null) {
            map.put("idempotencyKey", idempotencyKey);
        }
        return map;
    }

    public static final class Builder {
        private Object amount;
        private String reason;
        private String sandboxScenario;
        private String idempotencyKey;

        private Builder() {}

        /**
         * An int argument such as amount(1000) binds here through widening and is stored as Long
         * 1000.
         */
        public Builder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public Builder amount(Object amount) {
            this.amount = amount;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder sandboxScenario(String sandboxScenario) {
            this.sandboxScenario = sandboxScenario;
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public RefundCreateRequest build() {
            return new RefundCreateRequest(this);
        }
    }
}
