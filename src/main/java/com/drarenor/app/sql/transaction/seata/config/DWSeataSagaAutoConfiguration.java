/*
 * Active only when seata.saga.enabled is exactly "true"; a missing property leaves saga mode off.
 * It builds the saga properties, a thread pool, the database state machine config filled from the
 * properties, the engine and its holder. It also builds a registry post-processor that scans for
 * saga interfaces. The post-processor method is static so that Spring can create it before this
 * configuration class is instantiated, which registry post-processors need because they run before
 * ordinary beans exist.
 */
package com.drarenor.app.sql.transaction.seata.config;

import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaDBStateMachineConfig;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaProcessCtrlStateMachineEngine;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaProperties;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaStateMachineEngineHolder;
import com.drarenor.app.sql.transaction.seata.saga.processor.DWSeataSagaBeanDefinitionRegistryPostProcessor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Saga mode: the state machine config, engine and engine holder, and the proxies of the
 * interfaces annotated with DWSeataSaga.
 */
@Configuration
@ConditionalOnProperty(name = "seata.saga.enabled", havingValue = "true", matchIfMissing = false)
public class DWSeataSagaAutoConfiguration {

    /**
     * The executor's bean name, public so other code can look it up or inject it by this name.
     */
    public static final String BEAN_DW_SAGA_THREAD_EXECUTOR = "dw-seata-sagaThreadExecutor";

    @Bean
    public DWSeataSagaProperties dwSeataSagaProperties() {
        return new DWSeataSagaProperties();
    }

    /**
     * destroyMethod shutdown stops the pool when the context closes, letting queued tasks finish.
     */
    @Bean(name = BEAN_DW_SAGA_THREAD_EXECUTOR, destroyMethod = "shutdown")
    public ThreadPoolExecutor dwSeataSagaThreadExecutor() {
        return new ThreadPoolExecutor(1, 20, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * Hands on each configured seata.saga.* value; initialize() fills in the others.
     */
    @Bean
    public DWSeataSagaDBStateMachineConfig dwSeataSagaDBStateMachineConfig(DWSeataSagaProperties properties) {
        DWSeataSagaDBStateMachineConfig config = new DWSeataSagaDBStateMachineConfig();
        // alwaysApplyingWhenNonNull skips unset (null) properties, so the config keeps its own
        // value for each of them until initialize() fills it.
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        // "a.json,b.json" becomes ["a.json", "b.json"]; items are not trimmed, so "a.json, b.json"
        // yields " b.json".
        map.from(properties::getResources).as(StringUtils::commaDelimitedListToStringArray).to(config::setResources);
        map.from(properties::getEnableAsync).to(config::setEnableAsync);
        map.from(properties::getSagaBranchRegisterEnable).to(config::setSagaBranchRegisterEnable);
        map.from(properties::getRmReportSuccessEnable).to(config::setRmReportSuccessEnable);
        map.from(properties::getSagaRetryPersistModeUpdate).to(config::setSagaRetryPersistModeUpdate);
        map.from(properties::getSagaCompensatePersistModeUpdate).to(config::setSagaCompensatePersistModeUpdate);
        map.from(properties::getServiceInvokeTimeout).to(config::setServiceInvokeTimeout);
        map.from(properties::getTransOperationTimeout).to(config::setTransOperationTimeout);
        return config;
    }

    @Bean
    public DWSeataSagaProcessCtrlStateMachineEngine dwSeataSagaProcessCtrlStateMachineEngine() {
        return new DWSeataSagaProcessCtrlStateMachineEngine();
    }

    @Bean
    public DWSeataSagaStateMachineEngineHolder dwSeataSagaStateMachineEngineHolder() {
        return new DWSeataSagaStateMachineEngineHolder();
    }

    @Bean
    public static DWSeataSagaBeanDefinitionRegistryPostProcessor dwSeataSagaBeanDefinitionRegistryPostProcessor() {
        DWSeataSagaBeanDefinitionRegistryPostProcessor postProcessor = new DWSeataSagaBeanDefinitionRegistryPostProcessor();
        // A new instance is used rather than the properties bean, because that bean does not yet
        // exist when registry post-processing runs.
        postProcessor.setBasePackage(new DWSeataSagaProperties().getBasePackage());
        return postProcessor;
    }
}
