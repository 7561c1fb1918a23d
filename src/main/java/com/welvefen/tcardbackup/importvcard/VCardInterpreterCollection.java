/*
 * Sends one parser's callbacks on to several interpreters, so a single parse can feed, for
 * example, a VCardEntryCounter and a VCardSourceDetector at once.
 */
package com.welvefen.tcardbackup.importvcard;

import java.util.Collection;
import java.util.List;

/**
 * Hands each callback to all of its interpreters, in their order.
 */
public class VCardInterpreterCollection implements VCardInterpreter {

	/**
	 * Held by reference, so later changes to the passed collection change which interpreters are
	 * told.
	 */
	private final Collection<? extends VCardInterpreter> mInterpreters;

	public VCardInterpreterCollection(
			Collection<? extends VCardInterpreter> interpreters) {
		mInterpreters = interpreters;
	}

	public void start() {
		// Each loop follows the collection's iteration order. An exception from one interpreter
		// ends the loop, so the interpreters after it miss that callback.
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.start();
		}
	}

	public void end() {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.end();
		}
	}

	public void startEntry() {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.startEntry();
		}
	}

	public void endEntry() {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.endEntry();
		}
	}

	public void startProperty() {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.startProperty();
		}
	}

	public void endProperty() {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.endProperty();
		}
	}

	public void propertyGroup(String group) {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.propertyGroup(group);
		}
	}

	public void propertyName(String name) {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.propertyName(name);
		}
	}

	public void propertyParamType(String type) {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.propertyParamType(type);
		}
	}

	public void propertyParamValue(String value) {
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.propertyParamValue(value);
		}
	}

	public void propertyValues(List<String> values) {
		// Every interpreter receives the same list object.
		for (VCardInterpreter interpreter : mInterpreters) {
			interpreter.propertyValues(values);
		}
	}
}
