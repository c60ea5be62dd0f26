/*
 * Adapts a DateFormat so that one instance can be shared across threads. Each thread formats and
 * parses with its own clone of a private master copy, which the ThreadLocal creates on that
 * thread's first call. Every read, format and parse method forwards to the calling thread's clone,
 * while the setters throw, so the clones never drift from the master.
 */
package com.cydevia.core.util.types;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ThreadSafeDateFormatWrapper extends DateFormat {

	private final DateFormat sourceFormat;

	/**
	 * Cloning under the master's lock keeps two threads from copying it at the same moment.
	 */
	private ThreadLocal threadLocal = new ThreadLocal() {
		protected Object initialValue() {
			synchronized (sourceFormat) {
				return sourceFormat.clone();
			}
		}
	};

	public ThreadSafeDateFormatWrapper(DateFormat format) {
		// clone original as it will be shared by different threads
		synchronized (format) {
			// The caller's format is copied under its own lock, so later changes the caller makes
			// to it do not reach this wrapper.
			sourceFormat = (DateFormat) format.clone();
		}

	}

	private DateFormat getTreadLocalDelegate() {
		return (DateFormat) threadLocal.get();
	}

	public Object clone() {
		// The copy gets its own master, cloned from this one, and a fresh ThreadLocal.
		return new ThreadSafeDateFormatWrapper(sourceFormat);
	}

	public boolean equals(Object obj) {
		if (obj instanceof ThreadSafeDateFormatWrapper) {
			// Unwrapping lets two wrappers compare equal when their per-thread clones are equal.
			obj = ((ThreadSafeDateFormatWrapper) obj).getTreadLocalDelegate();
		}
		return getTreadLocalDelegate().equals(obj);
	}

	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return getTreadLocalDelegate().format(date, toAppendTo, fieldPosition);
	}

	public Calendar getCalendar() {
		return getTreadLocalDelegate().getCalendar();
	}

	public NumberFormat getNumberFormat() {
		return getTreadLocalDelegate().getNumberFormat();
	}

	public TimeZone getTimeZone() {
		return getTreadLocalDelegate().getTimeZone();
	}

	public int hashCode() {
		return getTreadLocalDelegate().hashCode();
	}

	public boolean isLenient() {
		return getTreadLocalDelegate().isLenient();
	}

	public Date parse(String source, ParsePosition pos) {
		return getTreadLocalDelegate().parse(source, pos);
	}

	public Date parse(String source) throws ParseException {
		return getTreadLocalDelegate().parse(source);
	}

	public Object parseObject(String source, ParsePosition pos) {
		return getTreadLocalDelegate().parseObject(source, pos);
	}

	/**
	 * A setter could only change the calling thread's clone and leave the other threads unchanged,
	 * so each setter throws.
	 */
	public void setCalendar(Calendar newCalendar) {
		throw new UnsupportedOperationException("Changing state not supported.");
	}

	public void setLenient(boolean lenient) {
		throw new UnsupportedOperationException("Changing state not supported.");
	}

	public void setNumberFormat(NumberFormat newNumberFormat) {
		throw new UnsupportedOperationException("");
	}

	public void setTimeZone(TimeZone zone) {
		throw new UnsupportedOperationException("Changing state not supported.");
	}

	public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
		return getTreadLocalDelegate().formatToCharacterIterator(obj);
	}

	public Object parseObject(String source) throws ParseException {
		return getTreadLocalDelegate().parseObject(source);
	}

}
