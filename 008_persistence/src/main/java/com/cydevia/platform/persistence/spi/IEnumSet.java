package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.Set;

/**
 * Represents set of enum options.
 */
public interface IEnumSet<T extends IEnumOption> extends Set<T>, IEnumCollection<T> {
}
