/*
 * Watches a parse only for CHARSET parameters and keeps the first value seen anywhere in the
 * input; later CHARSET values are ignored.
 */
package com.welvefen.tcardbackup.importvcard;

import java.util.List;

/**
 * Finds the charset that the input's CHARSET parameters name.
 */
public class VCardSourceDetector implements VCardInterpreter {

	private String mParamType;
	private String mCharset;

	/**
	 * The first charset that a CHARSET parameter named, or null when there was none.
	 */
	public String getEstimatedCharset() {
		return mCharset;
	}

	public void start() {
	}

	public void end() {
	}

	public void startEntry() {
	}

	public void endEntry() {
	}

	public void startProperty() {
		// Cleared for each property, so no parameter type carries over into the next property.
		mParamType = null;
	}

	public void endProperty() {
	}

	public void propertyGroup(String group) {
	}

	public void propertyName(String name) {
	}

	public void propertyParamType(String type) {
		mParamType = type;
	}

	public void propertyParamValue(String value) {
		if (mCharset == null && "CHARSET".equalsIgnoreCase(mParamType)) {
			// The value is kept as written: "utf-8" stays lower case.
			mCharset = value;
		}
	}

	public void propertyValues(List<String> values) {
	}
}
