package io.seata.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for a Seata helper that io.seata:seata-all 2.0.0 does not ship: a shared Jackson
 * ObjectMapper. Built into the library jar from stubs/java.
 */
public class JsonUtil {

    private static final ObjectMapper JSON = new ObjectMapper();

    public static ObjectMapper getJson() {
        return JSON;
    }
}
