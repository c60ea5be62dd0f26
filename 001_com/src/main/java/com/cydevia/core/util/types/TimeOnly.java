/*
 * Holds a time of day as a Date on 1 January 1970. The constructor moves the given moment to that
 * day, then formats and reparses it with the shared time pattern, which drops anything the pattern
 * cannot hold. Ordering, equality and hashing all use that Date.
 */
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeOnly implements Serializable, Comparable {
	private static DateFormat timeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("HH:mm:ss.SSS Z"));
	private final Date value;

	public TimeOnly(Date time) {
		try {
			// The Date is copied so the setters below leave the caller's Date unchanged;
			// setYear(70) means 1970 because that setter counts from 1900.
			Date t = new Date(time.getTime());
			t.setYear(70);
			t.setMonth(0);
			t.setDate(1);
			value = timeFormat.parse(timeFormat.format(t));
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse time, bug in code. time = " + time);
		}
	}

	public TimeOnly(String time) throws ParseException {
		value = timeFormat.parse(time);
	}

	public static TimeOnly parse(String text) throws ParseException {
		return new TimeOnly(text);
	}

	public Date getDate() {
		return value;
	}

	public String toString() {
		return timeFormat.format(value);
	}

	// Comparable
	public int compareTo(Object o) {
		TimeOnly other = (TimeOnly) o;
		return value.compareTo(other.value);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TimeOnly)) {
			return false;
		}
		TimeOnly other = (TimeOnly) obj;
		return value.equals(other.value);
	}

	public int hashCode() {
		return value.hashCode();
	}

}
