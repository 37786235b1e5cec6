package com.drarenor.app.sql.transaction.seata.tcc;

import io.seata.rm.tcc.api.BusinessActionContext;

/**
 * <pre>
 * Tcc事务管理的接口类
 * </pre>
 */
public interface DWSeataTccAction<T> {
    /**
     * 第一阶段执行方法，在该方法中完成业务数据修改，同时保存（变更）的数据内容到对应表中
     * @param tccParam  事务参数
     */
    public void prepare(DWSeataTccParam<T> tccParam);

    /**
     * 第二阶段执行提交方法
     * @param actionContext     事务上下文
     */
    public void commit(BusinessActionContext actionContext);

    /**
     * 第二阶段执行回滚方法
     * @param actionContext     事务上下文
     */
    public void rollback(BusinessActionContext actionContext);

}
