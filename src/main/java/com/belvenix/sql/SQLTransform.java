package com.belvenix.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Turns JDBC results into records.
 */
public class SQLTransform {

    // the rows, each a Map of column label to value, in column order
    public static List toListOfMaps(ResultSet rs) throws Exception {
        // Columns are read by 1-based JDBC index and keyed by label, so a select alias becomes the
        // key. Two columns with the same label leave one key holding the later value. No rows
        // gives an empty list.
        ResultSetMetaData meta = rs.getMetaData();
        List rows = new ArrayList();
        while (rs.next()) {
            Map row = new SequencedHashMap();
            for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), rs.getObject(i));
            rows.add(row);
        }
        return rows;
    }
}
