package com.belvenix.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Attached to a VelocityContext, it keeps the last object a template inserted, so that a template
 * that is one reference can yield that object rather than its string form.
 */
public class ISCReferenceInsertionEventHandler implements ReferenceInsertionEventHandler {

    /**
     * Overwritten on every insertion, so after rendering it holds the last inserted object.
     */
    public Object foundObject;

    public ISCReferenceInsertionEventHandler(VelocityContext context) {
        EventCartridge cartridge = new EventCartridge();
        cartridge.addEventHandler(this);
        // Constructing the handler attaches it. It must be created on the context before the
        // template is evaluated.
        cartridge.attachToContext(context);
    }

    public Object referenceInsert(String reference, Object value) {
        foundObject = value;
        // The value is returned unchanged, so the rendered text is not affected.
        return value;
    }
}
