package com.cydevia.platform.sql.internal.def;

import com.cydevia.platform.sql.internal.runtime.IDatabase;
import com.cydevia.platform.sql.internal.runtime.ITxAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PgVersion {

	/**
	 * Version 0.0.0 sorts below any real version, so feature checks are false when the version is
	 * unknown.
	 */
	public final static PgVersion PG_NULL = new PgVersion(0, 0, 0);
	private final static String PG_NAME = "PostgreSQL";

	private int major1st, major2nd, minor;

	public PgVersion(int major1st, int major2nd, int minor) {
		this.major1st = major1st;
		this.major2nd = major2nd;
		this.minor = minor;
	}

	@NotNull
	public static PgVersion getFromDB(@NotNull IDatabase db) {
		String versionString = db.doInTx(null, false, null, new ITxAction<String>() {
			@Override
			@Nullable
			public String run(@NotNull Connection conn) throws Exception {
				try (PreparedStatement statement = conn.prepareStatement("SELECT version()");
						ResultSet result = statement.executeQuery()) {
					// An empty result maps to PG_NULL below.
					return result.next() ? result.getString(1) : null;
				}
			}
		});
		if (versionString == null) {
			return PG_NULL;
		}
		return parseFrom(versionString);
	}

	@NotNull
	public static PgVersion parseFrom(@NotNull String versionString) {
		// E.g. "PostgreSQL 9.6.3 on x86_64..." splits into PostgreSQL, 9, 6, 3 and so on. Two
		// numeric fields must follow the name, otherwise PG_NULL is returned; from PostgreSQL 10
		// on the version has two numbers ("PostgreSQL 15.4 (Debian ...") and the minor is 0.
		String[] split = versionString.split("[., ]");
		if (split.length < 4) {
			return PG_NULL;
		}
		if (!PG_NAME.equals(split[0])) {
			return PG_NULL;
		}
		final int major1st;
		try {
			major1st = Integer.parseInt(split[1]);
		} catch (NumberFormatException nfe) {
			return PG_NULL;
		}
		final int major2nd;
		try {
			major2nd = Integer.parseInt(split[2]);
		} catch (NumberFormatException nfe) {
			return PG_NULL;
		}
		int minor;
		try {
			minor = Integer.parseInt(split[3]);
		} catch (NumberFormatException nfe) {
			minor = 0;
		}
		return new PgVersion(major1st, major2nd, minor);
	}

	/**
	 * Compares field by field, and equal versions count as newer. For example, 9.2.0 against 9.1.9
	 * is decided at the second field.
	 */
	public boolean isNewerOrEqualThan(@NotNull PgVersion version) {
		if (this.major1st > version.major1st) {
			return true;
		}
		if (this.major1st < version.major1st) {
			return false;
		}
		if (this.major2nd > version.major2nd) {
			return true;
		}
		if (this.major2nd < version.major2nd) {
			return false;
		}
		if (this.minor >= version.minor) {
			return true;
		}
		return false;
	}

	/**
	 * Tells whether this PG version supports the range data types. This is true
	 * only if the PG server is 9.2 or above
	 * 
	 * @return true if Range data type is supported otherwise false
	 */
	public boolean isRangeTypeSupported() {
		return this.isNewerOrEqualThan(new PgVersion(9, 2, 0));
	}
}
