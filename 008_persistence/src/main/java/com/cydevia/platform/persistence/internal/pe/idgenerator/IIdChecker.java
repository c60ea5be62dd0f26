/*
 * Lets IdGenerator ask whether a candidate ID is free, passing its skip-gaps setting and file
 * storage.
 */
package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.subterra.persistence.file.IFileStorage;

import org.jetbrains.annotations.NotNull;

public interface IIdChecker {
    boolean isIdFree(int id, boolean useScratchPath, @NotNull IFileStorage fileStorage) throws Exception;
}
