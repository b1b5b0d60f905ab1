/*
 * Checked exception marking a single row as invalid; the importer skips that row and keeps reading
 * the file.
 */
package com.telriza.hadoop.worker.importer;

public class RowValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	public RowValidateException() {
		super();
	}

	public RowValidateException(String message) {
		super(message);
	}

	public RowValidateException(String message, Throwable cause) {
		super(message, cause);
	}

	public RowValidateException(Throwable cause) {
		super(cause);
	}
}
