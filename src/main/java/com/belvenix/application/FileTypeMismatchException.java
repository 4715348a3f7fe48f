/*
 * Checked exception carrying a message and a file type string; the no-argument constructor leaves
 * the file type null.
 */
package com.belvenix.application;

public class FileTypeMismatchException extends Exception {

	public String getFileType() {
		return fileType;
	}

	private String fileType;
	
	public FileTypeMismatchException() {
		super();
	}

    public FileTypeMismatchException(String msg, String fileType) {
        super(msg);
        this.fileType = fileType;
    }

}
