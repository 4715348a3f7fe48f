/*
 * Keeps each data source's records in the HTTP session and serves fetch, add, update and remove
 * requests against them. The execute method gets the record map from getStorage, which creates and
 * registers it in the session on first use, and then acts on it while holding that map's lock. The
 * add path takes new keys from generatePrimaryKey. A request must come through an HTTP request,
 * since the session is reached through its RequestContext.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
   A DataSource that stores its records in the HTTP session.

   It performs basic fetch, add, update and remove operations.
 */
public class SessionDataSource extends BasicDataSource {
    private static Logger log = new Logger(SessionDataSource.class.getName());
    /**
     * Next key handed out by generatePrimaryKey; it belongs to this data source object, so keys
     * count up across every session it serves.
     */
    private long lastPrimaryKey = 0;

    public void init(Map theConfig) throws Exception {
    	super.init(theConfig);
    }

    public DSResponse execute(DSRequest req) throws Exception {
		RequestContext context = req.getRequestContext();
		if (context == null) 
			throw new Exception("Attempt to execute() DSRequest that was not initiated via HTTP request - this is not supported due to lack of session");

    	DSResponse dsResponse = new DSResponse(req == null ? null : req.getDataSource());
    	dsResponse.setSuccess();

		Map storage = getStorage(context); 

		// Only the first declared primary key is used; records are stored under the value of that
		// one field.
		String primaryKeyName = this.getPrimaryKeys().get(0);
		
		Map criteria = req.getCriteria();
		Object primaryKey = (criteria == null ? null : criteria.get(primaryKeyName));

		// synchronize storage to ensure only one thread is accessing it at a time
		synchronized (storage) {
			String opType = req.getOperationType();
			if (isFetch(opType)) {
				if (primaryKey == null) {
					List results = new ArrayList();
					// A fetch without a key returns copies of all records with "file_binary"
					// removed, so stored file bytes are left out of list results; a fetch by key
					// returns the stored map itself, bytes included.
					Iterator i = storage.values().iterator();
					while (i.hasNext()) {
						Map record = (Map) i.next();
						Map clonedRecord = new HashMap(record);
						clonedRecord.remove("file_binary");

						results.add(clonedRecord);
					}
					dsResponse.setData(results);
				} else {
						Map record = (Map) storage.get(primaryKey);
						dsResponse.setData(record);
				}
			} else if (isRemove(opType)) {
				if (primaryKey != null) {
					storage.remove(primaryKey);
					dsResponse.setData(req.getCriteria());
				} else {
					// With no key in the criteria every record of this data source in the session
					// is dropped, and no data is set on the response.
					storage.clear();
				}
			} else if (isAdd(opType)) {
				Map values = req.getValues();
				primaryKey = generatePrimaryKey(req);
				values.put(primaryKeyName, primaryKey);
				// The response copy is taken before "file_binary" is added, so the uploaded bytes
				// are only kept in storage, which holds the values map itself.
				dsResponse.setData(new HashMap(values));

				// store the first uploaded file as "file_binary"
				List uploadedFiles = req.getUploadedFiles();
				if (uploadedFiles != null) 
					values.put("file_binary", ((ISCFileItem) uploadedFiles.get(0)).get());

				storage.put(primaryKey, values);

			} else if (isUpdate(opType)) {
				Map record = (Map) storage.get(primaryKey);
				if (record == null) 
					throw new Exception("Update failed for primaryKey: " + primaryKey.toString() + " - no such record in session");

				Map values = req.getValues();
				DataTools.mapMerge(values, record);
				dsResponse.setData(values);
			} else {
				throw new Exception("Unsupported operation: " + opType);
			}
		}
    	return dsResponse;
    }

    /**
     * Returns a new primary key for storage in-session.
     */
    public synchronized Object generatePrimaryKey(DSRequest req) throws Exception {
    	// Post-increment: the first key is 0, the next 1, and so on; the method is synchronized on
    	// this object so concurrent adds never share a key.
    	return new Long(lastPrimaryKey++);
	}
    
    @SuppressWarnings("unchecked")
	public synchronized Map getStorage(RequestContext context) throws Exception {
		HttpSession session = context.request.getSession(true);
		// The session attribute maps data source name to that source's record map, which in turn
		// maps primary key to record.
		Map sessionDS = (Map) session.getAttribute("isc.sessionDS");
		if (sessionDS == null) {
			sessionDS = new HashMap();
			session.setAttribute("isc.sessionDS", sessionDS);
		}

		String dsName = this.getName();
		Map storage = (Map) sessionDS.get(dsName);
		if (storage == null) {
			storage = new HashMap();
			sessionDS.put(dsName, storage);
		}

		return storage;
	}
}
