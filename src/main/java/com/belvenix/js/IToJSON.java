package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * An object that writes its own JS form.
 */
public interface IToJSON {
    /**
     * jsTrans is passed in so that nested values are translated with the same settings.
     */
    void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException;
}
