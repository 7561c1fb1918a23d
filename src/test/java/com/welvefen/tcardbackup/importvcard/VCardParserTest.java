/*
 * Feeds short vCard texts through VCardParser_V21 and checks the parsing behaviour that contact
 * restores depend on: decoding quoted-printable values and declared charsets, accepting or
 * rejecting nested cards, and stopping on cancel. VCardInterpreterCollection lets several
 * interpreters share one parse, so one pass yields names, the detected charset and a count.
 */
package com.welvefen.tcardbackup.importvcard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parser's rules that contact restores rest on. */
public class VCardParserTest {

	static ByteArrayInputStream input(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsQuotedPrintableAndCharsetsThroughIso88591() throws Exception {
		// The first card's name is quoted-printable UTF-8 split by a soft line break (a trailing
		// =). The second card's name is raw UTF-8 with no CHARSET parameter, and both are read
		// through the iso-8859-1 charset passed to parse.
		String text = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
				+ "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0=\r\n=E4=B8=89\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nVERSION:2.1\r\nN:四;李\r\nEND:VCARD\r\n";
		final List<String> names = new ArrayList<String>();
		VCardEntryConstructor constructor = new VCardEntryConstructor(null, null, false,
				VCardConfig.getVCardTypeFromString("default"), null);
		// Collects each finished entry's display name in parse order.
		constructor.addEntryHandler(new VCardEntryHandler() {
			public void onStart() {
			}

			public void onEntryCreated(VCardEntry entry) {
				names.add(entry.getDisplayName());
			}

			public void onEnd() {
			}
		});
		VCardSourceDetector detector = new VCardSourceDetector();
		VCardEntryCounter counter = new VCardEntryCounter();
		new VCardParser_V21().parse(input(text), "iso-8859-1",
				new VCardInterpreterCollection(Arrays.asList(constructor, detector, counter)), false);
		// The second card has only N, in family;given order, so its display name is built as
		// given, space, family.
		assertEquals(Arrays.asList("张三", "李 四"), names);
		// The detector must settle on UTF-8, the charset the first card declares.
		assertEquals("UTF-8", detector.getEstimatedCharset());
		assertEquals(2, counter.getCount());
	}

	@Test
	public void readsANestedVCardOnlyWithADetector() throws Exception {
		String text = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Outer\r\n"
				+ "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Inner\r\nEND:VCARD\r\nEND:VCARD\r\n";
		VCardEntryCounter counter = new VCardEntryCounter();
		// Only a parser built with a VCardSourceDetector accepts a card inside another card, and
		// the counter then counts both the outer and the inner card.
		new VCardParser_V21(new VCardSourceDetector()).parse(input(text), null, counter, false);
		assertEquals(2, counter.getCount());
		try {
			// Without a detector the same text must throw VCardNestedException; reaching the next
			// line fails the test.
			new VCardParser_V21().parse(input(text), null, new VCardEntryCounter(), false);
			throw new AssertionError("nested vCard accepted");
		} catch (VCardNestedException expected) {
		}
	}

	@Test
	public void cancelStopsTheParse() throws Exception {
		final VCardParser_V21 parser = new VCardParser_V21();
		// Cancelling from inside the first card's endEntry means the second, identical card is
		// never counted. Because the count of 1 is checked after parse, parse must also return
		// normally after a cancel.
		VCardEntryCounter counter = new VCardEntryCounter() {
			@Override
			public void endEntry() {
				super.endEntry();
				parser.cancel();
			}
		};
		String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:A\r\nEND:VCARD\r\n";
		parser.parse(input(card + card), null, counter, false);
		assertEquals(1, counter.getCount());
	}
}
