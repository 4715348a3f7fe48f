/*
 * Keeps added records in one static in-memory list shared by every instance; add gives out ids
 * based on the list's size, and fetch returns a new list of the stored maps.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The server object of the test data source "dmiRecords" and of the test application's RPC DMI.
 */
public class RecordsDMI {

    static final List<Map> records = new ArrayList<Map>();

    public DSResponse fetch(DSRequest request) throws Exception {
        DSResponse response = new DSResponse();
        response.setData(new ArrayList<Map>(records));
        return response;
    }

    public DSResponse add(DSRequest request) throws Exception {
        Map values = request.getValues();
        // The id is the size plus one, so the first record gets 1 and a third add gets 3; the
        // request's own values map is stored and returned.
        values.put("id", Long.valueOf(records.size() + 1));
        records.add(values);
        DSResponse response = new DSResponse();
        response.setData(values);
        return response;
    }

    public String echo(String text, Long times) {
        StringBuilder sb = new StringBuilder();
        // A times of zero or less gives an empty string.
        for (int i = 0; i < times; i++) sb.append(text);
        return sb.toString();
    }
}
