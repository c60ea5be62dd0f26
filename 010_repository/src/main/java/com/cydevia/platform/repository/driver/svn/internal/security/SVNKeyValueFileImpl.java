/*
 * Keeps a text file as an ordered map of lines keyed by the trimmed text before the first
 * separator character, so single entries can be replaced or removed while every other line is
 * written back unchanged. The constructor reads the file at once. put and remove edit the
 * in-memory map and set a dirty flag. save rewrites the whole file only when that flag is set. The
 * character encoding for both reading and writing comes from the repository configuration's passwd
 * file encoding.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SVNKeyValueFileImpl implements SVNKeyValueFile {

	@NotNull
	private final Path file;
	private final char separator;

	/**
	 * Wraps a key so that lines without a separator can share the map: a null key compares and
	 * hashes by identity, so every such line stays a distinct record.
	 */
	private static class Key {
		@Nullable
		private final String key;

		private Key(@Nullable final String key) {
			this.key = key;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof Key) {
				final String otherKey = ((Key) obj).key;
				final String thisKey = key;
				if (thisKey != null && otherKey != null) {
					return thisKey.equals(otherKey);
				}
			}
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			if (key != null) {
				return key.hashCode();
			}
			return super.hashCode();
		}
	}

	/**
	 * Values are whole file lines, not just the value part, and LinkedHashMap keeps them in file
	 * order for saveInternal.
	 */
	@NotNull
	private final Map<Key, String> records = new LinkedHashMap<>();
	/**
	 * Set by put or remove when the map really changes, and cleared only after a successful save.
	 */
	private boolean changed;

	public SVNKeyValueFileImpl(@NotNull final Path file, final char separator) throws IOException {
		super();
		this.file = file;
		this.separator = separator;
		load();
	}

	@NotNull
	private static String getCharsetName() {
		String charset = Configuration.getInstance().repository().passwdFileEncoding();
		return charset;
	}

	private void load() throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file.toFile()), getCharsetName()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				final int idx = line.indexOf(separator);
				// A line with no separator, such as a blank line or a comment, gets its own
				// identity key, so it is kept and never matched by put or remove.
				Key key = new Key(null);
				if (idx != -1) {
					key = new Key(line.substring(0, idx).trim());
				}
				// For a repeated key the later line replaces the earlier value but keeps the
				// earlier position.
				records.put(key, line);
			}
		} finally {
			reader.close();
		}
	}

	@Override
	public void put(@Nullable final String key, @NotNull final String value) {
		final String oldValue = records.put(new Key(key), value);
		changed |= !value.equals(oldValue);
	}

	@Override
	public void remove(@NotNull final String key) {
		final String oldValue = records.remove(new Key(key));
		changed |= oldValue != null;
	}

	@Override
	@NotNull
	public Map<String, String> getEntries() {
		// Lines kept under a null key are left out. Each value is the trimmed text after the first
		// separator, so "alice = secret" with '=' yields alice mapped to secret.
		return records.entrySet().stream().filter(entry -> entry.getKey().key != null)
				.collect(Collectors.toMap(entry -> entry.getKey().key, entry -> {
					final String line = entry.getValue();
					return getValue(line);
				}));
	}

	@NotNull
	private String getValue(@NotNull final String line) {
		final int idx = line.indexOf(separator);
		if (idx != -1) {
			return line.substring(idx + 1, line.length()).trim();
		}
		return line;
	}

	@Override
	public void save() throws IOException {
		// Returns without touching the file when nothing changed. If the write throws, the flag
		// stays set and a later save tries again.
		if (!changed) {
			return;
		}
		FileHelper.safeSave(file.toFile(), new FileHelper.ISafeSaver() {
			public void save(final File file) throws IOException {
				saveInternal(file);
			}
		}, true);
		changed = false;
	}

	/**
	 * Writes every record in map order, one per line, followed by the platform line separator.
	 */
	void saveInternal(@NotNull final File f) throws IOException {

		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), getCharsetName()))) {
			final Iterator<String> iter = records.values().iterator();
			while (iter.hasNext()) {
				writer.write(iter.next());
				writer.newLine();
			}
		}
	}
}
