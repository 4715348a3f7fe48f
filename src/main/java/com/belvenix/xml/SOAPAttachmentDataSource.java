/*
 * Session data source for attachments whose primary keys are content IDs of the form "cid:" plus
 * an MD5 hash plus a fixed host part.
 */
package com.belvenix.xml;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.servlet.SessionDataSource;
import com.belvenix.util.DataTools;

import java.util.Date;
import java.util.Map;

public class SOAPAttachmentDataSource extends SessionDataSource {

	private static Logger log = new Logger(SOAPAttachmentDataSource.class.getName());

	private long lastPrimaryKey = 0l;

	public void init(Map theConfig) throws Exception {
		super.init(theConfig);
	}
	
	/**
	 * Synchronized so the counter's read and increment stay paired; the counter keeps keys
	 * distinct within one millisecond, e.g. time 1700 and counter 3 hash the string "17003".
	 */
	public synchronized Object generatePrimaryKey(DSRequest req) throws Exception {
		// format: "cid:" + MD5 of (current time + counter) + "@" + host
		String primaryKey = "cid:";
		primaryKey += DataTools.getPlaintextMD5Hash(new Date().getTime() + "" + (this.lastPrimaryKey++));
		primaryKey += "@attachments.example";
		return primaryKey;
	}

}
