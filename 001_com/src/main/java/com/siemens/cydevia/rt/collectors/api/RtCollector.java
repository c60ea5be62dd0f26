/*
 * A collector does all its work through the single context it is given.
 */
package com.siemens.cydevia.rt.collectors.api;

import org.jetbrains.annotations.NotNull;

public interface RtCollector {

	void collect(@NotNull RtCollectionContext collectionContext);

}
