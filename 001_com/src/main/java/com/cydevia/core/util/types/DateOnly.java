package com.cydevia.core.util.types;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Calendar day of a Date, as formatted in the JVM default time zone. Equality, hash and order come
 * only from the "yyyy-MM-dd" text, which sorts in date order for four-digit years.
 */
public class DateOnly implements Serializable, Comparable, Cloneable {
	private static final long serialVersionUID = 5815808197872567758L;

	private static DateFormat dateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd"));
	private static DateFormat dateTimeFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS Z"));
	private final Date value;
	private final String stringValue;

	public DateOnly(Date date) {
		value = date;
		stringValue = dateFormat.format(value);
	}

	public static DateOnly parse(String text) throws ParseException {
		try {
			// A full timestamp first: the date-only pattern would read just its first ten
			// characters and ignore the time and zone.
			return new DateOnly(dateTimeFormat.parse(text));
		} catch (ParseException pe) {
			// Its error is dropped so the caller sees the date-only failure.
			return new DateOnly(dateFormat.parse(text));
		}
	}

	public Date getDate() {
		return value;
	}

	public String toString() {
		return stringValue;
	}

	// Comparable
	public int compareTo(Object o) {
		DateOnly other = (DateOnly) o;
		return stringValue.compareTo(other.stringValue);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DateOnly)) {
			return false;
		}
		DateOnly other = (DateOnly) obj;
		return stringValue.equals(other.stringValue);
	}

	public int hashCode() {
		return stringValue.hashCode();
	}

	public Object clone() {
		return new DateOnly((Date) (value.clone()));
	}

}
