package com.cydevia.platform.repository.driver.svn.internal.security;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key/value store backed by a file. Changes made through put and remove reach the file only when
 * save succeeds.
 */
public interface SVNKeyValueFile {

    /**
     * @param section may be null
     * @param key
     */
    public void put(@Nullable String section, @NotNull String key);
    
    /**
     * @param key
     */
    public void remove(@NotNull String key);

    /**
     * @return The entries map, never null
     */
    public @NotNull
    Map<String, String> getEntries();

    /**
     * Attempts to write changes back to file.
     * @throws IOException if file could not have been written
     */
    public void save() throws IOException;

}
