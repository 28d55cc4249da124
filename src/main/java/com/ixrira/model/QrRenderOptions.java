/*
 * Holds an immutable set of optional QR image settings, assembled through a fluent Builder and
 * turned into a request map by toMap. Each Builder setter stores one value and returns the same
 * builder. build copies the four values into a new instance, so later builder calls do not alter
 * options already built.
 */
package com.ixrira.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Optional rendering options for QR images.
 */
public final class QrRenderOptions {

    private final String format;
    private final String layout;
    private final String payload;
    private final Integer size;

    private QrRenderOptions(Builder builder) {
        this.format = builder.format;
        this.layout = builder.layout;
        this.payload = builder.payload;
        this.size = builder.size;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only settings that were set are added, in the fixed order format, layout, payload, size.
     * Options built with nothing set yield an empty map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (format != null) {
            map.put("format", format);
        }
        if (layout != null) {
            map.put("layout", layout);
        }
        if (payload != null) {
            map.put("payload", payload);
        }
        if (size != null) {
            map.put("size", size);
        }
        return map;
    }

    public static final class Builder {
        private String format;
        private String layout;
        private String payload;
        private Integer size;

        private Builder() {}

        public Builder format(String format) {
            this.format = format;
            return this;
        }

        public Builder layout(String layout) {
            this.layout = layout;
            return this;
        }

        public Builder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder size(Integer size) {
            this.size = size;
            return this;
        }

        public QrRenderOptions build() {
            return new QrRenderOptions(this);
        }
    }
}
