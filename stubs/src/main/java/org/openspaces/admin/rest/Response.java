/*
 * Stand-in for the data grid platform's response of a custom REST action: status, headers and
 * entity (served by no registry).
 */
package org.openspaces.admin.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class Response {

    private final int status;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Object entity;

    public Response(int status, Object entity) {
        this.status = status;
        this.entity = entity;
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getEntity() {
        return entity;
    }
}
