/*
 * Gives each thread its own context, created on the first getContext call. The context holds two
 * maps: values set by key, and a request header map that callers fill directly. Nothing in this
 * class clears a thread's context.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread service context: values and request headers of the call the thread works on.
 */
public class DWServiceContext {

    private static final ThreadLocal<DWServiceContext> CONTEXT = ThreadLocal.withInitial(DWServiceContext::new);

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> requestHeader = new HashMap<>();

    public static DWServiceContext getContext() {
        return CONTEXT.get();
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        // A key stored with null counts as absent and yields the default.
        return value != null ? value : defaultValue;
    }

    public Map<String, Object> getRequestHeader() {
        return requestHeader;
    }
}
