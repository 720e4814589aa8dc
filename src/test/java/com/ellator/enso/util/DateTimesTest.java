/*
 * Round-trips dates, times and timestamps through the DateTimes SQL converters and formatters,
 * including a null date and fractional seconds.
 */
package com.ellator.enso.util;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.Test;

public class DateTimesTest
{
	@Test
	public void formatsAndParsesDatesTimesAndTimestamps()
	{
		assertEquals("2026-03-04", DateTimes.formatSQLDate(DateTimes.toSQLDate("2026-03-04")));
		assertEquals("2026-03-04", DateTimes.formatSQLDate(DateTimes.toSQLDate(LocalDate.of(2026, 3, 4))));
		// A null date formats as 0001-01-01 rather than failing.
		assertEquals("0001-01-01", DateTimes.formatSQLDate(null));
		assertEquals("07:08:09", DateTimes.formatSQLTime(DateTimes.toSQLTime("07:08:09")));
		assertEquals("07:08:09", DateTimes.formatSQLTime(DateTimes.toSQLTime(LocalTime.of(7, 8, 9))));
		assertEquals("2026-03-04 07:08:09", DateTimes.formatSQLDatetime(DateTimes.toSQLTimestamp("2026-03-04 07:08:09", false)));
		// With true, the fraction is parsed and printed back as milliseconds.
		assertEquals("2026-03-04 07:08:09.120", DateTimes.formatSQLTimestamp(DateTimes.toSQLTimestamp("2026-03-04 07:08:09.120", true), true));
		// With false, 999 milliseconds are cut off rather than rounded up to 07:08:10.
		assertEquals("2026-03-04 07:08:09", DateTimes.formatSQLTimestamp(
				DateTimes.toSQLTimestamp(LocalDateTime.of(2026, 3, 4, 7, 8, 9, 999_000_000)), false));
	}
}
