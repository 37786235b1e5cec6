/*
 * Publishes Seata settings as JVM system properties and holds the client-side options read from
 * them. When the class is first initialised, every application property starting with "seata." is
 * copied into System properties, and the client, registry, config and service groups get a second
 * copy without that prefix. The optional map constructor adds more system properties. The
 * application id and transaction group getters read System properties lazily, so any instance sees
 * the values the static block copied.
 */
package com.drarenor.app.sql.transaction.seata;

import com.drarenor.app.common.DWApplicationConfigUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class DWSeataPropertyConfiguration {
    private final static String SEATA_PREFIX = "seata.";
    private final static String SEATA_SERVICE_PREFIX = SEATA_PREFIX + "service.";
    private final static String SEATA_CLIENT_PREFIX = SEATA_PREFIX + "client.";
    private final static String SEATA_CONFIG_PREFIX = SEATA_PREFIX + "config.";
    private final static String SEATA_REGISTRY_PREFIX = SEATA_PREFIX + "registry.";

    private final static String SEATA_APPLICATION_ID = "seata.application-id";
    private final static String SEATA_TX_SERVICE_GROUP = "seata.tx-service-group";

    static {
        Properties properties = DWApplicationConfigUtils.getProperties();
        if (properties != null) {
            // stringPropertyNames includes defaults and skips entries whose key or value is not a
            // String.
            for (String key : properties.stringPropertyNames()) {
                if(key.startsWith(SEATA_PREFIX)) {
                    // seata.client.xxx  seata.registry.xxx seata.config.xxx seata.service.xxx
                    if(key.startsWith(SEATA_CLIENT_PREFIX) || key.startsWith(SEATA_REGISTRY_PREFIX)
                            || key.startsWith(SEATA_CONFIG_PREFIX) || key.startsWith(SEATA_SERVICE_PREFIX)) {
                        // Example: "seata.client.foo=1" is set both as "client.foo" and, on the
                        // next line, under its full key, while "seata.enabled" is set only under
                        // its full key.
                        System.setProperty(key.substring(SEATA_PREFIX.length()), properties.getProperty(key));
                    }
                    System.setProperty(key, properties.getProperty(key));
                }

            }
        }
    }

    private static String vgroupMapping;

    private String applicationId;
    private String txServiceGroup;

    private boolean enableAutoDataSourceProxy = true;
    private String dataSourceProxyMode = "AT";

    private boolean useJdkProxy = false;

    private String[] excludesForAutoProxying = {};

    public DWSeataPropertyConfiguration() {
    }

    public DWSeataPropertyConfiguration(Map<String, Object> extendConfig ) {
        // Each entry value must be a String, since it is cast before being passed to
        // System.setProperty. Entries are written in the map's iteration order and overwrite any
        // existing system property with the same key.
        if(extendConfig != null && extendConfig.size() > 0){
            extendConfig.entrySet().stream().filter(Objects::nonNull).forEach(x->{
                System.setProperty(x.getKey(), (String) x.getValue());
            });
        }
    }

    public String getApplicationId() {
        // Caches the system property on first read. Once the cached value is non-null, later
        // changes to "seata.application-id" are not seen, while a null result is looked up again
        // on the next call; getTxServiceGroup works the same way.
        if(this.applicationId == null){
            this.applicationId = System.getProperty(SEATA_APPLICATION_ID);
        }
        return this.applicationId;
    }

    public DWSeataPropertyConfiguration setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public String getTxServiceGroup() {
        if(this.txServiceGroup == null){
            this.txServiceGroup = System.getProperty(SEATA_TX_SERVICE_GROUP);
        }
        return this.txServiceGroup;
    }

    public DWSeataPropertyConfiguration setTxServiceGroup(String txServiceGroup) {
        this.txServiceGroup = txServiceGroup;
        return this;
    }

    public boolean isEnableAutoDataSourceProxy() {
        return this.enableAutoDataSourceProxy;
    }

    public void setEnableAutoDataSourceProxy(boolean enableAutoDataSourceProxy) {
        this.enableAutoDataSourceProxy = enableAutoDataSourceProxy;
    }

    public String getDataSourceProxyMode() {
        return dataSourceProxyMode;
    }

    public void setDataSourceProxyMode(String dataSourceProxyMode) {
        this.dataSourceProxyMode = dataSourceProxyMode;
    }

    public boolean isUseJdkProxy() {
        return this.useJdkProxy;
    }

    public void setUseJdkProxy(boolean useJdkProxy) {
        this.useJdkProxy = useJdkProxy;
    }

    public String[] getExcludesForAutoProxying() {
        return excludesForAutoProxying;
    }

    public void setExcludesForAutoProxying(String[] excludesForAutoProxying) {
        this.excludesForAutoProxying = excludesForAutoProxying;
    }
}
