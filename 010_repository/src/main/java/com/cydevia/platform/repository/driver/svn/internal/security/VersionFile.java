/*
 * Keeps a long version number as decimal text in a file, and caches the last value read or written
 * together with the time, so callers can skip disk reads for a chosen age.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;

import java.io.File;
import java.io.IOException;

public class VersionFile {

	private File file;

	public VersionFile(File file) {
		this.file = file;
	}

	public long getVersion() throws IOException {
		long version = 0;
		// A missing or empty file counts as version 0; text that is not a number throws
		// NumberFormatException.
		if (file.exists()) {
			String content = FileHelper.readToString(file);
			if (!ObjectUtils.emptyString(content)) {
				version = Long.parseLong(content);
			}
		}
		updateLastVersion(version);
		return version;
	}

	public synchronized long getVersion(long ageMillis) throws IOException {
		synchronized (this) {
			final long now = System.currentTimeMillis();
			// With ageMillis 1000 and a last read or write 400 ms ago, the cached value is
			// returned; at 1000 ms or more the file is read again.
			if (now - lastTime < ageMillis) {
				return lastVersion;
			}
		}
		return getVersion();
	}

	/**
	 * Writes the file first, then refreshes the cache, so a failed write leaves the cached value
	 * as it was.
	 */
	public void setVersion(long version) throws IOException {
		FileHelper.writeString(file, String.valueOf(version));
		updateLastVersion(version);
	}

	private long lastTime = 0;
	private long lastVersion = 0;

	private synchronized void updateLastVersion(final long version) {
		lastVersion = version;
		lastTime = System.currentTimeMillis();
	}
}
