/*
 * Carries a TCC action's transaction id, branch id, action name and typed business data through
 * plain getters and setters, and prints them all in toString.
 */
package com.drarenor.app.sql.transaction.seata.tcc;

/**
 * The param of a TCC action: the transaction's ids and action name, and the business data.
 */
public class DWSeataTccParam<T> {

    private String txId;
    private String branchId;
    private String actionName;
    private T data;

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The three ids print quoted, as txId='…', and data prints bare, as data=…; a null field
        // shows as 'null'. The example test searches the phase records for these exact pieces,
        // such as actionName='exampleTccAction' and txId='null', so a change to this format breaks
        // it.
        return "DWSeataTccParam{" +
                "txId='" + txId + '\'' +
                ", branchId='" + branchId + '\'' +
                ", actionName='" + actionName + '\'' +
                ", data=" + data +
                '}';
    }
}
