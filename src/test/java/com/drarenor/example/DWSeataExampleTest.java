/*
 * Runs the example application on a random port and checks each job end to end. It covers the
 * auto-configured beans and their absence when seata is disabled, and the rollback of rows from a
 * failed global transaction. It also covers xid propagation on outgoing client calls and incoming
 * requests, TCC and saga runs, and the failure handler's cleanup and notice. Helpers begin global
 * transactions, poll for asynchronous results and read rows back by name prefix. Names built from
 * System.nanoTime keep runs apart in the shared table.
 */
package com.drarenor.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.sql.transaction.seata.config.DWDtxAutoConfiguration;
import com.drarenor.app.sql.transaction.seata.filter.DWSeataContextFilter;
import com.drarenor.app.sql.transaction.seata.plugins.failurehandler.DWSeataFailureHandlerImpl;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaException;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaParam;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaResponse;
import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSaga;
import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSagaHandler;
import com.drarenor.app.sql.transaction.seata.saga.processor.DWSeataSagaFactoryBean;
import com.drarenor.app.sql.transaction.seata.tcc.DWResultHolder;
import com.drarenor.app.sql.transaction.seata.tcc.DWSeataAbstractTccAction;
import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccException;
import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccParam;
import com.sun.net.httpserver.HttpServer;

import io.seata.core.context.RootContext;
import io.seata.rm.tcc.api.BusinessActionContext;
import io.seata.rm.tcc.api.BusinessActionContextUtil;
import io.seata.spring.annotation.GlobalTransactionScanner;
import io.seata.spring.annotation.datasource.SeataAutoDataSourceProxyCreator;
import io.seata.tm.api.FailureHandler;
import io.seata.tm.api.GlobalTransaction;
import io.seata.tm.api.GlobalTransactionContext;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs, run through the example application against the running TC and MariaDB.
 */
@SpringBootTest(classes = DWSeataExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DWSeataExampleTest {

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    MockMvc mockMvc;
    @Autowired
    @Qualifier("dw-dataSource")
    DataSource dataSource;

    /**
     * Polls up to 150 times at 100 ms, about 15 seconds, then asserts the condition once more, so
     * a timeout fails the test instead of passing silently.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /**
     * Rows are matched by name prefix, so a test's unique prefix also catches derived names such
     * as ok…-4.
     */
    List<String> names(String prefix) {
        return new JdbcTemplate(dataSource).queryForList("SELECT name FROM example_order WHERE name LIKE ?", String.class, prefix + "%");
    }

    /**
     * Takes the thread's current global transaction or a new one and begins it with a 60000 ms
     * timeout under the name 'test'. Seata's begin binds the xid on the current thread, which is
     * why some tests unbind it afterwards.
     */
    static GlobalTransaction begin() throws Exception {
        GlobalTransaction tx = GlobalTransactionContext.getCurrentOrCreate();
        tx.begin(60000, "test");
        return tx;
    }

    @Test
    void autoConfigurationStartsAndRegistersWithTheTc() throws Exception {
        // The context holds exactly one scanner and one data source proxy creator, the failure
        // handler is the DW one, and the context filter is registered for every path.
        assertThat(context.getBeansOfType(GlobalTransactionScanner.class)).hasSize(1);
        assertThat(context.getBeansOfType(SeataAutoDataSourceProxyCreator.class)).hasSize(1);
        assertThat(context.getBean(FailureHandler.class)).isInstanceOf(DWSeataFailureHandlerImpl.class);
        FilterRegistrationBean<?> filter = context.getBean("dw-seata-context-filter-reg", FilterRegistrationBean.class);
        assertThat(filter.getFilter()).isInstanceOf(DWSeataContextFilter.class);
        assertThat(filter.getUrlPatterns()).containsExactly("/*");
        assertThat(context.getBean("dw-seata-consumer-http-aop")).isInstanceOf(DefaultPointcutAdvisor.class);
        // A begin followed by a rollback shows the client can reach the TC.
        GlobalTransaction tx = begin();
        assertThat(tx.getXid()).isNotBlank();
        tx.rollback();

        // A fresh context with only the auto-configuration and seata.enabled=false must create
        // none of these beans.
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(DWDtxAutoConfiguration.class))
                .withPropertyValues("seata.enabled=false")
                .run(disabled -> assertThat(disabled).doesNotHaveBean(GlobalTransactionScanner.class)
                        .doesNotHaveBean(SeataAutoDataSourceProxyCreator.class).doesNotHaveBean(FailureHandler.class)
                        .doesNotHaveBean(DWSeataContextFilter.class).doesNotHaveBean(FilterRegistrationBean.class)
                        .doesNotHaveBean(DefaultPointcutAdvisor.class));
    }

    @Test
    void globalTransactionKeepsItsRowsOrIsRolledBack() {
        // The order endpoint writes the named row plus -4 and -5 rows inside one global
        // transaction. With fail=true it answers 5xx and none of its rows remain.
        String ok = "ok" + System.nanoTime();
        assertThat(rest.postForEntity("/order?name=" + ok, null, String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(names(ok)).containsExactlyInAnyOrder(ok, ok + "-4", ok + "-5");

        String failed = "failed" + System.nanoTime();
        assertThat(rest.postForEntity("/order?name=" + failed + "&fail=true", null, String.class).getStatusCode().is5xxServerError()).isTrue();
        assertThat(names(failed)).isEmpty();
    }

    @Test
    void outgoingRequestsCarryTheDeduplicatedXid() throws Exception {
        // A local server records both xid header spellings of every request it receives, and
        // String.valueOf turns a missing header into "null".
        List<List<String>> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(List.of(String.valueOf(exchange.getRequestHeaders().getFirst("TX_XID")),
                    String.valueOf(exchange.getRequestHeaders().getFirst("tx-xid"))));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The HttpClient 4 and 5 beans are each expected to carry the xid, so each sends one
        // request inside the transaction.
        CloseableHttpClient httpClient4 = context.getBean(CloseableHttpClient.class);
        org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient5 =
                context.getBean(org.apache.hc.client5.http.impl.classic.CloseableHttpClient.class);
        try {
            GlobalTransaction tx = begin();
            httpClient4.execute(new HttpGet(url)).close();
            httpClient5.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(url), response -> null);
            tx.rollback();
            // After rollback, tx.getXid still returns the xid, and each of the two requests
            // carried it in both headers.
            assertThat(received).containsExactly(List.of(tx.getXid(), tx.getXid()), List.of(tx.getXid(), tx.getXid()));

            received.clear();
            // A bound value with duplicates goes out deduplicated. Commas split first, so
            // 'x1,x2;x1,x1' becomes x1 and x2;x1, and both headers carry the same result.
            RootContext.bind("x1,x2;x1,x1");
            httpClient4.execute(new HttpGet(url)).close();
            assertThat(received.get(0).get(0).split(",")).containsExactlyInAnyOrder("x1", "x2;x1");
            assertThat(received.get(0).get(1)).isEqualTo(received.get(0).get(0));

            received.clear();
            // With nothing bound, both headers read as "null" in the record.
            RootContext.unbind();
            httpClient4.execute(new HttpGet(url)).close();
            assertThat(received).containsExactly(List.of("null", "null"));
        } finally {
            RootContext.unbind();
            server.stop(0);
        }
    }

    @Test
    void incomingXidReachesTheHandlerAndIsUnboundAfterwards() throws Exception {
        GlobalTransaction tx = begin();
        String xid = tx.getXid();
        // The xid is unbound right away, so the handler can learn it only from the request header.
        RootContext.unbind();
        String name = "in" + System.nanoTime();
        try {
            // Either spelling must be echoed in the tx-xid response header and reach the handler's
            // TX_XID header, service context and root context. It must be unbound once the request
            // ends.
            for (String header : List.of("TX_XID", "tx-xid")) {
                mockMvc.perform(get("/branch").param("name", name).header(header, xid))
                        .andExpect(header().string("tx-xid", xid))
                        .andExpect(jsonPath("$.TX_XID").value(xid))
                        .andExpect(jsonPath("$.serviceContext").value(xid))
                        .andExpect(jsonPath("$.rootContext").value(xid));
                assertThat(RootContext.getXID()).isNull();
            }
            // A request without a header gets no xid anywhere, and its row is written outside the
            // global transaction.
            mockMvc.perform(get("/branch").param("name", name + "-plain"))
                    .andExpect(header().doesNotExist("tx-xid"))
                    .andExpect(jsonPath("$.TX_XID").isEmpty())
                    .andExpect(jsonPath("$.serviceContext").isEmpty())
                    .andExpect(jsonPath("$.rootContext").isEmpty());
        } finally {
            tx.rollback();
        }
        // The rollback removes the rows written under the xid, leaving only the plain request's
        // row.
        assertThat(names(name)).containsExactly(name + "-plain");
    }

    @Test
    void tccActionPreparesThenCommitsOrRollsBack() throws Exception {
        // For each outcome the action records prepare and later commit or rollback, so the test
        // waits for two records. The second record must equal the first with only the phase word
        // changed, which shows the same param reached both phases.
        for (boolean fail : new boolean[]{false, true}) {
            String data = "tcc" + System.nanoTime();
            rest.postForEntity("/tcc?data=" + data + "&fail=" + fail, null, String.class);
            await(() -> ExampleTccActionImpl.PHASES.get(data).size() == 2);
            List<String> seen = ExampleTccActionImpl.PHASES.get(data);
            assertThat(seen.get(0)).startsWith("prepare").contains("actionName='exampleTccAction'", "data=" + data).doesNotContain("txId='null'", "branchId='null'");
            assertThat(seen.get(1)).isEqualTo((fail ? "rollback" : "commit") + seen.get(0).substring("prepare".length()));
        }
    }

    /**
     * An action that refuses every phase, used to check that each refusal is turned into a
     * DWSeataTccException.
     */
    static class RefusingTccAction extends DWSeataAbstractTccAction<String> {
        protected boolean doPrepare(DWSeataTccParam<String> param) {
            return false;
        }

        protected boolean doCommit(DWSeataTccParam<String> param) {
            return false;
        }

        protected boolean doRollback(DWSeataTccParam<String> param) {
            return false;
        }
    }

    @Test
    void tccPhasesOutsideTheirBranchOrRefused() {
        // Seata's proxy wraps what the action throws
        assertThatThrownBy(() -> context.getBean(ExampleTccAction.class).prepare(new DWSeataTccParam<>()))
                .cause().isInstanceOf(DWSeataTccException.class).hasMessageContaining("action context is null");

        // No prepare result is held in DWResultHolder for unprepared-xid, so commit and rollback
        // must record nothing for this data.
        BusinessActionContext unprepared = new BusinessActionContext("unprepared-xid", "1", Map.of("tccParam", Map.of("data", "unprepared")));
        ExampleTccActionImpl action = context.getBean(ExampleTccActionImpl.class);
        action.commit(unprepared);
        action.rollback(unprepared);
        assertThat(ExampleTccActionImpl.PHASES).doesNotContainKey("unprepared");

        RefusingTccAction refusing = new RefusingTccAction();
        BusinessActionContext refused = new BusinessActionContext("refused-xid", "1", Map.of());
        // prepare reads the action context from the thread, so one is set here and cleared in
        // finally to keep it away from later tests.
        BusinessActionContextUtil.setContext(refused);
        try {
            assertThatThrownBy(() -> refusing.prepare(null)).isInstanceOf(DWSeataTccException.class).hasMessageContaining("doPrepare failed");
        } finally {
            BusinessActionContextUtil.clear();
        }
        // With a prepare result held for this class and xid, commit and rollback reach the
        // refusing methods, and each false answer becomes an exception naming the phase.
        DWResultHolder.setResult(RefusingTccAction.class, "refused-xid", "true");
        assertThatThrownBy(() -> refusing.commit(refused)).isInstanceOf(DWSeataTccException.class).hasMessageContaining("doCommit failed");
        assertThatThrownBy(() -> refusing.rollback(refused)).isInstanceOf(DWSeataTccException.class).hasMessageContaining("doRollback failed");
    }

    /**
     * A saga interface whose annotations give no state machine name; its proxy must fail on call
     * with "'stateMachineName' is empty".
     */
    @DWSeataSaga
    interface UnnamedSaga {
        @DWSeataSagaHandler
        void run(DWSeataSagaParam param);
    }

    @Test
    void sagaRunsTheNamedStateMachine() throws Exception {
        // The returned business key is 32 characters long. A successful run stores its response
        // and records the steps reserve and charge.
        String key = rest.postForObject("/saga?amount=10", null, String.class);
        DWSeataSagaResponse response = ExampleController.SAGA_RESPONSES.get(key);
        assertThat(response.isSuccess()).isTrue();
        assertThat(response.getBusinessKey()).isEqualTo(key).hasSize(32);
        assertThat(response.getStateMachineDetail().getStateMachineName()).isEqualTo("exampleSaga");
        assertThat(response.getStateMachineDetail().getStartTime()).isNotNull();
        assertThat(response.getStateMachineDetail().getEndTime()).isNotNull();
        assertThat(ExampleSagaActions.STEPS.get(key)).containsExactly("reserve", "charge");

        // An amount of 500 makes the run fail, and compensation then runs refund and release, in
        // that order.
        String failed = rest.postForObject("/saga?amount=500", null, String.class);
        assertThat(ExampleController.SAGA_RESPONSES.get(failed).isSuccess()).isFalse();
        assertThat(ExampleController.SAGA_RESPONSES.get(failed).isCompensationState()).isTrue();
        assertThat(ExampleSagaActions.STEPS.get(failed)).containsExactly("reserve", "charge", "refund", "release");

        // The async run answers before it finishes, so the test waits for its response to appear.
        String async = rest.postForObject("/saga?amount=20&async=true", null, String.class);
        await(() -> ExampleController.SAGA_RESPONSES.containsKey(async));
        assertThat(ExampleController.SAGA_RESPONSES.get(async).isSuccess()).isTrue();

        // The proxy is built straight from the factory bean, outside the application context.
        UnnamedSaga unnamed = new DWSeataSagaFactoryBean<>(UnnamedSaga.class).getObject();
        assertThatThrownBy(() -> unnamed.run(new DWSeataSagaParam())).isInstanceOf(DWSeataSagaException.class)
                .hasMessageContaining("'stateMachineName' is empty");
    }

    @Test
    void rollbackFailureCleansTheUndoLogAndNoticesTheMonitor() throws Exception {
        List<String> notices = new CopyOnWriteArrayList<>();
        URI monitor = URI.create(DWApplicationConfigUtils.getProperty("seataMonitorUrl"));
        // The server listens on the host and port of the configured seataMonitorUrl, so the
        // handler's notice arrives here.
        HttpServer server = HttpServer.create(new InetSocketAddress(monitor.getHost(), monitor.getPort()), 0);
        server.createContext("/", exchange -> {
            notices.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        GlobalTransaction tx = begin();
        String xid = tx.getXid();
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        try {
            // An insert inside the transaction leaves one undo_log row for the xid.
            // onRollbackFailure must delete that row and send a notice with the app id, the xid,
            // the error message and an undo-log count of 0.
            jdbc.update("INSERT INTO example_order (xid, name) VALUES (?, ?)", xid, "undo" + System.nanoTime());
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM undo_log WHERE xid = ?", Integer.class, xid)).isEqualTo(1);
            context.getBean(FailureHandler.class).onRollbackFailure(tx, new IllegalStateException("TC unreachable"));
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM undo_log WHERE xid = ?", Integer.class, xid)).isZero();
            await(() -> !notices.isEmpty());
            assertThat(notices.get(0)).contains("\"appId\":\"dw-seata-example\"", "\"xid\":\"" + xid + "\"",
                    "TC unreachable", "\"undoLogCount\":0");
        } finally {
            // The global transaction is committed in finally so it does not stay open at the TC.
            tx.commit();
            server.stop(0);
        }
    }
}
