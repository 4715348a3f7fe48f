package com.belvenix.util;

import java.util.List;

import org.apache.commons.collections.SequencedHashMap;

/**
 * The validation errors of one record: field name -> list of ErrorMessages.
 */
public class ErrorReport extends SequencedHashMap {

    /**
     * Fields stay in the order their first error arrived, because SequencedHashMap keeps insertion
     * order.
     */
    public void addError(String fieldName, ErrorMessage errorMessage) {
        DataTools.putCombinedList(this, fieldName, errorMessage);
    }

    public List getErrors(String fieldName) {
        return DataTools.makeListIfSingle(get(fieldName));
    }
}
