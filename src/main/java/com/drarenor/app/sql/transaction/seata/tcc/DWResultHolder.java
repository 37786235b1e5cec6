/*
 * Stores one string per action class and xid in a static two-level concurrent map that all callers
 * share. getResult returns null and removeResult does nothing for a class or xid never set.
 */
package com.drarenor.app.sql.transaction.seata.tcc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The prepare results of TCC actions, per action class and xid.
 */
public class DWResultHolder {

    private static final Map<Class<?>, Map<String, String>> RESULTS = new ConcurrentHashMap<>();

    public static void setResult(Class<?> actionClass, String xid, String value) {
        // computeIfAbsent makes the inner map once per class, and a second setResult for the same
        // xid replaces the earlier value.
        RESULTS.computeIfAbsent(actionClass, k -> new ConcurrentHashMap<>()).put(xid, value);
    }

    public static String getResult(Class<?> actionClass, String xid) {
        Map<String, String> results = RESULTS.get(actionClass);
        return results == null ? null : results.get(xid);
    }

    public static void removeResult(Class<?> actionClass, String xid) {
        Map<String, String> results = RESULTS.get(actionClass);
        if (results != null) {
            results.remove(xid);
        }
    }
}
