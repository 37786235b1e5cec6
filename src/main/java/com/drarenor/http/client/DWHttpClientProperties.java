/*
 * Holds fixed HTTP pool and timeout defaults behind getters with no setters, so an instance
 * reports 200 connections in total, 20 per route, a 2000 ms inactivity check, 5000 ms connect and
 * connection-request timeouts and a 30000 ms socket timeout.
 */
package com.drarenor.http.client;

/**
 * Pool and timeout settings of the framework's HTTP clients; timeouts in milliseconds.
 */
public class DWHttpClientProperties {

    private int maxTotal = 200;
    private int defaultMaxPerRoute = 20;
    private int validateAfterInactivity = 2000;
    private int connectTimeout = 5000;
    private int connectionRequestTimeout = 5000;
    private int socketTimeout = 30000;

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getDefaultMaxPerRoute() {
        return defaultMaxPerRoute;
    }

    public int getValidateAfterInactivity() {
        return validateAfterInactivity;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
