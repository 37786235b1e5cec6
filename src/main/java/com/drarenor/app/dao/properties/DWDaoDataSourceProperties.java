/*
 * Answers each database setting by reading its key from DWApplicationConfigUtils on every call;
 * nothing is kept in the instance. String settings are null when unset. Numeric settings use a
 * default when unset: initial size 0, min idle 0, max total 8, max wait -1. A non-numeric value
 * throws NumberFormatException. Max idle alone stays null when unset, so callers can tell that it
 * was not configured.
 */
package com.drarenor.app.dao.properties;

import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * The application's database settings, read from the flat keys of the application config.
 */
public class DWDaoDataSourceProperties {

    public String getJdbcDriverClassName() {
        return DWApplicationConfigUtils.getProperty("jdbcDriverClassName");
    }

    public String getDbUrl() {
        return DWApplicationConfigUtils.getProperty("dbUrl");
    }

    public String getDbUsername() {
        return DWApplicationConfigUtils.getProperty("dbUsername");
    }

    public String getDbPassword() {
        return DWApplicationConfigUtils.getProperty("dbPassword");
    }

    public String getDbPasswordEncryptionKey() {
        return DWApplicationConfigUtils.getProperty("dbPasswordEncryptionKey");
    }

    public int getDbConnectionInitialSize() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dbConnectionInitialSize", "0"));
    }

    public int getDbConnectionMinIdle() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dbConnectionMinIdle", "0"));
    }

    /**
     * Null when unset.
     */
    public Integer getDbConnectionMaxIdle() {
        String maxIdle = DWApplicationConfigUtils.getProperty("dbConnectionMaxIdle");
        // "12" gives 12; a value such as "12 " with a trailing space throws NumberFormatException.
        return maxIdle == null ? null : Integer.valueOf(maxIdle);
    }

    public int getDbConnectionMaxTotal() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dbConnectionMaxTotal", "8"));
    }

    public int getDbConnectionMaxWaitMillis() {
        return Integer.parseInt(DWApplicationConfigUtils.getProperty("dbConnectionMaxWaitMillis", "-1"));
    }
}
