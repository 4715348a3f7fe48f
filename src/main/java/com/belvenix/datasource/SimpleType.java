/*
 * Applies a named list of validators to single values or lists of values. create returns its input
 * untouched when there are no validators or the value is null; otherwise each value goes through
 * validateValue. That method stores the value in one reused map under a fixed field name and runs
 * Validator.validateField over it. It then returns whatever that map holds afterwards, so
 * validators can replace the value. Failures are passed to the ValidationContext rather than
 * thrown.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import com.belvenix.util.Validator;
import com.belvenix.xml.XML;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Element;

public class SimpleType implements IType {
    private static Logger log = new Logger(SimpleType.class.getName());

    static final String fakeFieldName = "fakeFieldName"; // used for storing values when validating
    /**
     * Null means no validation at all; the constructor turns a single validator into a one-element
     * list.
     */
    List validators;
    String name;
    /**
     * Scratch map shared by every validateValue call on this instance, which is why that method is
     * synchronized.
     */
    Map record;

    public String getName() {
        return name;
    }

    public Object getValidators() {
        return validators;
    }

    public Object create(Object value, ValidationContext context) throws Exception {
        if (validators == null || value == null) 
            return value;
        if (value instanceof List) {
            List valueList = (List) value;
            ListIterator i = valueList.listIterator();
            while(i.hasNext()) {
                // List entries are replaced in place, so the caller's list itself ends up holding
                // the validated values.
                i.set(validateValue(i.next(), context));
            }
            return valueList;
        }
        return validateValue(value, context);
    }

    public synchronized Object validateValue(Object value, ValidationContext context) throws Exception {
        // XML input is reduced to its simple value first, so validators only ever see plain
        // values.
        if(value instanceof Element)
            value = XML.toSimpleValue((Element)value);
        record.put(fakeFieldName, value);
        ErrorReport errors = Validator.validateField(record, fakeFieldName, validators);
        if (errors != null) {
            Object error = errors.get(fakeFieldName);
            if (error != null) 
                context.addError(error);
        }
        // The value is read back rather than returned directly, because validation may have
        // rewritten it in the map.
        return record.get(fakeFieldName);
    }

    public SimpleType(String name, Object validators) {
        initDefaults();
        this.name = name;
        this.validators = DataTools.makeListIfSingle(validators);
    }

    private final void initDefaults() {
        validators = null;
        name = null;
        record = new HashMap();
    }
}
