/*
 * The parent of the exceptions for readable input that this reader refuses, such as nested vCards.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * The vCard is well formed but holds what this reader does not support.
 */
public class VCardNotSupportedException extends VCardException {

	public VCardNotSupportedException(String message) {
		super(message);
	}
}
