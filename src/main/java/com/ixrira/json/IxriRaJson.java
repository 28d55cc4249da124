/*
 * JSON encoding and decoding for request and response bodies, handed to one shared Jackson
 * ObjectMapper. parse gives a Map for a JSON object, a List for an array and scalars as
 * themselves; text that is not a single valid JSON value throws.
 */
package com.ixrira.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Sérialisation JSON interne du SDK. */
public final class IxriRaJson {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private IxriRaJson() {}

    public static String stringify(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    public static Object parse(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, Object.class);
    }
}
