/*
 * Edits an svnserve passwd file through SVNKeyValueFileImpl with '=' as the separator: each user
 * is one line keyed by username, and changes reach disk only on save.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class SVNServePasswdFile implements SVNPasswdFile {

	@NotNull
	private final SVNKeyValueFileImpl file;
	@NotNull
	private final Path path;

	public SVNServePasswdFile(@NotNull final Path path) throws IOException {
		super();
		this.path = path;
		this.file = new SVNKeyValueFileImpl(path, '=');
	}

	@Override
	public void createUser(@NotNull final String username, @NotNull final String password) {
		file.put(username, getFileLine(username, password));
	}

	@NotNull
	private String getFileLine(@NotNull final String username, @NotNull final String password) {
		// Writes "name = password"; load and getEntries trim both sides, so reading it back gives
		// the same name and password.
		return String.format("%s = %s", username, password);
	}

	@Override
	public void deleteUser(@NotNull final String username) {
		file.remove(username);
	}

	@Override
	public void save() throws IOException {
		file.save();
	}

	@Override
	@NotNull
	public Map<String, String> getUsers() {
		// Returns a read-only view of a freshly built map of username to password, taken from
		// lines that contain '='.
		return Collections.unmodifiableMap(file.getEntries());
	}

	@Override
	@NotNull
	public Path getPath() {
		return path;
	}

}
