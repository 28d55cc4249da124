/*
 * Describes a static QR code to create, collected through a fluent Builder and flattened by toMap
 * into the parameter map for the request. build copies the builder's four values into an immutable
 * instance, so the same builder can go on to produce further requests without affecting ones
 * already built.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for creating a static QR code.
 */
public final class QrStaticCreateRequest {

    private final String name;
    private final String slug;
    private final String terminalId;
    private final String metadata;

    private QrStaticCreateRequest(Builder builder) {
        this.name = builder.name;
        this.slug = builder.slug;
        this.terminalId = builder.terminalId;
        this.metadata = builder.metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // name is put unconditionally, so a request built without a name still carries a name key
        // whose value is null. slug, terminalId and metadata are left out when null.
        map.put("name", name);
        if (slug != null) {
            map.put("slug", slug);
        }
        if (terminalId != null) {
            map.put("terminalId", terminalId);
        }
        if (metadata != null) {
            map.put("metadata", metadata);
        }
        return map;
    }

    public static final class Builder {
        private String name;
        private String slug;
        private String terminalId;
        private String metadata;

        private Builder() {}

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder slug(String slug) {
            this.slug = slug;
            return this;
        }

        public Builder terminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        public Builder metadata(String metadata) {
            this.metadata = metadata;
            return this;
        }

        public QrStaticCreateRequest build() {
            return new QrStaticCreateRequest(this);
        }
    }
}
