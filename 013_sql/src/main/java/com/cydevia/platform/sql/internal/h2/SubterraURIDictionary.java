/*
 * Converts "subterra:data-service:objects:" URIs to an int array and back. add strips the prefix,
 * an optional leading "/default/", a trailing "%" revision and a trailing "_records_" number, and
 * stores the rest in a file-backed dictionary. It returns a tag byte followed by the dictionary
 * index and any stripped numbers. get reverses this, pulling the ints through an IntReader in the
 * same order.
 */
package com.cydevia.platform.sql.internal.h2;

import com.cydevia.core.util.collection.buffered.Dictionary;
import com.cydevia.core.util.collection.buffered.IDictionary;
import com.cydevia.platform.sql.internal.def.StructTable;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubterraURIDictionary {

	@NotNull
	private static final String SUBTERRA_URI_MAGIC = "subterra:data-service:objects:";
	@NotNull
	private static final String DEFAULT = "/default/";

	/**
	 * Valid tag bytes are 24 to 31: the top five bits are fixed at 24 and the low three bits flag
	 * default, records and revision.
	 */
	private static final byte MAGIC = 24;
	private static final byte MASK_MAGIC = (byte) (0xFF << 3);
	private static final byte MASK_DEFAULT = 1 << 2;
	private static final byte MASK_RECORDS = 1 << 1;
	private static final byte MASK_REVISION = 1;
	private static final String REVISION_SEPARATOR = "%";
	private static final String RECORDS = "_records_";

	@NotNull
	private final IDictionary dict;

	public SubterraURIDictionary(File dir) {
		dict = new Dictionary(dir, 10000, true, true);
	}

	public int[] add(@NotNull String value) {
		if (!value.startsWith(SUBTERRA_URI_MAGIC)) {
			return null;
		}

		StringBuilder uri = new StringBuilder(value);
		uri.delete(0, SUBTERRA_URI_MAGIC.length());
		byte[] magic = {MAGIC};
		if (uri.indexOf(DEFAULT) == 0) {
			magic[0] |= MASK_DEFAULT;
			uri.delete(0, DEFAULT.length());
		}

		// The revision is stripped before the record number because it sits last in the text. For
		// example, "...objects:/default/a_records_12%5" gives tag 24|4|2|1 = 31 and the ints [31,
		// index of "a", 12, 5].
		int revision = readNumberAtEnd(uri, REVISION_SEPARATOR, magic, MASK_REVISION);
		int recordNumber = readNumberAtEnd(uri, RECORDS, magic, MASK_RECORDS);

		int index = addImpl(uri.toString());
		if (recordNumber > -1) {
			if (revision > -1) {
				return new int[]{magic[0], index, recordNumber, revision};
			} else {
				return new int[]{magic[0], index, recordNumber};
			}
		} else if (revision > -1) {
			return new int[]{magic[0], index, revision};
		} else {
			return new int[]{magic[0], index};
		}
	}

	/**
	 * Parses the text after the last separator. If that text is not a non-negative int, it returns
	 * -1 and leaves both the URI and the tag unchanged, as it does when no separator exists.
	 */
	private int readNumberAtEnd(StringBuilder uri, String separator, byte[] magic, byte mask) {
		int result = -1;
		int separatorIndex = uri.lastIndexOf(separator);
		if (separatorIndex >= 0) {
			try {
				result = Integer.parseInt(uri.substring(separatorIndex + separator.length()));
			} catch (NumberFormatException nfe) {
			}
			if (result > -1) {
				magic[0] |= mask;
				uri.delete(separatorIndex, uri.length());
			}
		}
		return result;
	}

	@Nullable
	public String get(byte magic, @NotNull IntReader reader) {
		// Any byte outside 24 to 31 gives null, which tells the caller the byte is not a
		// dictionary tag.
		if ((magic & MASK_MAGIC) != MAGIC) {
			return null;
		}

		StringBuilder uri = new StringBuilder(SUBTERRA_URI_MAGIC);
		if ((magic & MASK_DEFAULT) > 0) {
			uri.append(DEFAULT);
		}

		uri.append(getImpl(reader.read()));

		if ((magic & MASK_RECORDS) > 0) {
			// The record number is written out by StructTable.formatStructNum, so the decoded text
			// matches the original only when that format reproduces the stored digits.
			uri.append(RECORDS).append(StructTable.formatStructNum(reader.read()));
		}

		if ((magic & MASK_REVISION) > 0) {
			uri.append(REVISION_SEPARATOR).append(reader.read());
		}

		return uri.toString();
	}

	private int addImpl(@NotNull String uri) {
		try {
			return dict.add(uri);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Nullable
	private String getImpl(int index) {
		try {
			return dict.get(index);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the ints written after the tag, one per call, in the order add placed them.
	 */
	public interface IntReader {

		int read();
	}
}
