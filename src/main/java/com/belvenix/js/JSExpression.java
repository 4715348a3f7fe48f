package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents a JavaScript expression encoded as a String, to be injected during encoding of an
 * object graph to a JavaScript literal that is a full representation of the object graph.
 *
 */
public class JSExpression implements IToJSON{
	/**
	 * Write the expression this was created from, as-is.
	 */
	public void toJSON(Writer out, JSTranslater jsTrans) throws IOException {
		// Written raw, with no quoting or escaping, so the string must already be valid
		// JavaScript; jsTrans is not used.
		out.write(expression);
	}

	private String expression;
	
	public JSExpression(String expr) {
		expression = expr;
	}
}
