package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.util.function.IntPredicate;

import org.jetbrains.annotations.NotNull;

/**
 * The id generator of the document storages: an {@link IdGenerator} over the engine's file storage
 * that steps past the numbers the storage reports taken.
 */
public class DocumentIdGenerator implements IIdGenerator
{
    @NotNull
    private final IdGenerator generator;

    public DocumentIdGenerator(@NotNull IFileStorage fileStorage)
    {
        this.generator = new IdGenerator(fileStorage);
    }

    @Override
    public int generateNewId(@NotNull ILocation directoryLocation, @NotNull String prototype, @NotNull IntPredicate isFree) throws Exception
    {
        return generator.generateNewId(directoryLocation, prototype, (id, useScratchPath, fileStorage) -> isFree.test(id));
    }
}
