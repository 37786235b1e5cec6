/*
 * Declares the TCC branch exampleTccAction. prepare is the try phase, and Seata calls commit or
 * rollback by these names; the param is stored in the action context as tccParam.
 */
package com.drarenor.example;

import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccAction;
import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccParam;

import io.seata.rm.tcc.api.BusinessActionContextParameter;
import io.seata.rm.tcc.api.LocalTCC;
import io.seata.rm.tcc.api.TwoPhaseBusinessAction;

@LocalTCC
public interface ExampleTccAction extends DWSeataTccAction<String> {

    @Override
    @TwoPhaseBusinessAction(name = "exampleTccAction", commitMethod = "commit", rollbackMethod = "rollback")
    void prepare(@BusinessActionContextParameter(paramName = "tccParam") DWSeataTccParam<String> tccParam);
}
