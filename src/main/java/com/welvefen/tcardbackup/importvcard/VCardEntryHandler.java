/*
 * Receives onStart, then one onEntryCreated per finished entry, then onEnd.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * Told of each entry that a VCardEntryConstructor completes.
 */
public interface VCardEntryHandler {

	void onStart();

	void onEntryCreated(VCardEntry entry);

	void onEnd();
}
