package com.cydevia.core.util.collection.buffered;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Numbers strings: each distinct string gets the next index, and the index gives the string back.
 */
public interface IDictionary
{
    /**
     * @return the index of the string, a new one if the dictionary did not hold it
     */
    int add(@NotNull String value) throws IOException;

    /**
     * @throws IndexOutOfBoundsException if no string has the index
     */
    @NotNull
    String get(int index) throws IOException;
}
