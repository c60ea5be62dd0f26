package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

/**
 * Issues the numbers new objects are named by: consecutive per directory and prototype.
 */
public interface IIdGenerator
{
    /**
     * @param directoryLocation the directory the objects of the prototype are stored in
     * @return a number not issued before for the directory and prototype
     */
    int generateNewId(@NotNull ILocation directoryLocation, @NotNull String prototype) throws Exception;
}
