/*
 * A checked exception that the parsers throw when the input cannot be read as a vCard.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * A vCard could not be read.
 */
public class VCardException extends Exception {

	public VCardException(String message) {
		super(message);
	}
}
