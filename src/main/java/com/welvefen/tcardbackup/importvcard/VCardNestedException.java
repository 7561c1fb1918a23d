/*
 * Because it counts as not supported rather than malformed, callers that catch
 * VCardNotSupportedException also catch it.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * A BEGIN:VCARD came inside an open vCard, and the parser was made without a detector.
 */
public class VCardNestedException extends VCardNotSupportedException {

	public VCardNestedException(String message) {
		super(message);
	}
}
