/*
 * Serves GET and POST through one path. It builds a request context and an RPCManager from the
 * HTTP request, then walks the queued requests in order. Each RPC request or DataSource request
 * goes to an overridable handler, and each result is sent back through the manager. The handlers
 * turn execution failures into failure responses that carry only the exception message. Any other
 * throwable goes to handleError, and the timer is stopped and the buffer flushed on every exit.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCRequest;
import com.belvenix.rpc.RPCResponse;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IDACall extends BaseServlet {

    // handle POST
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    // handle GET
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Reads the RPC and DataSource requests from the HTTP request, executes each one
     * and sends the responses back to the client.
     *
     *
     * @param request Input request
     * @param response Output response
     *
     *
     * @throws ServletException
     * @throws IOException
     */



    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response)
      throws ServletException, IOException {

        RPCManager rpc = null;
        // Created before the try so the finally block can stop it even when building the context
        // or manager throws.
        RequestTimer requestTimer = new RequestTimer(request);
        try {
            RequestContext context = RequestContext.instance(this, request, response);
        
            try {
                    // If this throws ClientMustResubmitException, the manager has already answered
                    // the client, so the method returns; the finally block still stops the timer
                    // and flushes.
                    rpc = new RPCManager(this, request, response);
                }
            catch (ClientMustResubmitException cmre) { 
                    // RPCManager handled returning requested data or status to client,
                    // so just return now
                    return;
                }

            log.info("Performing " + rpc.requestCount() + " operation(s)");


            for (Iterator iterator=rpc.getRequests().iterator();iterator.hasNext();) {
                Object r = iterator.next();
                if (r instanceof RPCRequest) {
                    RPCRequest rpcRequest = (RPCRequest)r;
                    // An exception escaping the RPC handler is not caught per request, so it skips
                    // the remaining requests and reaches handleError.
                    rpc.send(rpcRequest, handleRPCRequest(rpcRequest, rpc, context));
                } else { 
                    // Any element that is not an RPCRequest is cast here, outside the inner try,
                    // so a wrong type goes to the outer catch.
                    DSRequest dsRequest = (DSRequest)r;
                    try {
                        // Catching per request lets the loop continue with the next operation
                        // after one DataSource request fails.
                        rpc.send(dsRequest, handleDSRequest(dsRequest, rpc, context));
                    } catch (Exception e) {
                        Logger.observeThread();
                        try {
                            // Read inside its own try so a failure while getting the operation
                            // name cannot stop sendFailure below.
                            String operation = dsRequest.getOperation();
                            log.error("Error executing operation: " +
                                operation, e);
                        } catch (Exception ignored) {}
                        rpc.sendFailure(dsRequest, e);
                    }
                }
            }
        
        } catch (Throwable e) {
            handleError(response, e);
        } finally {
            requestTimer.stop();
            try {
                // An IOException while flushing is swallowed, so it never replaces the outcome
                // already sent.
                response.flushBuffer(); // we're done
            } catch (IOException e) {
                // harmless
            }
        }
    }


    // override to customize DataSource requests
    public DSResponse handleDSRequest(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
        try {
            return dsRequest.execute();    
        } catch (Exception e) {
            RequestContext.staticLog.warn("dsRequest.execute() failed: ", e);

            // When dsRequest is null, execute() has already thrown, and the response is built with
            // no DataSource.
            DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());
            dsResponse.setStatus(DSResponse.STATUS_FAILURE);

            // return only the error message, not the stack trace
            dsResponse.setData(e.getMessage());
            return dsResponse;
        }
    }



    // override to customize RPC requests
    public RPCResponse handleRPCRequest(RPCRequest rpcRequest, RPCManager rpc, RequestContext context) throws Exception {
        try {
            // Only Exception is caught, so Errors pass through to processRequest's Throwable
            // handler.
            return rpcRequest.execute();    
        } catch (Exception e) {
            RequestContext.staticLog.warn("rpcRequest.execute() failed: ", e);
            RPCResponse rpcResponse = new RPCResponse();
            rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);

            // return only the error message, not the stack trace
            rpcResponse.setData(e.getMessage());
            return rpcResponse;
        }
    }
}
