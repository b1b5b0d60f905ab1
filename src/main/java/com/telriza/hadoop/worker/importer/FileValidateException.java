package com.telriza.hadoop.worker.importer;

/**
 * Thrown when a whole file is to be dropped.
 */
public class FileValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	public FileValidateException() {
		super();
	}

	public FileValidateException(String message) {
		super(message);
	}

	public FileValidateException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileValidateException(Throwable cause) {
		super(cause);
	}
}
