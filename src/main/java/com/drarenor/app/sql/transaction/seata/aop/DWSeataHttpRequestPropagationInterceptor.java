/*
 * Joins a Spring MVC request to a Seata global transaction. Before the handler runs, it binds the
 * transaction id from a request header when the thread has none, and copies the id in effect to a
 * response header and to DWServiceContext. A request attribute records that this interceptor did
 * the binding, so afterCompletion undoes only that binding.
 */
package com.drarenor.app.sql.transaction.seata.aop;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;

import io.seata.core.context.RootContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 将请求头中的全局交易id传递到 seata 的 RootContext 与 DWServiceContext 中
 */
public class DWSeataHttpRequestPropagationInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DWSeataHttpRequestPropagationInterceptor.class);

    /**
     * Prefixed with the class name so it is unlikely to clash with other request attributes. Its
     * presence is the only signal afterCompletion checks.
     */
    private static final String BOUND_XID_ATTRIBUTE = DWSeataHttpRequestPropagationInterceptor.class.getName() + ".boundXid";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // Null when no global transaction is bound to the current thread.
        String xid = RootContext.getXID();
        // DWSeataContextFilter sets TX_XID from either header, deduplicated.
        String drarenorXid = request.getHeader(DWSeataConstants.KEY_HEADER_GTXID);

        if(log.isDebugEnabled()){
            log.debug("xid in RootContext ({}) xid, drarenor xid ({})", xid, drarenorXid);
        }

        if (xid == null) { // 没有上下文
            if (drarenorXid != null) { //有上下文则绑定上下文,并且重置dwservice-context
                RootContext.bind(drarenorXid);
                // Set only on this path, which marks this interceptor as owning the binding.
                request.setAttribute(BOUND_XID_ATTRIBUTE, drarenorXid);
                response.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, drarenorXid);
                DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, drarenorXid);

                if (log.isDebugEnabled()) {
                    log.debug("bind tx-xid({}) to RootContext", drarenorXid);
                }
            }
        }else{ //有seata上下文
            // An existing binding takes precedence and the header value is ignored. Nothing is
            // recorded, so afterCompletion leaves this xid bound.
            response.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
        }

        // Always true, so the request proceeds whether or not an xid was found.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // An xid bound from the header is unbound and cleared from the context, so it does not stay
        // on the server thread.
        if (request.getAttribute(BOUND_XID_ATTRIBUTE) != null) {
            // Spring still calls afterCompletion when the handler throws, as long as preHandle
            // returned true.
            RootContext.unbind();
            DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, null);
        }
        log.debug("[DWSeataHttpRequestPropagationInterceptor][afterCompletion] response header({}) value({})", DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, response.getHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID));
    }
}
