/*
 * Reads vCard 3.0 with the 2.1 reading loop, changing only the VERSION it accepts, how folded
 * lines rejoin and how escapes are undone.
 */
package com.welvefen.tcardbackup.importvcard;

/**
 * Reads vCard 3.0: a continuation line drops its first white space character, and values undo
 * the escapes \n, \, \; and \\.
 */
public class VCardParser_V30 extends VCardParser_V21 {

	@Override
	protected String getVersion() {
		return "3.0";
	}

	@Override
	protected String unfold(String continuation) {
		// For example, "Wor" followed by " ld" rejoins as "World".
		return continuation.substring(1);
	}

	@Override
	protected String unescape(String value) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char escaped = value.charAt(++i);
				// Any other escaped character stands for itself, so "\," gives "," and "\\" gives
				// "\"; a lone backslash at the end is kept.
				builder.append(escaped == 'n' || escaped == 'N' ? '\n' : escaped);
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
