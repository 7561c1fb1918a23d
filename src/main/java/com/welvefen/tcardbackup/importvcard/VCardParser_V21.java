/*
 * Reads the input line by line, joins continuation lines and checks the BEGIN:VCARD / END:VCARD
 * nesting. Each property line is split into group, name, parameters and values, and each piece is
 * reported to the interpreter in order. VCardParser_V30 reuses this loop and overrides getVersion,
 * unfold and unescape. The reader and the interpreter live in fields during parse, so one instance
 * reads one input at a time.
 */
package com.welvefen.tcardbackup.importvcard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vCard 2.1 and tells a VCardInterpreter what it finds. A line that starts with white space
 * continues the line before it; QUOTED-PRINTABLE values are decoded, soft line breaks included.
 */
public class VCardParser_V21 {

	private static final String DEFAULT_CHARSET = "iso-8859-1";

	private final VCardSourceDetector mDetector;
	/**
	 * volatile, so that the reading loop sees a cancel() made from another thread. It is only ever
	 * set to true, so a canceled parser stays canceled for later parses.
	 */
	private volatile boolean mCanceled;
	private String mCharset;
	private BufferedReader mReader;
	/** The line read ahead to see whether it continues the one before. */
	private String mNextLine;
	private VCardInterpreter mInterpreter;

	public VCardParser_V21() {
		this(null);
	}

	/**
	 * Without a detector a vCard nested in another one is refused with VCardNestedException;
	 * with one, the inner vCard is read as an entry of its own.
	 */
	public VCardParser_V21(VCardSourceDetector detector) {
		mDetector = detector;
	}

	/** The VERSION that this parser reads. */
	protected String getVersion() {
		return "2.1";
	}

	/** The text that a continuation line adds; in 2.1 its leading white space stays. */
	protected String unfold(String continuation) {
		return continuation;
	}

	/** Undoes the escapes of a value; 2.1 escapes only the semicolon. */
	protected String unescape(String value) {
		return value.replace("\\;", ";");
	}

	/**
	 * Reads the input, as charset text ("iso-8859-1" when null), to its end or until cancel().
	 */
	public void parse(InputStream is, String charset, VCardInterpreter interpreter,
			boolean canceled) throws IOException, VCardException {
		if (canceled) {
			mCanceled = true;
		}
		mCharset = charset != null ? charset : DEFAULT_CHARSET;
		mReader = new BufferedReader(new InputStreamReader(is, mCharset));
		// Reading one line ahead lets getLine see whether the next line is a continuation before
		// it returns the current one.
		mNextLine = mReader.readLine();
		mInterpreter = interpreter;
		interpreter.start();
		int depth = 0;
		String line;
		while (!mCanceled && (line = getLine()) != null) {
			// Only the markers are compared trimmed and case-insensitively; the line itself goes
			// to parseProperty unchanged, and blank lines are skipped.
			String upper = line.trim().toUpperCase();
			if (upper.length() == 0) {
				continue;
			}
			if (upper.equals("BEGIN:VCARD")) {
				if (depth > 0 && mDetector == null) {
					throw new VCardNestedException("BEGIN:VCARD inside a vCard");
				}
				depth++;
				interpreter.startEntry();
			} else if (depth == 0) {
				// Any other line outside a vCard is an error, and so is an END:VCARD with no vCard
				// open.
				throw new VCardException("BEGIN:VCARD expected, but \"" + line
						+ "\" was found");
			} else if (upper.equals("END:VCARD")) {
				depth--;
				interpreter.endEntry();
			} else {
				parseProperty(line);
			}
		}
		// An unclosed vCard is an error unless the parse was canceled; on every thrown error the
		// interpreter gets no end().
		if (depth > 0 && !mCanceled) {
			throw new VCardException("END:VCARD is missing");
		}
		interpreter.end();
	}

	/**
	 * Stops a parse in progress after the line that it is reading.
	 */
	public void cancel() {
		mCanceled = true;
	}

	/** The next line with its continuation lines joined to it, or null at the end. */
	private String getLine() throws IOException {
		String line = mNextLine;
		if (line == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(line);
		// A following line that starts with a space or a tab is folded into this one. An empty
		// line or any other line ends the fold and stays in mNextLine.
		while ((mNextLine = mReader.readLine()) != null
				&& mNextLine.length() > 0
				&& (mNextLine.charAt(0) == ' ' || mNextLine.charAt(0) == '\t')) {
			builder.append(unfold(mNextLine));
		}
		return builder.toString();
	}

	/** group.NAME;param;param:value */
	private void parseProperty(String line) throws IOException, VCardException {
		// The first colon ends the name and parameters, so colons later in the value stay in it:
		// NOTE:a:b keeps a:b.
		int colon = line.indexOf(':');
		if (colon < 0) {
			throw new VCardException("Invalid line \"" + line + "\"");
		}
		String[] params = line.substring(0, colon).split(";");
		String value = line.substring(colon + 1);
		String name = params[0].trim();
		String group = null;
		// The last dot separates the group: item1.TEL gives group item1 and name TEL.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			group = name.substring(0, dot);
			name = name.substring(dot + 1);
		}
		name = name.toUpperCase();
		// A VERSION other than this parser's stops the whole parse, e.g. VERSION:3.0 read by the
		// 2.1 parser.
		if (name.equals("VERSION") && !value.trim().equals(getVersion())) {
			throw new VCardVersionException("VERSION " + value.trim()
					+ ", but this parser reads " + getVersion());
		}

		mInterpreter.startProperty();
		if (group != null) {
			mInterpreter.propertyGroup(group);
		}
		mInterpreter.propertyName(name);
		boolean quotedPrintable = false;
		for (int i = 1; i < params.length; i++) {
			String param = params[i].trim();
			int equals = param.indexOf('=');
			String type;
			String paramValue;
			if (equals < 0) {
				// A bare parameter is classed by its text: QUOTED-PRINTABLE becomes ENCODING, and
				// CELL becomes TYPE.
				type = isEncoding(param) ? "ENCODING" : "TYPE";
				paramValue = param;
			} else {
				type = param.substring(0, equals).trim().toUpperCase();
				paramValue = param.substring(equals + 1).trim();
			}
			mInterpreter.propertyParamType(type);
			// TYPE=WORK,VOICE reports WORK and VOICE as two values; values are reported as
			// written, not upper-cased.
			for (String each : paramValue.split(",")) {
				mInterpreter.propertyParamValue(each);
			}
			if (type.equals("ENCODING")
					&& paramValue.equalsIgnoreCase("QUOTED-PRINTABLE")) {
				quotedPrintable = true;
			}
		}
		if (quotedPrintable) {
			// A trailing '=' is a soft line break: the value goes on in the next line.
			while (value.endsWith("=") && mNextLine != null) {
				value = value.substring(0, value.length() - 1) + getLine();
			}
			// Decoding comes before splitting, so an encoded ';' (=3B) in N splits just like a
			// plain one.
			value = decodeQuotedPrintable(value);
		}
		mInterpreter.propertyValues(splitValues(name, value));
		mInterpreter.endProperty();
	}

	private static boolean isEncoding(String param) {
		String upper = param.toUpperCase();
		return upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")
				|| upper.equals("8BIT") || upper.equals("7BIT");
	}

	/** =XX is the byte XX; the bytes are read back as the input's charset. */
	private String decodeQuotedPrintable(String value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only an '=' followed by two hex digits is decoded, and any other '=' is kept: "a=zb"
			// stays "a=zb".
			if (c == '=' && i + 2 < value.length()
					&& Character.digit(value.charAt(i + 1), 16) >= 0
					&& Character.digit(value.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(String.valueOf(c).getBytes(mCharset));
			}
		}
		return bytes.toString(mCharset);
	}

	/** N, ADR and ORG are split at their unescaped semicolons; other values stay whole. */
	private List<String> splitValues(String name, String value) {
		List<String> values = new ArrayList<String>();
		if (!name.equals("N") && !name.equals("ADR") && !name.equals("ORG")) {
			values.add(unescape(value));
			return values;
		}
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// An escape pair is copied whole so that its ';' does not split, and unescape removes
			// the backslash afterwards: N:Roe;Jane\;Ann gives Roe and Jane;Ann.
			if (c == '\\' && i + 1 < value.length()) {
				part.append(c).append(value.charAt(++i));
			} else if (c == ';') {
				values.add(unescape(part.toString()));
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		// The last part is always added, so k unescaped semicolons yield k + 1 parts, and an empty
		// value yields one empty part.
		values.add(unescape(part.toString()));
		return values;
	}
}
