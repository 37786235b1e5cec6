/*
 * Checks how an xid moves over HTTP. The context filter chooses between the TX_XID and tx-xid
 * headers and deduplicates the value. Two propagation interceptors differ on whether they unbind
 * an xid after the request, and the client-side method interceptors pass calls and exceptions
 * through. The deduplicate and set helpers are checked on their own. Every test works on the
 * thread's Seata RootContext and the service context, which the after-each hook clears so that an
 * xid bound in one test cannot reach the next.
 */
package com.drarenor.app.sql.transaction.seata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.aop.DWSeataCustomizeHttpRequestInterceptor;
import com.drarenor.app.sql.transaction.seata.aop.DWSeataHttpRequestPropagationInterceptor;
import com.drarenor.app.sql.transaction.seata.filter.DWSeataContextFilter;
import com.drarenor.app.sql.transaction.seata.filter.DWSeataHttpRequestInterceptor;

import io.seata.core.context.RootContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules of the xid over HTTP: which header wins, deduplication, an xid already bound.
 */
class DWSeataHttpRulesTest {

    @AfterEach
    void unbind() {
        RootContext.unbind();
        DWServiceContext.getContext().set("tx-xid", null);
    }

    /**
     * Runs the request through the real filter with a mock chain and returns the request the chain
     * was handed, so a test can tell whether the filter passed on the original or a replacement
     * with changed headers.
     */
    static HttpServletRequest filter(MockHttpServletRequest request) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        new DWSeataContextFilter().doFilter(request, new MockHttpServletResponse(), chain);
        return (HttpServletRequest) chain.getRequest();
    }

    /**
     * Both header spellings are set at once. They stay two distinct headers because they differ in
     * separator, underscore against hyphen, not only in case.
     */
    static MockHttpServletRequest request(String txXid, String drarenorXid) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("TX_XID", txXid);
        request.addHeader("tx-xid", drarenorXid);
        return request;
    }

    @Test
    void contextFilterPrefersTxXidAndTreatsBlankAsNone() throws Exception {
        // When both headers are set, TX_XID wins and its value is also stored in the service
        // context.
        assertThat(filter(request("a", "b")).getHeader("TX_XID")).isEqualTo("a");
        assertThat(DWServiceContext.getContext().get("tx-xid", null)).isEqualTo("a");

        // A blank TX_XID counts as absent, so the tx-xid value is copied into TX_XID, into the
        // service context and into the context's request-header map.
        assertThat(filter(request(" ", "b")).getHeader("TX_XID")).isEqualTo("b");
        assertThat(DWServiceContext.getContext().get("tx-xid", null)).isEqualTo("b");
        assertThat(DWServiceContext.getContext().getRequestHeader()).containsEntry("tx-xid", "b");

        // Trace: 'a;b;a' has no comma, so it splits on semicolons into a, b, a. These dedupe to a
        // and b, which are rejoined with commas in no fixed order.
        assertThat(filter(request("a;b;a", " ")).getHeader("TX_XID").split(",")).containsExactlyInAnyOrder("a", "b");

        // With both headers blank there is no xid, and the filter hands the very same request
        // object to the chain.
        MockHttpServletRequest blank = request(" ", "");
        assertThat(filter(blank)).isSameAs(blank);
    }

    @Test
    void boundXidWinsOverTheHeaderAndStaysBound() {
        // An xid already bound on the thread outranks the incoming header. The response echoes the
        // bound xid, and afterCompletion leaves it in place.
        RootContext.bind("bound");
        MockHttpServletResponse response = new MockHttpServletResponse();
        DWSeataHttpRequestPropagationInterceptor interceptor = new DWSeataHttpRequestPropagationInterceptor();
        MockHttpServletRequest request = request("header", "header");
        assertThat(interceptor.preHandle(request, response, null)).isTrue();
        assertThat(RootContext.getXID()).isEqualTo("bound");
        assertThat(response.getHeader("tx-xid")).isEqualTo("bound");
        interceptor.afterCompletion(request, response, null, null);
        assertThat(RootContext.getXID()).isEqualTo("bound");
    }

    @Test
    void filterPropagationInterceptorUnbindsOnlyTheXidItBound() {
        // This is the filter-package interceptor of the same name, written in full to tell it
        // apart from the imported aop one. It binds the header xid when nothing is bound and
        // unbinds it after completion. It leaves an earlier binding untouched.
        var interceptor = new com.drarenor.app.sql.transaction.seata.filter.DWSeataHttpRequestPropagationInterceptor();
        MockHttpServletRequest request = request("header", "header");
        interceptor.preHandle(request, new MockHttpServletResponse(), null);
        assertThat(RootContext.getXID()).isEqualTo("header");
        interceptor.afterCompletion(request, new MockHttpServletResponse(), null, null);
        assertThat(RootContext.getXID()).isNull();

        RootContext.bind("bound");
        request = request("header", "header");
        interceptor.preHandle(request, new MockHttpServletResponse(), null);
        interceptor.afterCompletion(request, new MockHttpServletResponse(), null, null);
        assertThat(RootContext.getXID()).isEqualTo("bound");
    }

    @Test
    void httpClientInterceptorsProceedThroughTheChainAndPassOnItsException() {
        // Each interceptor runs in front of a counting advice. A count of one shows the
        // interceptor called proceed exactly once. The refused connection's failure must reach the
        // caller as an IOException.
        for (MethodInterceptor interceptor : List.of(new DWSeataCustomizeHttpRequestInterceptor(), new DWSeataHttpRequestInterceptor())) {
            AtomicInteger reached = new AtomicInteger();
            // ProxyFactory over a concrete client proxies the client's interfaces, so the cast to
            // HttpClient works and execute passes through both advices in the order they were
            // added.
            ProxyFactory factory = new ProxyFactory(HttpClients.createDefault());
            factory.addAdvice(interceptor);
            factory.addAdvice((MethodInterceptor) invocation -> {
                reached.incrementAndGet();
                return invocation.proceed();
            });
            HttpClient client = (HttpClient) factory.getProxy();
            // Nothing listens on port 1: the connection is refused.
            assertThatThrownBy(() -> client.execute(new HttpGet("http://127.0.0.1:1/"))).isInstanceOf(IOException.class);
            assertThat(reached).hasValue(1);
        }
    }

    @Test
    void deduplicateXidSplitsOnCommaFirstThenSemicolon() {
        // Comma is tried first. 'a,b;a,a' splits on commas into a, b;a and a, and once a comma is
        // found the semicolon inside 'b;a' stays part of that token.
        assertThat(DWSeataUtils.deduplicateXid("a,b,a").split(",")).containsExactlyInAnyOrder("a", "b");
        assertThat(DWSeataUtils.deduplicateXid("a;b;a").split(",")).containsExactlyInAnyOrder("a", "b");
        assertThat(DWSeataUtils.deduplicateXid("a,b;a,a").split(",")).containsExactlyInAnyOrder("a", "b;a");
        // A single id, a blank string and null all come back unchanged.
        assertThat(DWSeataUtils.deduplicateXid("a")).isEqualTo("a");
        assertThat(DWSeataUtils.deduplicateXid(" ")).isEqualTo(" ");
        assertThat(DWSeataUtils.deduplicateXid(null)).isNull();
    }

    @Test
    void setDtxIdBindsTheXidInBothContexts() {
        // setDtxId writes one xid both to Seata's RootContext and to the service context's tx-xid
        // key, and getDtxId reads it back.
        DWSeataUtils.setDtxId("xid-1");
        assertThat(DWSeataUtils.getDtxId()).isEqualTo("xid-1");
        assertThat(RootContext.getXID()).isEqualTo("xid-1");
        assertThat(DWServiceContext.getContext().get("tx-xid", null)).isEqualTo("xid-1");
    }
}
