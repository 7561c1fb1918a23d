/*
 * Counts vCards by ignoring every callback except endEntry; getCount gives the total reached so
 * far.
 */
package com.welvefen.tcardbackup.importvcard;

import java.util.List;

/**
 * Counts the vCards that a parse reads.
 */
public class VCardEntryCounter implements VCardInterpreter {

	private int mCount;

	public int getCount() {
		return mCount;
	}

	public void start() {
	}

	public void end() {
	}

	public void startEntry() {
	}

	public void endEntry() {
		// Every END:VCARD counts, so a nested vCard adds one more; mCount is never reset between
		// parses.
		mCount++;
	}

	public void startProperty() {
	}

	public void endProperty() {
	}

	public void propertyGroup(String group) {
	}

	public void propertyName(String name) {
	}

	public void propertyParamType(String type) {
	}

	public void propertyParamValue(String value) {
	}

	public void propertyValues(List<String> values) {
	}
}
