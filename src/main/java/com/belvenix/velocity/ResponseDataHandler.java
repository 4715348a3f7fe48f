package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.rpc.RPCManager;

/**
 * Gives a Velocity template the data of an earlier response in the same transaction:
 * $responseData.last("ds") or $responseData.first("ds", "fetch").
 */
public class ResponseDataHandler {

    private RPCManager rpc;
    private DSRequest dsRequest;

    /**
     * Every lookup is delegated to rpc, with this dsRequest passed as the current request.
     */
    public ResponseDataHandler(RPCManager rpc, DSRequest dsRequest) {
        this.rpc = rpc;
        this.dsRequest = dsRequest;
    }

    public Object first(String dsName) {
        // The one-argument forms pass a null operationType.
        return first(dsName, null);
    }

    public Object first(String dsName, String operationType) {
        return rpc.findResponseData("first", dsName, operationType, dsRequest);
    }

    public Object last(String dsName) {
        return last(dsName, null);
    }

    public Object last(String dsName, String operationType) {
        return rpc.findResponseData("last", dsName, operationType, dsRequest);
    }
}
