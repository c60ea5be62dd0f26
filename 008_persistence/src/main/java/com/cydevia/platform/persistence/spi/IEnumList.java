package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IEnumOption;

import java.util.List;

/**
 * Represents list of enum options.
 */
public interface IEnumList<T extends IEnumOption> extends List<T>, IEnumCollection<T> {
}
