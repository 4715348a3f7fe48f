package com.belvenix.spring;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * The view is responsible for knowing how to respond to the request according to the
 * RPCManager protocol.
 * 
 * <p>This view knows 1) how to render the response and 2) how to find the data to set on
 * DSResponse.data (e.g., model.get("data")).  The second part is overridable via the 
 * dataProperty setting when defining this view.
 */
public class SmartClientRPCView implements View {

    // Overridable on this class via: <property name="dataProperty" value="myDataProperty"/>
    protected String dataProperty;

    /**
     * Set the dataProperty directly to override on this class.
     * @param dataProperty new dataProperty
     */
    public void setDataProperty(String dataProperty) {
        this.dataProperty = dataProperty;
    }

    /**
     * Return the dataProperty used to identify valid data property in the model.
     * @return the data property name
     */
    public String getDataProperty() {
        return dataProperty;
    }

    public String getContentType() {
        // Null tells Spring no content type is fixed in advance.
        return null;
    }

    /**
     *  Prepares a DSResponse from the model and sends it for the first request of the RPCManager.
     *
     *  @param model Model Map that is passed into the method
     *  @param request HttpServletRequest instance
     *  @param response HttpServletResponse instance
     *  @throws Exception
     */
    public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Prepare the manager
        RPCManager rpcm = new RPCManager(request, response);
        DSResponse dsResponse = null;
        if(model != null) {
            Object data = model.get(dataProperty);
            // A missing key, a null model value or any non-DSResponse object is wrapped as the
            // data of a new response. A DSResponse is sent as is.
            if(!(data instanceof DSResponse)) {
                dsResponse = new DSResponse(null);
                dsResponse.setData(data);
            } else {
                dsResponse = (DSResponse) data;
            }
        } else {
            // A null model still yields a response, just one with no data set.
            dsResponse = new DSResponse(null);
        }
        // Only the first request held by the manager is answered, so at least one request must
        // exist and it must be a DSRequest for the cast to succeed.
        rpcm.send((DSRequest) rpcm.getRequests().get(0), dsResponse);

    }

    /**
     * Sets the default values, called during construction.
     */
    private final void initDefaults() {
        dataProperty = "data";
    }

    /**
     * Default no-argument constructor
     */
    public SmartClientRPCView() {
        // The default "data" is set here so a configured dataProperty, applied later, replaces it.
        initDefaults();
    }

}
