/*
 * Exposes four fixed data operations and a batched transaction as a web-service port. Each
 * incoming XML request becomes a DSRequest, is executed, and its DSResponse is turned back into an
 * XML response. Every path runs through executeXMLRequest: it builds the request with
 * xmlRequestToDSRequest, optionally forces the operation type, executes it, and maps the result
 * through dsResponseToXMLResponse. Any exception on that path is caught and returned as a failure
 * response instead of being thrown, so callers of the port methods see errors only in the response
 * status and payload.
 */
package com.belvenix.xml.services.SmartClientOperations;

import com.belvenix.base.Const;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.MessageElement;

public class SmartClientOperationsBindingImpl implements SmartClientOperationsPort {
    /**
     * Static and shared by all instances; it records execution errors and writes warn-level dumps
     * of validation errors and outgoing data.
     */
    private static Logger log = new Logger(SmartClientOperationsBindingImpl.class.getName());

    /**
     * Like add, remove and update, this passes a fixed type that replaces any operationType the
     * request itself carries.
     */
    public XMLResponse fetch(XMLRequest dsRequest) throws java.rmi.RemoteException {
      return executeXMLRequest(dsRequest, "fetch");
    }

    public XMLResponse add(XMLRequest dsRequest) throws java.rmi.RemoteException {
      return executeXMLRequest(dsRequest, "add");
    }

    public XMLResponse remove(XMLRequest dsRequest) throws java.rmi.RemoteException {
      return executeXMLRequest(dsRequest, "remove");
    }

    public XMLResponse update(XMLRequest dsRequest) throws java.rmi.RemoteException {
      return executeXMLRequest(dsRequest, "update");
    }

    /**
     * Each operation runs in order through executeXMLRequest with no forced operation type, so the
     * type comes from the request itself; the response carries the transaction number and the
     * operations' responses, in order.
     */
    public TransactionResponse executeTransaction(TransactionRequest transaction) throws java.rmi.RemoteException {
      TransactionResponse transactionResponse = new TransactionResponse();
      // The transaction number is echoed back unchanged, so the caller can match the response to
      // its request.
      transactionResponse.setTransactionNum(transaction.getTransactionNum());
      XMLRequest[] xmlRequests = transaction.getOperations();
      XMLResponse[] xmlResponses = new XMLResponse[xmlRequests.length];  		
      for(int i = 0; i < xmlRequests.length; i++) {
        // executeXMLRequest never throws, so a failing operation leaves a failure response in its
        // own slot and later operations still run.
        xmlResponses[i] = executeXMLRequest(xmlRequests[i], null);
      }
      transactionResponse.setOperations(xmlResponses);
      return transactionResponse;
    }
    
    private final XMLResponse executeXMLRequest(XMLRequest xmlRequest, String operationType) {
      try {
        DSRequest dsRequest = xmlRequestToDSRequest(xmlRequest);
        // A null type, as passed on the transaction path, keeps the type that
        // xmlRequestToDSRequest copied from the request.
        if(operationType != null) {
          dsRequest.setOperationType(operationType);
        }
        DSResponse dsResponse = dsRequest.execute();
        return dsResponseToXMLResponse(dsResponse);
      } catch(Exception e) {
		XMLResponse xmlResponse = new XMLResponse();
        xmlResponse.setStatus(StatusCode.STATUS_FAILURE);
		MessageElement[] anyList = new MessageElement[1];
		log.error("execution error", e);
		// If even the error text cannot be serialized, the slot stays null and the response still
		// goes out with the failure status.
		try {
		    anyList[0] = new MessageElement(XML.collectionsToDOM(e.toString(), "data"));
		} catch(Exception ee2) {
		    log.error("Can't serialize error message", ee2);
		}
		xmlResponse.set_any(anyList);
        return xmlResponse;
      }
    }
    
    @SuppressWarnings("unchecked")
    private final DSRequest xmlRequestToDSRequest(XMLRequest xmlRequest)
    throws Exception {
      DSRequest dsRequest = new DSRequest();
      // Raw map attached to the request as its operation config at the end. It always holds
      // operationType and dataSource, and holds textMatchStyle only when one is given. It keeps
      // the request's own operationType even when executeXMLRequest later forces a different one
      // on the DSRequest.
      Map operationConfig = new HashMap();
      
      // operationId, startRow, endRow, sortBy, operationType, dataSource, textMatchStyle  
      dsRequest.setOperationId(xmlRequest.getOperationId());

      // Null paging and sort fields are skipped, so the DSRequest keeps its own defaults instead
      // of being set to null.
      Long startRow = xmlRequest.getStartRow();
      if(startRow != null) {
        dsRequest.setStartRow(startRow);
      }
      Long endRow = xmlRequest.getEndRow();
      if(endRow != null) {
        dsRequest.setEndRow(endRow);
      }
      String sortBy = xmlRequest.getSortBy();
      if(sortBy != null) {
        dsRequest.setSortBy(sortBy);
      }

      // Copied even when null; the fixed-type port methods overwrite it afterwards.
      String operationType = xmlRequest.getOperationType();
      dsRequest.setOperationType(operationType);
      operationConfig.put("operationType", operationType);

      String dsName = xmlRequest.getDataSource();
      dsRequest.setDataSourceName(dsName);
      operationConfig.put("dataSource", dsName);
 
      String textMatchStyle = xmlRequest.getTextMatchStyle();
      if(textMatchStyle != null) {
        operationConfig.put("textMatchStyle", textMatchStyle);
      }
      
      Object data = null;
      MessageElement[] anyList = xmlRequest.get_any(); 
      // Only the first any element is read. The records converted from it serve as both values and
      // criteria, so the payload is present whichever of the two the operation reads. An empty
      // array fails at index 0 and comes back as a failure response.
      if(anyList != null) {
        MessageElement any = anyList[0];
        if(any != null) {
          data = XML.toDSRecords(any.getAsDOM());
          dsRequest.setValues(data);
          dsRequest.setCriteria(data);
        }
      }
      
      dsRequest.setOperationConfig(operationConfig);
      
      return dsRequest;
    }
    
    private final XMLResponse dsResponseToXMLResponse(DSResponse dsResponse)
    throws Exception {
      XMLResponse xmlResponse = new XMLResponse();
      
      // status
      if(dsResponse.getStatus() != Const.UNSET) {
    	  int status = dsResponse.getStatus();
  	      StatusCode xmlStatus = null;
    	  if(status == DSResponse.STATUS_SUCCESS) {
    		  xmlStatus = StatusCode.STATUS_SUCCESS;
    	  } if(status == DSResponse.STATUS_FAILURE) {
    		  xmlStatus = StatusCode.STATUS_FAILURE;
    	  } if(status == DSResponse.STATUS_VALIDATION_ERROR) {
    		  xmlStatus = StatusCode.STATUS_VALIDATION_ERROR;
    	  }
          xmlResponse.setStatus(xmlStatus);
      } else {
        xmlResponse.setStatus(StatusCode.STATUS_SUCCESS);    	  
      }

      // Validation errors travel in the second any slot under an "errors" root, leaving the first
      // slot for data.
      if(dsResponse.getStatus() == DSResponse.STATUS_VALIDATION_ERROR) {
    	  MessageElement[] anyList = new MessageElement[1];

          List errors = dsResponse.getErrors();

          String errorsString = DataTools.prettyPrint(errors);
          log.warn("Errors: " + errorsString);
          String errorsAsXMLString = XML.collectionsToXMLString(errors, "errors");
          log.warn("Errors as XML: " + errorsAsXMLString);

          anyList[0] = new MessageElement(XML.collectionsToDOM(errors, "errors"));
		  xmlResponse.set_any2(anyList);
      }
      
      // The three row counts and the cache flag are each copied in their own try block. An
      // exception from one getter leaves only that field unset and does not fail the response.
      try {
        xmlResponse.setStartRow(new Long(dsResponse.getStartRow()));
      } catch(Exception e) {
      }
      
      try {
        xmlResponse.setEndRow(new Long(dsResponse.getEndRow()));
      } catch(Exception e) {
      }

      try {
        xmlResponse.setTotalRows(new Long(dsResponse.getTotalRows()));
      } catch(Exception e) {
      }

      try {
        xmlResponse.setInvalidateCache(new Boolean(dsResponse.getInvalidateCache()));
      } catch(Exception e) {
      }

      Object data = dsResponse.getData();
      // Null data gives an empty any array rather than null; otherwise there is one element under
      // a "data" root.
      if(data != null) {
    	MessageElement[] anyList = new MessageElement[1];
        
        String dataAsXML = XML.collectionsToXMLString(data, "data");
        log.warn("dataAsXML: " + dataAsXML);

        anyList[0] = new MessageElement(XML.collectionsToDOM(data, "data"));
		xmlResponse.set_any(anyList);
      } else {
    	MessageElement[] anyList = new MessageElement[0];
        xmlResponse.set_any(anyList);
      }
      
      return xmlResponse;
    }

}
