/*
 * Turns a finished Seata saga state machine instance into a DWSeataSagaResponse. The single method
 * reads the instance's execution status, compensation status, exception, identifiers, timestamps
 * and business key. It folds them into a success flag, a compensation flag, an error message and a
 * detail record, and subclasses call it to build the response they pass on.
 */
package com.drarenor.app.sql.transaction.seata.saga;

import io.seata.saga.statelang.domain.ExecutionStatus;
import io.seata.saga.statelang.domain.StateMachineInstance;

import java.util.Objects;

public abstract class DWSeataSagaAbstractResult {

    /**
     * A shortcut method to populate common result attributes by StateMachineInstance.
     * @param stateMachineInstance StateMachineInstance
     */
    protected DWSeataSagaResponse populateStateMachineResult(StateMachineInstance stateMachineInstance) {
        // The response starts as successful, so a null instance yields a success response with no
        // detail, message or business key.
        DWSeataSagaResponse result = new DWSeataSagaResponse(true);

        if (!Objects.isNull(stateMachineInstance)) {

            // Any status other than SU marks failure; for SU, success stays true and the
            // compensation state is left as the response already holds it.
            if (!ExecutionStatus.SU.equals(stateMachineInstance.getStatus())) {
                if (!Objects.isNull(stateMachineInstance.getException())) {
                    result.setErrorMsg(stateMachineInstance.getException().getMessage());
                }

                // compensationState is reset to false here, and only two branches raise it: FA
                // without a compensation status, or a compensation status of SU. For example,
                // status FA with a null compensation status gives success false and
                // compensationState true.
                result.setSuccess(false);
                result.setCompensationState(false);

                // 还没执行就失败了，不需要补偿
                if (ExecutionStatus.UN.equals(stateMachineInstance.getStatus()) && Objects.isNull(stateMachineInstance.getCompensationStatus())) {
                    result.setCompensationState(false);
                }
                // 部分执行成功部分执行失败，且没有补偿状态
                else if (ExecutionStatus.FA.equals(stateMachineInstance.getStatus()) && Objects.isNull(stateMachineInstance.getCompensationStatus())) {
                    result.setCompensationState(true);
                }
                //执行部分成功，执行部分失败, 做了补偿，补偿成功，数据一致
                else if (Objects.equals(ExecutionStatus.SU, stateMachineInstance.getCompensationStatus())) {
                    result.setCompensationState(true);
                }
                // 补偿失败
                else if (!Objects.equals(ExecutionStatus.SU, stateMachineInstance.getCompensationStatus())) {
                    result.setCompensationState(false);
                }
            }

            DWSeataSagaResponse.DWSeataSagaStateMachineDetail stateMachineDetail = new DWSeataSagaResponse.DWSeataSagaStateMachineDetail();
            stateMachineDetail.setMachineId(stateMachineInstance.getMachineId());
            stateMachineDetail.setInstanceId(stateMachineInstance.getId());
            stateMachineDetail.setStartTime(stateMachineInstance.getGmtStarted());
            stateMachineDetail.setEndTime(stateMachineInstance.getGmtEnd());

            if (!Objects.isNull(stateMachineInstance.getStateMachine())) {
                stateMachineDetail.setStateMachineName(stateMachineInstance.getStateMachine().getName());
            }

            result.setStateMachineDetail(stateMachineDetail);

            result.setBusinessKey(stateMachineInstance.getBusinessKey());
        }

        return result;
    }
}
