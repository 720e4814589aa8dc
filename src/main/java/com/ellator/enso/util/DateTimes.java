/*
 * Converts between java.sql Date, Time and Timestamp values and strings in fixed patterns, and
 * turns java.time values into java.sql values. The format methods turn a null argument into the
 * earliest value instead of failing, while the parse methods throw DateTimeParseException when the
 * text does not match the pattern. The accurate flag picks the millisecond pattern or the seconds
 * pattern, so text written with one setting must be read back with the same setting.
 */
package com.ellator.enso.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * 简述：辅助类，进行相互转换。
 */
public final class DateTimes {
	private DateTimes(){ }
	
	private final static DateTimeFormatter DATE_FORMATTER		= DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private final static DateTimeFormatter TIME_FORMATTER		= DateTimeFormatter.ofPattern("HH:mm:ss");
	private final static DateTimeFormatter DATETIME_FORMATTER	= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final static DateTimeFormatter TIMESTAMP_FORMATTER	= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	
	public static String formatSQLDate(Date date){
		// A null date prints as 0001-01-01.
		LocalDate localDate = (date == null) ? LocalDate.of(1, 1, 1) : date.toLocalDate();
		return localDate.format(DATE_FORMATTER);
	}
	
	public static String formatSQLTime(Time time){
		// A null time prints as 00:00:00.
		LocalTime localTime = (time == null) ? LocalTime.MIN : time.toLocalTime();
		return localTime.format(TIME_FORMATTER);
	}
	
	public static String formatSQLDatetime(Timestamp datetime){
		LocalDateTime localDatetime = (datetime == null) ? LocalDateTime.of(1, 1, 1, 0, 0, 0) : datetime.toLocalDateTime();
		return localDatetime.format(DATETIME_FORMATTER);
	}
	
	public static String formatSQLTimestamp(Timestamp timestamp, boolean accurate){
		LocalDateTime locaDatetime = (timestamp == null) ? LocalDateTime.of(1, 1, 1, 0, 0, 0) : timestamp.toLocalDateTime();
		// With accurate true, a time of 12:30:05.1234 prints as 12:30:05.123 because the fraction
		// is cut to three digits; with false the fraction is dropped.
		return locaDatetime.format(accurate ? TIMESTAMP_FORMATTER : DATETIME_FORMATTER);
	}
	
	public static Date toSQLDate(String date){
		return Date.valueOf(LocalDate.parse(date, DATE_FORMATTER));
	}
	
	public static Date toSQLDate(LocalDate date){
		return Date.valueOf(date);
	}
	
	public static Time toSQLTime(String time){
		return Time.valueOf(LocalTime.parse(time, TIME_FORMATTER));
	}
	
	public static Time toSQLTime(LocalTime time){
		return Time.valueOf(time);
	}
	
	/**
	 * With accurate true, text that lacks the three-digit fraction fails to parse, and with false,
	 * text that has it fails.
	 */
	public static Timestamp toSQLTimestamp(String timestamp, boolean accurate){
		return Timestamp.valueOf(LocalDateTime.parse(timestamp, accurate ? TIMESTAMP_FORMATTER : DATETIME_FORMATTER));
	}
	
	public static Timestamp toSQLTimestamp(LocalDateTime datetime){
		return Timestamp.valueOf(datetime);
	}
}
