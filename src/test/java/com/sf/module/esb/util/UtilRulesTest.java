/*
 * Pins small rules of ConvertUtil and ToolsUtils: the four accepted date layouts, Base64 decoding
 * with embedded line breaks, and decrypt falling back to its input.
 */
package com.sf.module.esb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

	@Test
	void dateFieldsAcceptTheFourStandardFormatsAndRejectOthers() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2026-12-10 08:30:00", format.format(ConvertUtil.convertStr2Date("2026-12-10 08:30:00")));
		// Date-only layouts parse to midnight; a slash layout throws ParseException.
		assertEquals("2026-12-10 00:00:00", format.format(ConvertUtil.convertStr2Date("2026-12-10")));
		assertEquals("2026-12-10 08:30:00", format.format(ConvertUtil.convertStr2Date("20261210083000")));
		assertEquals("2026-12-10 00:00:00", format.format(ConvertUtil.convertStr2Date("20261210")));
		assertThrows(ParseException.class, () -> ConvertUtil.convertStr2Date("10/12/2026"));
	}

	@Test
	void decode64AcceptsLineBreaksAndEmptyGivesNull() {
		assertEquals("hello world", new String(ToolsUtils.decode64("aGVsbG8g\r\nd29ybGQ=")));
		// Empty input gives null, not an empty array.
		assertNull(ToolsUtils.decode64(""));
	}

	@Test
	void decryptGivesUndecryptableTextBackUnchanged() {
		// Text that is not valid DES ciphertext comes back unchanged instead of throwing.
		assertEquals("not-des-text", ToolsUtils.decrypt("not-des-text"));
	}
}
