package com.welvefen.tcardbackup.importvcard;

/**
 * The vCard's VERSION is not the one that the parser reads.
 */
public class VCardVersionException extends VCardException {

	public VCardVersionException(String message) {
		super(message);
	}
}
