/*
 * Wraps a BigDecimal amount that each constructor rescales to a fixed number of decimal places
 * with a given rounding mode, so equality, hashing and ordering all work on the rescaled value.
 * Parsing turns null or empty text into zero.
 */
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.math.BigDecimal;

public class Currency implements Serializable, Comparable {
	public static int DEFAULT_CURRENCY_SCALE = 2;
	public static int DEFAULT_CURRENCY_ROUNDING = BigDecimal.ROUND_HALF_UP;

	private BigDecimal value;
	private int scale;
	private int round;

	public Currency(BigDecimal value) {
		this(value, DEFAULT_CURRENCY_SCALE, DEFAULT_CURRENCY_ROUNDING);
	}

	public Currency(BigDecimal value, int scale, int rounding) {
		this.value = value;
		this.scale = scale;
		this.round = rounding;
		// Rescaling here makes amounts such as 1.5 and 1.50 equal under equals, which on
		// BigDecimal also compares scale.
		normalize();
	}

	public static Currency parse(String text) {
		return parse(text, DEFAULT_CURRENCY_SCALE, DEFAULT_CURRENCY_ROUNDING);
	}

	public static Currency parse(String text, int scale, int rounding) {
		BigDecimal val;
		if (text == null || text.equals("")) {
			val = new BigDecimal(0);
		} else {
			val = new BigDecimal(text);
		}
		// With scale 2 and half-up rounding, "1.005" becomes 1.01; the constructor rescales again,
		// which leaves it unchanged.
		val = val.setScale(scale, rounding);
		return new Currency(val, scale, rounding);
	}

	public BigDecimal getValue() {
		return this.value;
	}

	public void normalize() {
		value = value.setScale(scale, round);
	}

	public String toString() {
		return value.toString();
	}

	// Comparable
	public int compareTo(Object o) {
		Currency other = (Currency) o;
		return this.value.compareTo(other.value);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Currency)) {
			return false;
		}
		Currency other = (Currency) obj;
		return value.equals(other.value);
	}

	public int hashCode() {
		return value.hashCode();
	}

}
