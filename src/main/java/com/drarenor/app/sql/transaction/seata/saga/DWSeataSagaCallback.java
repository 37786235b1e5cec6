/*
 * Adapts Seata's asynchronous callback to the response model. Both the finished and error hooks
 * build a DWSeataSagaResponse from the state machine instance, then delegate to the abstract
 * doFinished or doError that a subclass supplies.
 */
package com.drarenor.app.sql.transaction.seata.saga;

import io.seata.saga.engine.AsyncCallback;
import io.seata.saga.proctrl.ProcessContext;
import io.seata.saga.statelang.domain.StateMachineInstance;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DWSeataSagaCallback extends DWSeataSagaAbstractResult implements AsyncCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataSagaCallback.class);

    @Override
    public void onFinished(ProcessContext processContext, StateMachineInstance stateMachineInstance) {

        DWSeataSagaResponse response = super.populateStateMachineResult(stateMachineInstance);

        doFinished(response);
    }

    public void onError(ProcessContext processContext
            , StateMachineInstance stateMachineInstance
            , Exception exp) {
        DWSeataSagaResponse response = super.populateStateMachineResult(stateMachineInstance);

        // The exception's message replaces any message already taken from the instance's own
        // exception.
        response.setErrorMsg(exp.getMessage());

        if (LOGGER.isErrorEnabled()) {
            LOGGER.error(String.format("Error occurred while executing statemachine, businessKey:%s, stateMachineName:%s"
                    , response.getBusinessKey()
                    , !Objects.isNull(response.getStateMachineDetail()) ? response.getStateMachineDetail().getStateMachineName() : ""), exp);
        }

        doError(response);
    }

    /**
     * 当状态机执行结束，业务处理
     * @param response
     */
    protected abstract void doFinished(DWSeataSagaResponse response);

    /**
     * 当状态机执行错误，业务处理
     * @param response
     */
    protected abstract void doError(DWSeataSagaResponse response);

}
