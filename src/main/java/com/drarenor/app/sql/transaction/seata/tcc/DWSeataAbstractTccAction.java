/*
 * Provides a template for Seata TCC actions: subclasses supply doPrepare, doCommit and doRollback,
 * and the public phase methods wrap them with context checks, logging and result tracking. prepare
 * reads the thread's BusinessActionContext and stamps the transaction id, branch id and action
 * name onto the parameter. Once doPrepare succeeds, it records "true" in DWResultHolder under the
 * class and xid. commit and rollback run their hook only when that entry is present, rebuild the
 * parameter from the context through convertParam, and clear the entry after success.
 */
package com.drarenor.app.sql.transaction.seata.tcc;

import com.fasterxml.jackson.core.type.TypeReference;

import io.seata.common.util.JsonUtil;
import io.seata.rm.tcc.api.BusinessActionContext;
import io.seata.rm.tcc.api.BusinessActionContextUtil;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Tcc事务抽象类实现
 * </pre>
 */
public abstract class DWSeataAbstractTccAction<T> implements DWSeataTccAction<T> {

    private static final Log LOGGER = LogFactory.getLog(DWSeataAbstractTccAction.class);

    /**
     * 第一阶段内部方法实现，请将业务逻辑写在该方法中
     *
     * @param param tcc业务参数
     * @return 返回执行结果（是否执行成功）
     */
    protected abstract boolean doPrepare(DWSeataTccParam<T> param);

    /**
     * 第二阶段内部方法实现，请将二阶段提交业务逻辑写在该方法中
     *
     * @param param tcc业务参数
     * @return 返回执行结果（是否执行成功）
     */
    protected abstract boolean doCommit(DWSeataTccParam<T> param);

    /**
     * 第二阶段内部方法实现，请将二阶段回滚业务逻辑写在该方法中
     *
     * @param param tcc业务参数
     * @return 返回执行结果（是否执行成功）
     */
    protected abstract boolean doRollback(DWSeataTccParam<T> param);

    @Override
    public void prepare(DWSeataTccParam<T> param) {
        // 获取Seata事务上下文
        BusinessActionContext actionContext = BusinessActionContextUtil.getContext();
        // 检查实体是否存在
        if (Objects.isNull(actionContext)) {
            // Without a bound context there is no xid to stamp or to key the result by, so the
            // phase stops before any business work.
            throw new DWSeataTccException("TCC[" + this.getClass().getName() + "] prepare failed, because action context is null.");
        }

        if(LOGGER.isInfoEnabled()) {
            LOGGER.info( "TCC["+ this.getClass().getName() +"] prepare phase: " + "xid=" + actionContext.getXid());
        }
        // 如果方法参数为null，则重新生成一份参数
        if (null == param) {
            // A null argument is replaced so the transaction fields can still be set and doPrepare
            // never receives null.
            param = new DWSeataTccParam<T>();
        }
        // 获取事务ID并设置到参数中
        param.setTxId(actionContext.getXid());
        // 获取事务branchId并设置到参数中
        param.setBranchId(String.valueOf(actionContext.getBranchId()));
        // 获取事务的actionName并设置到参数中
        param.setActionName(actionContext.getActionName());

        // 执行第一阶段准备
        boolean result = doPrepare(param);

        // 执行失败，抛出异常
        if (!result) {
            // A false result throws before the entry is recorded, so commit and rollback for this
            // xid later find no "true" and skip their hooks.
            throw new DWSeataTccException("TCC["+ this.getClass().getName() +"] doPrepare failed, tccParam=" + param);
        }

        // 记录执行结果
        DWResultHolder.setResult(this.getClass(), actionContext.getXid(), "true");
    }

    @Override
    public void commit(BusinessActionContext actionContext) {

        if(LOGGER.isInfoEnabled()) {
            LOGGER.info( "TCC["+ this.getClass().getName() +"]" + " commit phase: " + "xid=" + actionContext.getXid());
        }
        // 如果执行失败，就无需再提交
        if (!Objects.equals("true", DWResultHolder.getResult(this.getClass(), actionContext.getXid()))) {
            // A missing entry, as when prepare failed or an earlier commit already cleared it,
            // makes commit return without calling doCommit.
            return;
        }
        // 转换参数
        DWSeataTccParam<T> param = convertParam(actionContext);
        // 执行第二阶段提交
        boolean result = doCommit(param);
        // 执行失败，抛出异常
        if (!result) {
            // The entry is removed only after doCommit succeeds, so a failed commit throws with
            // the entry still set and a retried commit runs the hook again.
            throw new DWSeataTccException("TCC["+ this.getClass().getName() +"] doCommit failed, tccParam=" + param);
        }

        // 删除结果
        DWResultHolder.removeResult(this.getClass(), actionContext.getXid());
    }

    @Override
    public void rollback(BusinessActionContext actionContext) {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info( "TCC["+ this.getClass().getName() +"]" + " rollback phase: " + "xid=" + actionContext.getXid());
        }
        // 如果执行失败，就无需再回滚
        if (!Objects.equals("true", DWResultHolder.getResult(this.getClass(), actionContext.getXid()))) {
            return;
        }

        // 转换参数
        DWSeataTccParam<T> param = convertParam(actionContext);
        // 执行第二阶段回滚
        boolean result = doRollback(param);
        // 执行失败，抛出异常
        if (!result) {
            throw new DWSeataTccException("TCC["+ this.getClass().getName() +"] doRollback failed, tccParam=" + param);
        }
        // 删除results结果
        DWResultHolder.removeResult(this.getClass(), actionContext.getXid());
    }

    /**
     * 转换参数
     * @param actionContext     seata业务的上下文实体
     * @return          转换后的参数实体
     */
    private DWSeataTccParam<T> convertParam(BusinessActionContext actionContext) {
        DWSeataTccParam<T> param = null;
        Object object = actionContext.getActionContext().get("tccParam");
        // 使用json转换, 解决json序列化泛型问题
        try {
            // Round-tripping through JSON turns whatever the context holds under "tccParam" into a
            // DWSeataTccParam. A missing key serializes to the text null, which reads back as null
            // and falls through to the empty parameter below.
            param = JsonUtil.getJson().readValue(JsonUtil.getJson().writeValueAsString(object), new TypeReference<DWSeataTccParam<T>>(){});
        } catch (IOException e) {
            throw new DWSeataTccException("TCC["+ this.getClass().getName() +"] parse json failed.", e);
        }
        if (Objects.isNull(param)) {
            param = new DWSeataTccParam<T>();
        }
        // 获取事务ID并设置到参数中
        param.setTxId(actionContext.getXid());
        // 获取事务branchId并设置到参数中
        param.setBranchId(String.valueOf(actionContext.getBranchId()));
        // 获取事务的actionName并设置到参数中
        param.setActionName(actionContext.getActionName());

        return param;
    }
}
