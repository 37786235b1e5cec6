/*
 * Holds the shared keys, header names, class names and saga defaults of the Seata integration as
 * static constants. The hyphenated header names are derived from the underscore ones at class
 * initialisation, and most saga values reuse Seata's DefaultValues.
 */
package com.drarenor.app.sql.transaction.seata;

import io.seata.common.DefaultValues;

public class DWSeataConstants {
    public final static String KEY_HEADER_GTXID = "TX_XID";
    public final static String KEY_HEADER_GTXLOCK = "TX_LOCK";

    /**
     * Lower-cases and swaps underscores for hyphens, so "TX_XID" becomes "tx-xid" and, on the next
     * line, "TX_LOCK" becomes "tx-lock".
     */
    public final static String KEY_HEADER_DRARENOR_GTXID = KEY_HEADER_GTXID.toLowerCase().replaceAll("_", "-");
    public final static String KEY_HEADER_DRARENOR_GTXLOCK = KEY_HEADER_GTXLOCK.toLowerCase().replaceAll("_", "-");
    /**
     * DWSeataUtils.getSeataEnabled reads this key with a default of "false".
     */
    public final static String KEY_ENABLED = "seata.enabled";
    public final static String DB_ENABLED = "dbEnabled";
    public static final String KEY_UNDO_LOG_ENABLED = "seata.cleanUndoLog.enabled";
    public static final String TX_AWARE_DS_PROXY_CLAZZ = "org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy";
    public static final String HIKARI_DS_PROXY_CLAZZ = "com.zaxxer.hikari.HikariDataSource";
    public static final String MULTI_APP_ROUTING_PROXY_CLAZZ = "com.drarenor.app.dao.datasource.merge.DWMultipleAppRoutingDataSource";

    /**
     * Defaults of the saga state machine config: Seata's own, but asynchronous execution is on,
     * because the config always sets a thread pool.
     */
    public static final boolean SAGA_ENABLE_ASYNC = true;
    public static final boolean SAGA_BRANCH_REGISTER_ENABLE = DefaultValues.DEFAULT_CLIENT_SAGA_BRANCH_REGISTER_ENABLE;
    public static final boolean SAGA_RM_REPORT_SUCCESS_ENABLE = DefaultValues.DEFAULT_CLIENT_REPORT_SUCCESS_ENABLE;
    public static final boolean SAGA_RETRY_PERSIST_MODE_UPDATE = DefaultValues.DEFAULT_CLIENT_SAGA_RETRY_PERSIST_MODE_UPDATE;
    public static final boolean SAGA_COMPENSATE_PERSIST_MODE_UPDATE = DefaultValues.DEFAULT_CLIENT_SAGA_COMPENSATE_PERSIST_MODE_UPDATE;
    /**
     * These are plain products: 60000 * 5 = 300000 here and 60000 * 30 = 1800000 on the next line.
     */
    public static final int SAGA_SERVICE_INVOKE_TIMEOUT = 60000 * 5;
    public static final int SAGA_TRANS_OPERATION_TIMEOUT = 60000 * 30;
}
