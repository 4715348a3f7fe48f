package com.belvenix.rpc;

/**
 * The response to one RPCRequest: a status and the data sent back to the client.
 */
public class RPCResponse {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;

    private Object data;
    /**
     * A new response reports STATUS_SUCCESS (0) until setStatus changes it, even when data is
     * null.
     */
    private int status = STATUS_SUCCESS;

    public RPCResponse() {
    }

    public RPCResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
