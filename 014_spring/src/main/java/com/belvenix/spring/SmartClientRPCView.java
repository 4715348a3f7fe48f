/*
 * Renders a Spring MVC model as the reply to an RPC transaction. The model entry under the
 * configured key is sent unchanged when it is already a DSResponse, otherwise it is wrapped in a
 * new one, and the result answers the transaction's first request.
 */
package com.belvenix.spring;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public class SmartClientRPCView implements View {

    /**
     * Model key that render reads; the constructor sets it to "data".
     */
    protected String dataProperty;

    public void setDataProperty(String value) {
        dataProperty = value;
    }

    public String getDataProperty() {
        return dataProperty;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RPCManager rpc = new RPCManager(request, response);

        DSResponse dsResponse = null;
        // A null model yields a new DSResponse with no data set.
        if (model != null) {
            Object data = model.get(dataProperty);
            if (data instanceof DSResponse) {
                dsResponse = (DSResponse) data;
            } else {
                // A missing or null entry also lands here, so the data set is null.
                dsResponse = new DSResponse(null);
                dsResponse.setData(data);
            }
        } else {
            dsResponse = new DSResponse(null);
        }

        // The response answers the first request of the RPC transaction.
        DSRequest dsRequest = (DSRequest)rpc.getRequests().get(0);
        rpc.send(dsRequest, dsResponse);
    }

    private final void initDefaults() {
        dataProperty = "data";
    }

    public SmartClientRPCView() {
        this.initDefaults();
    }
}
