/*
 * Static helpers for the current thread's Seata global transaction id: reading and binding it,
 * checking the application switch, and normalising a list of ids.
 */
package com.drarenor.app.sql.transaction.seata;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;

import io.seata.core.context.RootContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DWSeataUtils {
    public static String getDtxId(){
        return RootContext.getXID();
    }

    /**
     * 分布式事务中产生的 globalTxId 逐层往下传递
     * @param xid
     */
    public static void setDtxId(String xid) {
        /**
         * save header context(dept service context)
         */
        DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
        // Binding to RootContext makes later Seata operations on this thread join the same global
        // transaction, and the service context copy above carries it under the "tx-xid" key.
        RootContext.bind(xid);
    }

    public static boolean getSeataEnabled() {
        String seataEnabled = DWApplicationConfigUtils.getProperty(DWSeataConstants.KEY_ENABLED, "false");
        return BooleanUtils.toBoolean(seataEnabled);
    }

    public static String deduplicateXid(String xid) {
        /**
         * xid 可能以 , 或 ; 分隔，去重后以 , 连接。
         */
        if(StringUtils.hasText(xid)){
            List<String> xids = null;
            // Commas win: "a,b;a" splits only on "," into "a" and "b;a". "a;b;a" becomes "a,b" in
            // HashSet order, which need not match input order. An id with neither separator leaves
            // xids null and is returned unchanged.
            if(xid.contains(",")){
                xids = Arrays.stream(xid.split(",")).toList();
            } else if(xid.contains(";")){
                xids = Arrays.stream(xid.split(";")).toList();
            }
            if (!CollectionUtils.isEmpty(xids)) {
                xid = String.join(",", new HashSet<>(xids));
            }
        }
        return xid;
    }
}
