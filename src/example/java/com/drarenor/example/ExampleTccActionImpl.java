/*
 * Implements the TCC phases by appending "phase param" to a shared list keyed by the param's data.
 * prepare only re-declares the interface method with its annotation and delegates to the base
 * class. The do methods do the recording and always return true. A data value that runs through
 * prepare and then commit or rollback thus shows two entries in order.
 */
package com.drarenor.example;

import com.drarenor.app.sql.transaction.seata.tcc.DWSeataAbstractTccAction;
import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccParam;

import io.seata.rm.tcc.api.BusinessActionContextParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * Keeps what each phase saw, per business data, for /tcc/phases.
 */
@Component
public class ExampleTccActionImpl extends DWSeataAbstractTccAction<String> implements ExampleTccAction {

    public static final Map<String, List<String>> PHASES = new ConcurrentHashMap<>();

    private boolean record(String phase, DWSeataTccParam<String> param) {
        // String.valueOf turns null data into the key "null", since ConcurrentHashMap rejects null
        // keys.
        PHASES.computeIfAbsent(String.valueOf(param.getData()), k -> new CopyOnWriteArrayList<>()).add(phase + " " + param);
        return true;
    }

    /**
     * Seata's proxy of this bean reads the parameter annotations of the class's own method.
     */
    @Override
    public void prepare(@BusinessActionContextParameter(paramName = "tccParam") DWSeataTccParam<String> tccParam) {
        // Delegating keeps the base class's prepare handling; the override exists only so the
        // annotation sits on this class's method.
        super.prepare(tccParam);
    }

    @Override
    protected boolean doPrepare(DWSeataTccParam<String> param) {
        return record("prepare", param);
    }

    @Override
    protected boolean doCommit(DWSeataTccParam<String> param) {
        return record("commit", param);
    }

    @Override
    protected boolean doRollback(DWSeataTccParam<String> param) {
        return record("rollback", param);
    }
}
