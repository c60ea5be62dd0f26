/*
 * Defines how a repository passwd file is read and edited: user changes stay pending until save
 * writes them.
 */
package com.cydevia.platform.repository.driver.svn.internal.security;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface SVNPasswdFile {

	@NotNull
	Path getPath();

	void createUser(@NotNull String username, @NotNull String password);

	void deleteUser(@NotNull String username);

	@NotNull
	Map<String, String> getUsers();

	void save() throws IOException;

}
