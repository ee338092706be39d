/*
 * Date helpers that format a compact timestamp, shift a date by whole days, parse text leniently
 * to null, and pick the latest of several possibly-null dates. The shared formatter is used only
 * inside the synchronized getTimestamp.
 */
package com.elverel.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
	
	public static final String DATE_FORMAT_1 = "MM/dd/yyyy hh:mm:ss.SSS a";
	public static final String DATE_FORMAT_25 = "dd-MMM-yyyy";
	public static final String DATE_FORMAT_20 = "MM/dd/yyyy";
	
	/**
	 * SimpleDateFormat keeps mutable state, so its one caller holds the class lock.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	private DateUtils() {
		throw new UnsupportedOperationException(); // prevent instantiation via reflection = no instances
	}
	
	public static synchronized String getTimestamp(Date date) {
		return TIMESTAMP_FORMAT.format(date);
	}
	
	public static Date getNDaysFrom(Date date, int nDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);     
		// Adding days rolls over months and years, e.g. Jan 30 plus 3 gives Feb 2.
		cal.add(Calendar.DATE, nDays);
		return cal.getTime();
        
	}
	
	public static Date stringToDate(String format, String dateString) {
		if (dateString == null)
			return null;
		Date date = null;
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
		}	
		return date;
	}
	
	public static Date getLatestDate(Date ...dates) {
		// Needs at least one argument, since an empty array throws here; a null start is replaced
		// by the first non-null date, and all nulls return null.
		Date latestDate = dates[0];
		for(int i=1; i<dates.length; i++) {
			if(dates[i] != null && (latestDate == null || dates[i].after(latestDate)) ) {
				latestDate = dates[i];
			}
		}
				
		return latestDate;
	}
}
