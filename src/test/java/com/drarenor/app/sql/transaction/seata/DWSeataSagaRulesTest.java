/*
 * Checks three pieces the saga job rests on without a running TC. First, how the saga callback
 * turns a finished state machine instance into a response. Second, which package the
 * bean-definition post-processor scans for saga interfaces. Third, how the DB state machine config
 * fills in defaults on initialize while keeping values set beforehand. The before-all hook
 * constructs DWSeataPropertyConfiguration, whose seata system properties the config check later
 * reads back as the application id.
 */
package com.drarenor.app.sql.transaction.seata;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaCallback;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaDBStateMachineConfig;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaResponse;
import com.drarenor.app.sql.transaction.seata.saga.processor.DWSeataSagaBeanDefinitionRegistryPostProcessor;
import com.drarenor.example.ExampleSaga;

import io.seata.saga.statelang.domain.ExecutionStatus;
import io.seata.saga.statelang.domain.impl.StateMachineInstanceImpl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp2.DWBasicDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The rules the saga job rests on: the result of a run, where the proxies are scanned, the config's defaults.
 */
class DWSeataSagaRulesTest {

    /**
     * As in the application: the seata.* settings reach the system properties before Seata reads them.
     */
    @BeforeAll
    static void seataSettings() {
        // The instance is not kept, because only the constructor's effect on the system properties
        // matters.
        new DWSeataPropertyConfiguration();
    }

    /**
     * Builds an instance with the given status, compensation status and an exception whose message
     * is 'broken', then captures what onFinished passes to doFinished. A null status passes a null
     * instance. Failed runs are read from doFinished too, so onFinished must route them there and
     * not to doError.
     */
    static DWSeataSagaResponse finished(ExecutionStatus status, ExecutionStatus compensationStatus) {
        StateMachineInstanceImpl instance = null;
        if (status != null) {
            instance = new StateMachineInstanceImpl();
            instance.setStatus(status);
            instance.setCompensationStatus(compensationStatus);
            instance.setException(new IllegalStateException("broken"));
        }
        // A one-element array lets the anonymous callback hand its result out, since a local
        // captured by an inner class must be effectively final.
        DWSeataSagaResponse[] response = new DWSeataSagaResponse[1];
        new DWSeataSagaCallback() {
            protected void doFinished(DWSeataSagaResponse finished) {
                response[0] = finished;
            }

            protected void doError(DWSeataSagaResponse error) {
            }
        }.onFinished(null, instance);
        return response[0];
    }

    @Test
    void populateStateMachineResultReadsStatusAndCompensation() {
        // A null instance and status SU both count as success, with no error message.
        assertThat(finished(null, null).isSuccess()).isTrue();
        assertThat(finished(ExecutionStatus.SU, null).isSuccess()).isTrue();
        assertThat(finished(ExecutionStatus.SU, null).getErrorMsg()).isNull();
        // {status, compensation status, data consistent}
        Object[][] failures = {
                {ExecutionStatus.UN, null, false},
                {ExecutionStatus.FA, null, true},
                {ExecutionStatus.FA, ExecutionStatus.SU, true},
                {ExecutionStatus.UN, ExecutionStatus.FA, false}};
        // Every failure row must report not successful, with the error message taken from the
        // instance's exception. The expected compensation flag follows the main status in this
        // table: both FA rows expect true and both UN rows expect false, whatever the compensation
        // status.
        for (Object[] failure : failures) {
            DWSeataSagaResponse response = finished((ExecutionStatus) failure[0], (ExecutionStatus) failure[1]);
            assertThat(response.isSuccess()).isFalse();
            assertThat(response.getErrorMsg()).isEqualTo("broken");
            assertThat(response.isCompensationState()).as("%s/%s", failure[0], failure[1]).isEqualTo(failure[2]);
        }
    }

    /**
     * Optionally registers a scanner bean definition carrying a basePackage attribute for the
     * post-processor to fall back on. It then runs the post-processor with the given setting and
     * returns the registry so a test can look for the saga proxy definition.
     */
    static DefaultListableBeanFactory scan(String basePackage, String scannerBasePackage) {
        DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
        if (scannerBasePackage != null) {
            RootBeanDefinition scanner = new RootBeanDefinition(ClassPathBeanDefinitionScanner.class);
            scanner.setAttribute("basePackage", scannerBasePackage);
            registry.registerBeanDefinition("scanner", scanner);
        }
        DWSeataSagaBeanDefinitionRegistryPostProcessor postProcessor = new DWSeataSagaBeanDefinitionRegistryPostProcessor();
        postProcessor.setBasePackage(basePackage);
        postProcessor.postProcessBeanDefinitionRegistry(registry);
        return registry;
    }

    @Test
    void basePackageComesFromTheSettingThenTheScannerThenTheDefault() {
        // An explicit package wins over the scanner's attribute: the example package is used
        // although the scanner points at com.drarenor.none, and the bean resolves to an
        // ExampleSaga.
        assertThat(scan("com.drarenor.example", "com.drarenor.none").getBean("exampleSaga")).isInstanceOf(ExampleSaga.class);
        // A blank setting, with the scanner on com.drarenor.none, finds no example saga.
        assertThat(scan(" ", "com.drarenor.none").containsBeanDefinition("exampleSaga")).isFalse();
        // With no setting, the scanner's package is used. With neither setting nor scanner, the
        // default package still finds the example saga.
        assertThat(scan(null, "com.drarenor.example").containsBeanDefinition("exampleSaga")).isTrue();
        assertThat(scan(null, null).containsBeanDefinition("exampleSaga")).isTrue();
    }

    @Test
    void stateMachineConfigKeepsExplicitValuesAndDefaultsTheOthers() {
        StaticApplicationContext context = new StaticApplicationContext();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        DWBasicDataSource dataSource = new DWBasicDataSource();
        // The beans are registered under the names the config looks up, so initialize picks them
        // up when no executor or data source was set.
        context.getBeanFactory().registerSingleton("dw-seata-sagaThreadExecutor", executor);
        context.getBeanFactory().registerSingleton("dw-dataSource", dataSource);

        DWSeataSagaDBStateMachineConfig defaults = new DWSeataSagaDBStateMachineConfig();
        defaults.setApplicationContext(context);
        // The fastjson parser set here comes back as jackson after initialize.
        defaults.setSagaJsonParser("fastjson");
        defaults.initialize();
        // Every flag and timeout checked here is the config's own default. The executor and data
        // source are the very beans registered above, and the application id is the system
        // property set by the before-all hook.
        assertThat(defaults.isEnableAsync()).isTrue();
        assertThat(defaults.isSagaBranchRegisterEnable()).isFalse();
        assertThat(defaults.isRmReportSuccessEnable()).isFalse();
        assertThat(defaults.isSagaRetryPersistModeUpdate()).isFalse();
        assertThat(defaults.isSagaCompensatePersistModeUpdate()).isFalse();
        assertThat(defaults.getServiceInvokeTimeout()).isEqualTo(300000);
        assertThat(defaults.getTransOperationTimeout()).isEqualTo(1800000);
        assertThat(defaults.getThreadPoolExecutor()).isSameAs(executor);
        assertThat(defaults.getDataSource()).isSameAs(dataSource);
        assertThat(defaults.getApplicationId()).isEqualTo(System.getProperty("seata.application-id"));
        assertThat(defaults.getSagaJsonParser()).isEqualTo("jackson");

        // Each value set here differs from its default and is set before initialize, so initialize
        // must fill only what is unset. No application context is given, and initialize still
        // completes with the executor and data source supplied directly.
        DWSeataSagaDBStateMachineConfig explicit = new DWSeataSagaDBStateMachineConfig();
        ThreadPoolExecutor ownExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        DWBasicDataSource ownDataSource = new DWBasicDataSource();
        explicit.setEnableAsync(false);
        explicit.setSagaBranchRegisterEnable(true);
        explicit.setRmReportSuccessEnable(true);
        explicit.setSagaRetryPersistModeUpdate(true);
        explicit.setSagaCompensatePersistModeUpdate(true);
        explicit.setServiceInvokeTimeout(5);
        explicit.setTransOperationTimeout(6);
        explicit.setThreadPoolExecutor(ownExecutor);
        explicit.setDataSource(ownDataSource);
        explicit.setApplicationId("own-app");
        explicit.initialize();
        assertThat(explicit.isEnableAsync()).isFalse();
        assertThat(explicit.isSagaBranchRegisterEnable()).isTrue();
        assertThat(explicit.isRmReportSuccessEnable()).isTrue();
        assertThat(explicit.isSagaRetryPersistModeUpdate()).isTrue();
        assertThat(explicit.isSagaCompensatePersistModeUpdate()).isTrue();
        assertThat(explicit.getServiceInvokeTimeout()).isEqualTo(5);
        assertThat(explicit.getTransOperationTimeout()).isEqualTo(6);
        assertThat(explicit.getThreadPoolExecutor()).isSameAs(ownExecutor);
        assertThat(explicit.getDataSource()).isSameAs(ownDataSource);
        assertThat(explicit.getApplicationId()).isEqualTo("own-app");
        // Both pools are shut down so they keep no threads after the test.
        executor.shutdown();
        ownExecutor.shutdown();
    }
}
