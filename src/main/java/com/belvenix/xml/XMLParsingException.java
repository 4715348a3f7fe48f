/*
 * Checked exception for XML parsing failures; its error list stays null unless setErrors is
 * called.
 */
package com.belvenix.xml;

import java.util.List;

public class XMLParsingException extends Exception {

	List errors = null;
	public List getErrors() { return this.errors; }
	public void setErrors(List errors) { this.errors = errors; }

	public XMLParsingException() {
		super();
	}

	public XMLParsingException(String msg) {
		super(msg);
	}

}
