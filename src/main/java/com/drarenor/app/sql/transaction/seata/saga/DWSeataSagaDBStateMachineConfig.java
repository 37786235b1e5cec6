/*
 * Extends Seata's database-backed state machine configuration with defaults for properties nobody
 * set. Each overridden setter delegates to the parent and raises a matching flag. When Spring
 * calls afterPropertiesSet, initialize fills every unflagged property from DWSeataConstants, JVM
 * system properties or beans in the application context, and only then lets the parent finish its
 * own setup.
 */
package com.drarenor.app.sql.transaction.seata.saga;

import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.config.DWDtxAutoConfiguration;
import com.drarenor.app.sql.transaction.seata.config.DWSeataSagaAutoConfiguration;

import io.seata.saga.engine.config.DbStateMachineConfig;

import java.util.concurrent.ThreadPoolExecutor;

import javax.sql.DataSource;

public class DWSeataSagaDBStateMachineConfig extends DbStateMachineConfig {

    /**
     * There is one flag per defaultable property. True means a setter ran, whether from
     * configuration or from initialize itself, so a later initialize call leaves that value alone.
     */
    private boolean resourcesFlag;
    private boolean enableAsyncFlag;
    private boolean sagaBranchRegisterEnableFlag;
    private boolean rmReportSuccessEnableFlag;
    private boolean sagaRetryPersistModeUpdateFlag;
    private boolean sagaCompensatePersistModeUpdateFlag;
    private boolean serviceInvokeTimeoutFlag;
    private boolean transOperationTimeoutFlag;
    private boolean threadPoolExecutorFlag;
    private boolean applicationIdFlag;
    private boolean txServiceGroupFlag;
    private boolean dataSourceFlag;

    /**
     * Applies defaults for every property that was not set explicitly.
     */
    public void initialize() {

        if (!resourcesFlag) {
            // Default classpath pattern for state machine JSON definitions when no resources were
            // given.
            this.setResources(new String[]{"/saga/*.json"});
        }

        if (!enableAsyncFlag) {
            this.setEnableAsync(DWSeataConstants.SAGA_ENABLE_ASYNC);
        }

        if (!sagaBranchRegisterEnableFlag) {
            this.setSagaBranchRegisterEnable(DWSeataConstants.SAGA_BRANCH_REGISTER_ENABLE);
        }

        if (!rmReportSuccessEnableFlag) {
            this.setRmReportSuccessEnable(DWSeataConstants.SAGA_RM_REPORT_SUCCESS_ENABLE);
        }

        if (!sagaRetryPersistModeUpdateFlag) {
            this.setSagaRetryPersistModeUpdate(DWSeataConstants.SAGA_RETRY_PERSIST_MODE_UPDATE);
        }

        if (!sagaCompensatePersistModeUpdateFlag) {
            this.setSagaCompensatePersistModeUpdate(DWSeataConstants.SAGA_COMPENSATE_PERSIST_MODE_UPDATE);
        }

        if (!serviceInvokeTimeoutFlag) {
            this.setServiceInvokeTimeout(DWSeataConstants.SAGA_SERVICE_INVOKE_TIMEOUT);
        }

        if (!transOperationTimeoutFlag) {
            this.setTransOperationTimeout(DWSeataConstants.SAGA_TRANS_OPERATION_TIMEOUT);
        }

        if (!threadPoolExecutorFlag) {
            // The executor is looked up by bean name; a bean of another type fails the cast with
            // ClassCastException.
            this.setThreadPoolExecutor((ThreadPoolExecutor) getApplicationContext().getBean(DWSeataSagaAutoConfiguration.BEAN_DW_SAGA_THREAD_EXECUTOR));
        }

        if (!applicationIdFlag) {
            // System.getProperty returns null when the property is absent, and the setter raises
            // the flag anyway, so the null stays in place.
            this.setApplicationId(System.getProperty("seata.application-id"));
        }

        if (!txServiceGroupFlag) {
            this.setTxServiceGroup(System.getProperty("seata.tx-service-group"));
        }

        if (!dataSourceFlag) {
            this.setDataSource((DataSource) getApplicationContext().getBean(DWDtxAutoConfiguration.BEAN_DW_DATASOURCE));
        }


        // The parser is forced to jackson on every run, replacing any value set before; its setter
        // keeps no flag.
        this.setSagaJsonParser("jackson");
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // Defaults are applied first so that the parent's own setup runs with every property
        // already filled; swapping these two calls would let the parent see unset values.
        initialize();

        super.afterPropertiesSet();
    }

    @Override
    public void setApplicationId(String applicationId) {
        // Each setter here delegates first and flags second, so the flag is raised only when the
        // parent call returns without throwing.
        super.setApplicationId(applicationId);
        this.applicationIdFlag = true;
    }

    @Override
    public void setTxServiceGroup(String txServiceGroup) {
        super.setTxServiceGroup(txServiceGroup);
        this.txServiceGroupFlag = true;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        super.setDataSource(dataSource);
        this.dataSourceFlag = true;
    }

    @Override
    public void setRmReportSuccessEnable(boolean rmReportSuccessEnable) {
        super.setRmReportSuccessEnable(rmReportSuccessEnable);
        this.rmReportSuccessEnableFlag = true;
    }

    @Override
    public void setResources(String[] resources) {
        super.setResources(resources);
        this.resourcesFlag = true;
    }

    @Override
    public void setEnableAsync(boolean enableAsync) {
        super.setEnableAsync(enableAsync);
        this.enableAsyncFlag = true;
    }

    @Override
    public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        super.setThreadPoolExecutor(threadPoolExecutor);
        this.threadPoolExecutorFlag = true;
    }

    @Override
    public void setSagaBranchRegisterEnable(boolean sagaBranchRegisterEnable) {
        super.setSagaBranchRegisterEnable(sagaBranchRegisterEnable);
        this.sagaBranchRegisterEnableFlag = true;
    }

    @Override
    public void setSagaRetryPersistModeUpdate(boolean sagaRetryPersistModeUpdate) {
        super.setSagaRetryPersistModeUpdate(sagaRetryPersistModeUpdate);
        this.sagaRetryPersistModeUpdateFlag = true;
    }

    @Override
    public void setSagaCompensatePersistModeUpdate(boolean sagaCompensatePersistModeUpdate) {
        super.setSagaCompensatePersistModeUpdate(sagaCompensatePersistModeUpdate);
        this.sagaCompensatePersistModeUpdateFlag = true;
    }

    @Override
    public void setServiceInvokeTimeout(int serviceInvokeTimeout) {
        super.setServiceInvokeTimeout(serviceInvokeTimeout);
        this.serviceInvokeTimeoutFlag = true;
    }

    @Override
    public void setTransOperationTimeout(int transOperationTimeout) {
        super.setTransOperationTimeout(transOperationTimeout);
        this.transOperationTimeoutFlag = true;
    }

    @Override
    public void setSagaJsonParser(String sagaJsonParser) {
        super.setSagaJsonParser(sagaJsonParser);
    }

}
