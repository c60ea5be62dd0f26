package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Collection;

/**
 * Represents a Collection of enum options of a Set or List enumeration type.
 */
public interface IEnumCollection<T extends IEnumOption> extends Collection<T> {
    /**
     * Counterparts of add, remove and contains that take option ids instead of option objects.
     */
    boolean addOption(String optionId);

    boolean removeOption(String optionId);

    boolean containsOption(String optionId);
}
