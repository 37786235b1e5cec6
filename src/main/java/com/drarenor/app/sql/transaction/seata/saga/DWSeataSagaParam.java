package com.drarenor.app.sql.transaction.seata.saga;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

public class DWSeataSagaParam implements Serializable {

    private String businessKey; // state machine instance unique key
    /**
     * Putting the same key twice replaces the earlier value.
     */
    private Map<String, Object> data = Maps.newHashMap(); // parameters

    private DWSeataSagaCallback callback; // 回调任务

    /**
     * add parameter
     * @param key param name
     * @param value param value
     * @return current parameter model
     */
    public DWSeataSagaParam putParam(String key, Object value) {
        this.data.put(key, value);
        // Returns this so calls can be chained.
        return this;
    }

    /**
     * get parameters
     * @return a copy of the parameters
     */
    public Map<String, Object> getParams(){
        // Shallow copy: changing the returned map does not change this object, but the value
        // objects are shared.
        return Maps.newHashMap(this.data);
    }

    @Override
    public String toString() {
        return "DWSeataSagaParam{" +
                "businessKey='" + businessKey + '\'' +
                ", data=" + data +
                ", callback=" + callback +
                '}';
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public DWSeataSagaCallback getCallback() {
        return callback;
    }

    public void setCallback(DWSeataSagaCallback callback) {
        this.callback = callback;
    }

}
