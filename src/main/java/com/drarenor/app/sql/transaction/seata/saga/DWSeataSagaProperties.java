/*
 * Reads the seata.saga.* settings once, at construction, from DWApplicationConfigUtils into
 * nullable fields that callers can read or override through plain getters and setters. A key whose
 * value is missing or whitespace-only leaves its field null, so null means not configured,
 * distinct from false or zero. Booleans and integers are parsed from the text as is, with no
 * trimming and no checks beyond what the JDK parsers do.
 */
package com.drarenor.app.sql.transaction.seata.saga;

import com.drarenor.app.common.DWApplicationConfigUtils;

import org.springframework.util.StringUtils;

/**
 * The class holds no defaults of its own: each field is either parsed from configuration or null,
 * leaving fallback values to whatever consumes it.
 */
public class DWSeataSagaProperties {

    /** Property key prefix for the Saga mode of seata */
    private static final String PREFIX = "seata.saga.";

    /** seata saga open status */
    private static final String SAGA_KEY_ENABLED = PREFIX + "enabled";

    /** seata saga json resources */
    private static final String SAGA_KEY_RESOURCES = PREFIX + "resources";

    /** Process control state machine asynchronous execution */
    private static final String SAGA_KEY_ENABLE_ASYNC = PREFIX + "enableAsync";

    /** Switch for global transaction state machine branch registration*/
    private static final String SAGA_KEY_SAGA_BRANCH_REGISTER = PREFIX + "sagaBranchRegisterEnable";

    /** Reporting switch of global transaction status */
    private static final String SAGA_KEY_RM_REPORT_SUCCESS =  PREFIX + "rmReportSuccessEnable";

    /** Update persistence storage switch according to the retry state */
    private static final String SAGA_KEY_SAGA_RETRY_PERSIST = PREFIX + "sagaRetryPersistModeUpdate";

    /** Update the persistence storage switch according to the status when compensating */
    private static final String SAGA_KEY_SAGA_COMPENSATE_PERSIST = PREFIX + "sagaCompensatePersistModeUpdate";

    /** Business call timeout parameter */
    private static final String SAGA_KEY_SERVICE_INVOKE_TIMEOUT = PREFIX + "serviceInvokeTimeout";

    /** Timeout parameter of updating status when calling business service */
    private static final String SAGA_KEY_TRANS_OPERATION_TIMEOUT = PREFIX + "transOperationTimeout";

    /** saga state machine scan base package */
    private static final String SAGA_KEY_BASE_PACKAGE = PREFIX + "basePackage";

    /**
     * Wrapper types rather than primitives let an absent key stay null instead of defaulting to
     * false or 0.
     */
    private Boolean enabled;
    private String resources;
    private Boolean enableAsync;
    private Boolean sagaBranchRegisterEnable;
    private Boolean rmReportSuccessEnable;
    private Boolean sagaRetryPersistModeUpdate;
    private Boolean sagaCompensatePersistModeUpdate;
    /**
     * No range is enforced on the timeouts; zero and negative values pass through unchanged.
     */
    private Integer serviceInvokeTimeout;
    private Integer transOperationTimeout;
    private String basePackage;


    public DWSeataSagaProperties() {
        // Each key is fetched twice, once for the hasText check and once for parsing; hasText
        // rejects null, empty and whitespace-only values.
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_ENABLED))) {
            // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or "
            // true" with a leading space all give false.
            this.enabled = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_ENABLED));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_RESOURCES))) {
            // Resources is kept as the raw configured text, without being split into a list.
            this.resources = DWApplicationConfigUtils.getProperty(SAGA_KEY_RESOURCES);
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_ENABLE_ASYNC))) {
            this.enableAsync = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_ENABLE_ASYNC));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_BRANCH_REGISTER))) {
            this.sagaBranchRegisterEnable = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_BRANCH_REGISTER));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_RM_REPORT_SUCCESS))) {
            this.rmReportSuccessEnable = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_RM_REPORT_SUCCESS));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_RETRY_PERSIST))) {
            this.sagaRetryPersistModeUpdate = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_RETRY_PERSIST));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_COMPENSATE_PERSIST))) {
            this.sagaCompensatePersistModeUpdate = Boolean.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_SAGA_COMPENSATE_PERSIST));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_SERVICE_INVOKE_TIMEOUT))) {
            // Integer.valueOf throws NumberFormatException for text such as "30s" or " 30", which
            // aborts construction of this object.
            this.serviceInvokeTimeout = Integer.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_SERVICE_INVOKE_TIMEOUT));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_TRANS_OPERATION_TIMEOUT))) {
            // The same parsing rule applies as for serviceInvokeTimeout, so a value such as -1 is
            // accepted as is.
            this.transOperationTimeout = Integer.valueOf(DWApplicationConfigUtils.getProperty(SAGA_KEY_TRANS_OPERATION_TIMEOUT));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(SAGA_KEY_BASE_PACKAGE))) {
            this.basePackage = DWApplicationConfigUtils.getProperty(SAGA_KEY_BASE_PACKAGE);
        }
    }

    /**
     * Returns null when seata.saga.enabled was absent or whitespace-only, so unboxing the result
     * without a check throws NullPointerException.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Setters overwrite the value read from configuration; passing null returns the field to the
     * not-configured state.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }

    public Boolean getEnableAsync() {
        return enableAsync;
    }

    public void setEnableAsync(Boolean enableAsync) {
        this.enableAsync = enableAsync;
    }

    public Boolean getSagaBranchRegisterEnable() {
        return sagaBranchRegisterEnable;
    }

    public void setSagaBranchRegisterEnable(Boolean sagaBranchRegisterEnable) {
        this.sagaBranchRegisterEnable = sagaBranchRegisterEnable;
    }

    public Boolean getRmReportSuccessEnable() {
        return rmReportSuccessEnable;
    }

    public void setRmReportSuccessEnable(Boolean rmReportSuccessEnable) {
        this.rmReportSuccessEnable = rmReportSuccessEnable;
    }

    public Boolean getSagaRetryPersistModeUpdate() {
        return sagaRetryPersistModeUpdate;
    }

    public void setSagaRetryPersistModeUpdate(Boolean sagaRetryPersistModeUpdate) {
        this.sagaRetryPersistModeUpdate = sagaRetryPersistModeUpdate;
    }

    public Boolean getSagaCompensatePersistModeUpdate() {
        return sagaCompensatePersistModeUpdate;
    }

    public void setSagaCompensatePersistModeUpdate(Boolean sagaCompensatePersistModeUpdate) {
        this.sagaCompensatePersistModeUpdate = sagaCompensatePersistModeUpdate;
    }

    public Integer getServiceInvokeTimeout() {
        return serviceInvokeTimeout;
    }

    public void setServiceInvokeTimeout(Integer serviceInvokeTimeout) {
        this.serviceInvokeTimeout = serviceInvokeTimeout;
    }

    public Integer getTransOperationTimeout() {
        return transOperationTimeout;
    }

    public void setTransOperationTimeout(Integer transOperationTimeout) {
        this.transOperationTimeout = transOperationTimeout;
    }

    public String getBasePackage() {
        return basePackage;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

}
