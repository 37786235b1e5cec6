/*
 * Recovers a global transaction id from incoming HTTP headers and hands it to the rest of the
 * request. doFilter reads the TX_XID and drarenor headers and picks one. It passes that value
 * through DWSeataUtils.deduplicateXid, exposes the result as a TX_XID header on a request wrapper,
 * and stores it in DWServiceContext under the drarenor key before continuing the chain. Requests
 * carrying neither header go down the chain untouched.
 */
package com.drarenor.app.sql.transaction.seata.filter;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.DWSeataUtils;
import com.drarenor.app.sql.transaction.seata.utils.DWSeataCustomRequestWrapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DWSeataContextFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataContextFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if(LOGGER.isDebugEnabled()) LOGGER.debug("[DWSeataContextFilter] init");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Both casts assume an HTTP container; a non-HTTP request or response would throw
        // ClassCastException here.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        if(LOGGER.isDebugEnabled()) LOGGER.debug("[DWSeataContextFilter] doFilter");

        String rpcSeataTxXid = httpServletRequest.getHeader(DWSeataConstants.KEY_HEADER_GTXID);
        String rpcDapTxXid = httpServletRequest.getHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID);
        if(LOGGER.isDebugEnabled()) LOGGER.debug("[DWSeataContextFilter] {} ({}), drarenor {} ({})"
                , DWSeataConstants.KEY_HEADER_GTXID, rpcSeataTxXid, DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, rpcDapTxXid);

        LOGGER.info("[DWSeataContextFilter] {} ({}), drarenor {} ({})"
                , DWSeataConstants.KEY_HEADER_GTXID, rpcSeataTxXid, DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, rpcDapTxXid);

        // The TX_XID header wins, and the drarenor header is used only when TX_XID is null, empty
        // or blank.
        String xid = rpcSeataTxXid;
        // The filter acts when either header has text. For example, a blank TX_XID of "  " with
        // drarenor "abc" enters this branch and ends with xid "abc".
        if(StringUtils.hasText(rpcSeataTxXid) || StringUtils.hasText(rpcDapTxXid)) {

            if(!StringUtils.hasText(xid)) {
                xid = rpcDapTxXid;
            }

            LOGGER.debug("[DWSeataContextFilter] recover {} ({})", DWSeataConstants.KEY_HEADER_GTXID, xid);

            // Only the chosen value passes through deduplicateXid, so the wrapper header, the
            // header map and the context all receive the same result.
            xid = DWSeataUtils.deduplicateXid(xid);

            // Servlet requests offer no way to set a header, so the wrapper carries TX_XID
            // downstream even when only the drarenor header arrived.
            DWSeataCustomRequestWrapper requestWrapper = new DWSeataCustomRequestWrapper(httpServletRequest);
            requestWrapper.addHeader(DWSeataConstants.KEY_HEADER_GTXID, xid);

            // The same xid is stored under the drarenor key in both the request header map and the
            // context, so readers of either see one value.
            DWServiceContext.getContext().getRequestHeader().put(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);

            if(LOGGER.isDebugEnabled()) LOGGER.debug("[DWSeataContextFilter] add request header({}, {})", DWSeataConstants.KEY_HEADER_GTXID, xid);

            // Only the request is wrapped; the original response continues unchanged.
            chain.doFilter(requestWrapper, response);

        }else{
            // When neither header has text, the original request goes on and nothing is written to
            // DWServiceContext.
            chain.doFilter(request, response);
        }

    }

    /**
     * The filter keeps no fields besides the static logger, so there is nothing to release.
     */
    @Override
    public void destroy() {
    }
}
