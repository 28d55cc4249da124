/*
 * Wraps a webhook payload in a read-only view and reads its id, type and data from it, accepting
 * either id or eventId and either type or eventType.
 */
package com.ixrira.model;

import java.util.Collections;
import java.util.Map;

/**
 * Represents a IxriRa webhook event.
 */
public final class WebhookEvent {

    private final Map<String, Object> rawPayload;

    public WebhookEvent(Map<String, Object> payload) {
        // unmodifiableMap wraps rather than copies, so later changes to the caller's map still
        // show through. A null payload becomes an empty map.
        this.rawPayload = payload != null ? Collections.unmodifiableMap(payload) : Map.of();
    }

    public String getId() {
        Object id = rawPayload.get("id");
        if (id == null) {
            id = rawPayload.get("eventId");
        }
        return id != null ? String.valueOf(id) : null;
    }

    public String getType() {
        Object type = rawPayload.get("type");
        if (type == null) {
            type = rawPayload.get("eventType");
        }
        return type != null ? String.valueOf(type) : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        // A nested data map is returned without the read-only wrapper. Any other value, or no
        // value at all, returns the whole payload instead.
        Object data = rawPayload.get("data");
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        return rawPayload;
    }

    public Map<String, Object> toMap() {
        return rawPayload;
    }

    public Object get(String key) {
        return rawPayload.get(key);
    }

    @Override
    public String toString() {
        return "WebhookEvent{id='" + getId() + "', type='" + getType() + "', payload=" + rawPayload + "}";
    }
}
