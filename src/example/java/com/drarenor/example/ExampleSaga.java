/*
 * Declares the saga entry points: both methods start the exampleSaga state machine with the given
 * param, the second with async enabled, and the auto-configuration turns this interface into a
 * proxy bean.
 */
package com.drarenor.example;

import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaParam;
import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSaga;
import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSagaHandler;

@DWSeataSaga
public interface ExampleSaga {

    @DWSeataSagaHandler(stateMachineName = "exampleSaga")
    void order(DWSeataSagaParam param);

    @DWSeataSagaHandler(stateMachineName = "exampleSaga", enableAsync = true)
    void orderAsync(DWSeataSagaParam param);
}
