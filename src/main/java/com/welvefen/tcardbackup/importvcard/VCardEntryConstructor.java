/*
 * Turns the parser's callbacks into VCardEntry objects. startEntry pushes a new entry, and each
 * property's callbacks fill the per-property fields. endProperty hands the decoded values to the
 * innermost open entry, and endEntry pops that entry and passes it to every handler in the order
 * the handlers were added.
 */
package com.welvefen.tcardbackup.importvcard;

import android.accounts.Account;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds one VCardEntry per vCard and hands each finished entry to the entry handlers. A vCard
 * nested in another is an entry of its own. Values come as inputCharset text; each is decoded
 * again in its property's CHARSET, or else in targetCharset.
 */
public class VCardEntryConstructor implements VCardInterpreter {

	private static final String LOG_TAG = "VCardEntryConstructor";

	private final String mInputCharset;
	private final String mTargetCharset;
	private final List<VCardEntryHandler> mEntryHandlers = new ArrayList<VCardEntryHandler>();
	/** The open entries, innermost first. */
	private final LinkedList<VCardEntry> mEntryStack = new LinkedList<VCardEntry>();

	private String mPropertyName;
	private String mParamType;
	private String mCharset;
	private Set<String> mTypes;
	private List<String> mValues;

	/**
	 * A null inputCharset stands for "iso-8859-1", which the parsers read by default, and a null
	 * targetCharset for "UTF-8". strictLineBreaking, vcardType and account are taken for the
	 * callers' sake: entries are built the same way for every type and stored without an account.
	 */
	public VCardEntryConstructor(String inputCharset, String targetCharset,
			boolean strictLineBreaking, int vcardType, Account account) {
		mInputCharset = inputCharset != null ? inputCharset : "iso-8859-1";
		mTargetCharset = targetCharset != null ? targetCharset : "UTF-8";
	}

	public void addEntryHandler(VCardEntryHandler entryHandler) {
		mEntryHandlers.add(entryHandler);
	}

	/**
	 * Drops the entries and the property that a failed parse left open.
	 */
	public void clear() {
		mEntryStack.clear();
		mPropertyName = null;
		mValues = null;
	}

	public void start() {
		for (VCardEntryHandler entryHandler : mEntryHandlers) {
			entryHandler.onStart();
		}
	}

	public void end() {
		for (VCardEntryHandler entryHandler : mEntryHandlers) {
			entryHandler.onEnd();
		}
	}

	public void startEntry() {
		// Pushing at the front keeps the innermost open vCard first, so properties after a nested
		// END:VCARD go back to the outer entry.
		mEntryStack.addFirst(new VCardEntry());
	}

	public void endEntry() {
		// An inner entry is handed on before its outer one, which is still being filled.
		// removeFirst throws NoSuchElementException when no entry is open; the parsers call
		// endEntry only inside a vCard.
		VCardEntry entry = mEntryStack.removeFirst();
		for (VCardEntryHandler entryHandler : mEntryHandlers) {
			entryHandler.onEntryCreated(entry);
		}
	}

	public void startProperty() {
		mPropertyName = null;
		mParamType = null;
		mCharset = null;
		// A fresh set for each property, so the TYPE values of one property never carry into the
		// next.
		mTypes = new HashSet<String>();
		mValues = null;
	}

	public void endProperty() {
		// A property outside any vCard, or one with no name or no values, is dropped.
		if (mEntryStack.isEmpty() || mPropertyName == null || mValues == null) {
			return;
		}
		String charset = mCharset != null ? mCharset : mTargetCharset;
		List<String> values = new ArrayList<String>();
		for (String value : mValues) {
			try {
				// Turns the text back into the bytes that were read and decodes them again. With
				// input iso-8859-1 and CHARSET=UTF-8, the two characters read for bytes C3 A9
				// become é.
				values.add(new String(value.getBytes(mInputCharset), charset));
			} catch (UnsupportedEncodingException e) {
				Log.w(LOG_TAG, "Unknown charset " + charset + ", value kept as read");
				values.add(value);
			}
		}
		mEntryStack.getFirst().addProperty(mPropertyName, mTypes, values);
	}

	public void propertyGroup(String group) {
	}

	public void propertyName(String name) {
		mPropertyName = name.toUpperCase();
	}

	public void propertyParamType(String type) {
		mParamType = type.toUpperCase();
	}

	public void propertyParamValue(String value) {
		// propertyParamType sets mParamType before any value arrives; values of other parameters,
		// such as ENCODING, are ignored.
		if (mParamType.equals("CHARSET")) {
			mCharset = value;
		} else if (mParamType.equals("TYPE")) {
			mTypes.add(value.toUpperCase());
		}
	}

	public void propertyValues(List<String> values) {
		mValues = values;
	}
}
