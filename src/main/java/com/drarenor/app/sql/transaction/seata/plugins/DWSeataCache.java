package com.drarenor.app.sql.transaction.seata.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * What the failure handler needs at a rollback failure: the clean flag, the global config values
 * (appId, alarmUrl, iamUrl) and the undo-log data source.
 */
public class DWSeataCache {

    private static volatile boolean globalCleanEnabled;
    private static final Map<String, String> GLOBAL_CONFIG = new ConcurrentHashMap<>();
    private static final Map<String, DataSource> GLOBAL_DATA_SOURCES = new ConcurrentHashMap<>();

    public static boolean isGlobalCleanEnabled() {
        return globalCleanEnabled;
    }

    public static void setGlobalCleanEnabled(boolean cleanEnabled) {
        globalCleanEnabled = cleanEnabled;
    }

    public static void putGlobalConfig(String key, String value) {
        GLOBAL_CONFIG.put(key, value);
    }

    public static void putGlobalDataSource(String key, DataSource dataSource) {
        GLOBAL_DATA_SOURCES.put(key, dataSource);
    }

    public static DataSource getGlobalDataSource(String key) {
        return GLOBAL_DATA_SOURCES.get(key);
    }
}
