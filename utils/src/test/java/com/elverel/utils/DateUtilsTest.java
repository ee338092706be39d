/*
 * Checks DateUtils' timestamp format, adding days, parsing from a pattern, and picking the latest
 * of several dates.
 */
package com.elverel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilsTest {
	
	/**
	 * month is 1-based here but GregorianCalendar's is 0-based. Milliseconds are set separately
	 * because that constructor has no parameter for them.
	 */
	private static Date date(int year, int month, int day, int hour, int minute, int second, int millis) {
		GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
		cal.set(GregorianCalendar.MILLISECOND, millis);
		return cal.getTime();
	}
	
	@Test
	void timestampHasEveryFieldUpToMillis() {
		// 2026, 01, 31, 14, 05, 03, 007: every field is zero-padded, with three digits for
		// milliseconds.
		assertEquals("20260131140503007", DateUtils.getTimestamp(date(2026, 1, 31, 14, 5, 3, 7)));
	}
	
	@Test
	void addingDaysCrossesTheMonthEnd() {
		// January 30 plus 3 days rolls over to February 2, and the time of day stays 09:00.
		assertEquals(date(2026, 2, 2, 9, 0, 0, 0), DateUtils.getNDaysFrom(date(2026, 1, 30, 9, 0, 0, 0), 3));
	}
	
	@Test
	void stringToDateParsesTheFormatsAndReturnsNullForNullOrUnparseableInput() {
		assertEquals(date(2026, 3, 15, 0, 0, 0, 0), DateUtils.stringToDate(DateUtils.DATE_FORMAT_20, "03/15/2026"));
		// "01 PM" has to become hour 13.
		assertEquals(date(2026, 3, 15, 13, 4, 5, 6),
				DateUtils.stringToDate(DateUtils.DATE_FORMAT_1, "03/15/2026 01:04:05.006 PM"));
		assertNull(DateUtils.stringToDate(DateUtils.DATE_FORMAT_20, null));
		assertNull(DateUtils.stringToDate(DateUtils.DATE_FORMAT_20, "not a date"));
	}
	
	@Test
	void latestDateSkipsNullsAndIsNullWhenAllAre() {
		Date early = date(2026, 1, 1, 0, 0, 0, 0);
		Date late = date(2026, 6, 1, 0, 0, 0, 0);
		assertEquals(late, DateUtils.getLatestDate(null, early, null, late, early));
		assertNull(DateUtils.getLatestDate(null, null));
	}
}
