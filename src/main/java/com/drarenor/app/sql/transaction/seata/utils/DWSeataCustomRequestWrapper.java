/*
 * Wraps a servlet request so that headers added through addHeader are seen with the request's own
 * headers or in their place. Added headers live in a TreeMap ordered case-insensitively, so adding
 * "tx-xid" and then "TX-XID" leaves one entry holding the second value, and a lookup under either
 * spelling finds it.
 */
package com.drarenor.app.sql.transaction.seata.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A request whose added headers are seen by getHeader, getHeaders and getHeaderNames; an added
 * header takes the place of one of the same name (names are case-insensitive).
 */
public class DWSeataCustomRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DWSeataCustomRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        String value = headers.get(name);
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = headers.get(name);
        // Each added name holds a single value, so getHeaders returns only that value and hides
        // every value the request itself had under the name.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // The LinkedHashSet keeps the request's own names first, in their order. An added name
        // with exactly the same spelling is not repeated, but one that differs only in case is
        // listed twice, because the set compares names case-sensitively.
        Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
        names.addAll(headers.keySet());
        return Collections.enumeration(names);
    }
}
