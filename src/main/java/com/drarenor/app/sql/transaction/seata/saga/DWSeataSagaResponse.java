/*
 * Carries a saga run's result to the callback. It holds a success flag given at construction and
 * still settable, an error message, a compensation flag, the business key, and a nested detail of
 * the state machine instance. Every field is a plain mutable property with a getter and a setter
 * and no checks. The nested detail names the machine, instance and state machine and holds the
 * run's start and end times.
 */
package com.drarenor.app.sql.transaction.seata.saga;

import java.util.Date;

/**
 * The outcome of a state machine run, handed to the saga callback.
 */
public class DWSeataSagaResponse {

    private boolean success;
    private String errorMsg;
    /**
     * Whether the data is consistent after a failure: nothing to compensate, or compensated.
     */
    private boolean compensationState;
    /**
     * The key the example's callbacks use to index responses in SAGA_RESPONSES.
     */
    private String businessKey;
    /**
     * Stays null until a detail is set.
     */
    private DWSeataSagaStateMachineDetail stateMachineDetail;

    public DWSeataSagaResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isCompensationState() {
        return compensationState;
    }

    public void setCompensationState(boolean compensationState) {
        this.compensationState = compensationState;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public DWSeataSagaStateMachineDetail getStateMachineDetail() {
        return stateMachineDetail;
    }

    public void setStateMachineDetail(DWSeataSagaStateMachineDetail stateMachineDetail) {
        this.stateMachineDetail = stateMachineDetail;
    }

    /**
     * Static nested, so it can be created without an outer response.
     */
    public static class DWSeataSagaStateMachineDetail {

        private String machineId;
        private String instanceId;
        private String stateMachineName;
        /**
         * Getters return the stored Date objects themselves, so changing one changes the detail.
         */
        private Date startTime;
        private Date endTime;

        public String getMachineId() {
            return machineId;
        }

        public void setMachineId(String machineId) {
            this.machineId = machineId;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(String instanceId) {
            this.instanceId = instanceId;
        }

        public String getStateMachineName() {
            return stateMachineName;
        }

        public void setStateMachineName(String stateMachineName) {
            this.stateMachineName = stateMachineName;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }
}
