/*
 * Runs a server-side operation through the DataSource layer and then adds diagnostic values to its
 * result. Two fetch-style methods execute the incoming request and read a relation reference from
 * the request parameters, or else from the criteria. They then copy each returned record and add
 * string fields computed from that reference, one through the request and one through the RPC
 * manager. Both return the unmodified response when there are no rows or no reference. The third
 * method counts the records in a target DataSource, issues an update allowed to touch multiple
 * records with empty criteria, refetches the records holding the new integer value, and returns
 * those numbers as one record.
 */
package com.belvenix.examples.server.validation;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DMI methods for testing related-field lookups (getRelatedFieldValue / getRelatedRecord)
 * and multi-record updates.
 */
public class ServerDynCritTestDMI {

    Logger log = new Logger(ServerDynCritTestDMI.class.getName());

    /**
     * The request is executed first, so the lookups below work on rows already fetched; each row
     * gains _relatedFieldValue and _relatedRecord keys.
     */
    public DSResponse fetch(DSRequest dsRequest, RPCManager rpcManager) throws Exception {
        DSResponse response = dsRequest.execute();
        List dataList = response.getDataList();

        if (dataList == null || dataList.isEmpty()) {
            return response;
        }

        // Get the relationalRef from the request parameters, falling back to the criteria
        String relationalRef = (String) dsRequest.getParameter("relationalRef");
        // The request parameter wins; the criteria are consulted only when the parameter is
        // absent, and a null criteria map leaves the reference null.
        if (relationalRef == null) {
            Map crit = dsRequest.getCriteria();
            if (crit != null) {
                relationalRef = (String) crit.get("relationalRef");
            }
        }

        if (relationalRef == null) {
            return response;
        }

        List newDataList = new ArrayList();

        for (Object obj : dataList) {
            // Each row is copied, so the added keys go into a new map rather than the one the
            // response holds; the new list replaces the data through setData afterwards.
            Map record = new HashMap((Map) obj);

            // Test getRelatedFieldValue on the DSRequest
            Object relatedValue = dsRequest.getRelatedFieldValue(relationalRef, record);
            record.put("_relatedFieldValue", (relatedValue != null ? relatedValue.toString() : null));

            // Test getRelatedRecord - extract the parent dataSource from the relationalRef
            Map relatedRecord = null;
            if (relationalRef.contains(".")) {
                // Everything before the last dot is taken as the related DataSource, so
                // "orders.customerId" gives "orders"; a reference without a dot leaves
                // _relatedRecord null.
                String dsPart = relationalRef.substring(0, relationalRef.lastIndexOf('.'));
                relatedRecord = dsRequest.getRelatedRecord(dsPart, record);
            }
            record.put("_relatedRecord", relatedRecord != null ? DataTools.prettyPrint(relatedRecord) : null);

            newDataList.add(record);
        }

        response.setData(newDataList);
        return response;
    }

    /**
     * Test getRelatedFieldValue via rpcManager (alternative code path).
     */
    public DSResponse testRPCManagerRelated(DSRequest dsRequest, RPCManager rpcManager) throws Exception {
        DSResponse response = dsRequest.execute();
        List dataList = response.getDataList();

        if (dataList == null || dataList.isEmpty()) {
            return response;
        }

        String relationalRef = (String) dsRequest.getParameter("relationalRef");
        if (relationalRef == null) {
            Map crit = dsRequest.getCriteria();
            if (crit != null) {
                relationalRef = (String) crit.get("relationalRef");
            }
        }

        if (relationalRef == null) {
            return response;
        }

        List newDataList = new ArrayList();

        for (Object obj : dataList) {
            Map record = new HashMap((Map) obj);

            // The call receives only the reference and the request, not the current row, so every
            // row is given a result from the same arguments.
            Object relatedValue = rpcManager.getRelatedFieldValue(relationalRef, dsRequest);
            record.put("_rpcMgrFieldValue", (relatedValue != null ? relatedValue.toString() : null));

            newDataList.add(record);
        }

        response.setData(newDataList);
        return response;
    }

    /**
     * Test allowMultiUpdate via DMI - tests the dsRequest.setAllowMultiUpdate() API.
     */
    public DSResponse testMultiUpdate(DSRequest dsRequest) throws Exception {
        // All three inputs come from the criteria, and targetDS falls back to this request's own
        // DataSource name when it is not supplied.
        Map crit = dsRequest.getCriteria();
        String targetDS = crit != null ? (String) crit.get("targetDS") : null;
        String targetOpId = crit != null ? (String) crit.get("targetOpId") : null;
        String newIntStr = crit != null ? String.valueOf(crit.get("newIntValue")) : null;
        int newIntValue = Integer.parseInt(newIntStr);

        if (targetDS == null) {
            targetDS = dsRequest.getDataSourceName();
        }

        // First, count all records
        DSRequest countRequest = new DSRequest(targetDS, "fetch");
        countRequest.setClientRequest(true);
        DSResponse countResponse = countRequest.execute();
        // The count is the size of the returned list, or 0 when the list is null.
        int totalBefore = countResponse.getDataList() != null ? countResponse.getDataList().size() : 0;

        // Execute multi-update using the DMI API
        DSRequest updateRequest = new DSRequest(targetDS, "update");
        if (targetOpId != null) {
            updateRequest.setOperationId(targetOpId);
        }
        // The update flag for multiple records is paired below with an empty criteria map, so the
        // update is not narrowed by any field.
        updateRequest.setAllowMultiUpdate(true);
        updateRequest.setClientRequest(true);
        Map values = new HashMap();
        values.put("intField", newIntValue);
        updateRequest.setValues(values);
        updateRequest.setCriteria(new HashMap());

        int updateStatus = 0;
        try {
            // Any exception from the update is caught and recorded as status -4, so the method
            // still builds and returns a summary.
            DSResponse updateResponse = updateRequest.execute();
            updateStatus = updateResponse.getStatus();
        } catch (Exception e) {
            updateStatus = -4;
        }

        // Count matching records after update
        int updatedCount = 0;
        // Verification runs only for a non-negative status and fetches the records whose intField
        // equals the new value; with newIntValue 5 it counts every row now holding 5, including
        // any that already held 5.
        if (updateStatus >= 0) {
            DSRequest verifyRequest = new DSRequest(targetDS, "fetch");
            verifyRequest.setClientRequest(true);
            Map verifyCrit = new HashMap();
            verifyCrit.put("intField", newIntValue);
            verifyRequest.setCriteria(verifyCrit);
            DSResponse verifyResponse = verifyRequest.execute();
            updatedCount = verifyResponse.getDataList() != null ? verifyResponse.getDataList().size() : 0;
        }

        // Return result as data
        Map result = new HashMap();
        result.put("totalBefore", totalBefore);
        result.put("updatedCount", updatedCount);
        result.put("updateStatus", updateStatus);

        // The original request is executed again to obtain a response object, whose data is then
        // replaced by the one-row summary.
        DSResponse response = dsRequest.execute();
        List dataList = new ArrayList();
        dataList.add(result);
        response.setData(dataList);
        return response;
    }
}
