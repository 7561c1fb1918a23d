/*
 * Callbacks arrive in a fixed nesting. start comes first, then startEntry and endEntry for each
 * vCard. Between those, each property gets startProperty, an optional propertyGroup, propertyName,
 * each parameter type followed by its values, propertyValues and endProperty. end comes last.
 */
package com.welvefen.tcardbackup.importvcard;

import java.util.List;

/**
 * What a parser tells while it reads: the whole input (start, end), each vCard (startEntry,
 * endEntry) and each property with its group, name, parameters and values.
 */
public interface VCardInterpreter {

	void start();

	void end();

	void startEntry();

	void endEntry();

	void startProperty();

	void endProperty();

	void propertyGroup(String group);

	void propertyName(String name);

	/** A parameter's name, e.g. TYPE or CHARSET; a bare parameter such as CELL comes as TYPE. */
	void propertyParamType(String type);

	/** One value of the last parameter; TYPE=WORK,VOICE gives two. */
	void propertyParamValue(String value);

	/** The property's value, split at the semicolons of N, ADR and ORG. */
	void propertyValues(List<String> values);
}
