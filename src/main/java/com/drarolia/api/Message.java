/*
 * API reply envelope holding status, errors and the response payload. isOk is true only when
 * status is exactly "ok", so a null status counts as false.
 */
package com.drarolia.api;

import com.google.common.collect.Maps;

import java.util.Map;

public class Message {
    public String status;
    public Map<String, String> errors = Maps.newHashMap();
    public Response response;
    public Map<String, Object> extended_errors;

    public boolean isOk() {
        return "ok".equals(status);
    }
}
