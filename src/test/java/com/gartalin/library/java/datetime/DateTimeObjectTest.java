/*
 * Sets a DateTimeObject from a 12-digit CCYYMMDDHHMM string and checks each output format, the
 * 12-hour clock and the rejection of bad input.
 */
package com.gartalin.library.java.datetime;

import static org.junit.Assert.*;

import org.junit.Test;

public class DateTimeObjectTest {

	private static DateTimeObject at(String ccyymmddhhmm) {
		DateTimeObject d = new DateTimeObject();
		d.setSTRDATE3andTIME(ccyymmddhhmm);
		return d;
	}

	@Test
	public void parsesAndFormats() {
		DateTimeObject d = at("202403071405");
		assertEquals("202403071405", d.getSDATE3withTIME());
		assertEquals("03/07/24", d.getSDATE2());
		// getSDATE4 is MMDDYYCC: 03, 07, 24, then the century 20.
		assertEquals("03072420", d.getSDATE4());
		assertEquals("Thu", d.getWEEKDAY());
		// getFFJDATE is CCYYMMDD as a number.
		assertEquals(20240307.0, d.getFFJDATE(), 0);
		assertEquals("03/07/2024 2:05 pm", d.toString());
		assertTrue(at("202403071404").isBefore(d));
	}

	@Test
	public void twelveHourClockShowsNoonAndMidnightAsTwelve() {
		assertEquals("03/07/2024 12:05 pm", at("202403071205").toString());
		assertEquals("03/07/2024 12:00 am", at("202403070000").toString());
	}

	@Test
	public void rejectsShortOrNonNumericDateTime() {
		// Ten characters lack the minutes, and "xx" is not numeric.
		assertThrows(IllegalArgumentException.class, () -> at("2024030714"));
		assertThrows(IllegalArgumentException.class, () -> at("20240307xx05"));
	}
}
