package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;

import java.util.function.IntPredicate;

import org.jetbrains.annotations.NotNull;

/**
 * Issues the numbers new objects are named by: consecutive per directory and prototype.
 */
public interface IIdGenerator
{
    /**
     * @param directoryLocation the directory the objects of the prototype are stored in
     * @param isFree tells whether a number is free for a new object; taken numbers are skipped
     * @return a free number not issued before for the directory and prototype
     */
    int generateNewId(@NotNull ILocation directoryLocation, @NotNull String prototype, @NotNull IntPredicate isFree) throws Exception;
}
