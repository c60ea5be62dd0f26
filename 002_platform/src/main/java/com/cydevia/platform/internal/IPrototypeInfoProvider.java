package com.cydevia.platform.internal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface to provide link prototypes related info.
 */
public interface IPrototypeInfoProvider
{

    /**
     * Checks if the prototype of the specified link prototype identifier exists.
     * @param linkPrototypeId identifier to check.
     * @return true if prototype exists, false otherwise.
     */
    public boolean exists(@NotNull String linkPrototypeId);
    
    /**
     * Returns the name of the container for the prototype of the specified link prototype identifier.
     * In case prototype for this link prototype identifier does not exists it returns null.
     * @param linkPrototypeId identifier for link prototype for the specified container.
     * @return string representation of container name, null otherwise.
     */
    public @Nullable String getContainer(@NotNull String linkPrototypeId);
    
}
