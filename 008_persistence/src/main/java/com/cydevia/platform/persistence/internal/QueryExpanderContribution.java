/*
 * Holder for one query expander, filled through the setter and unwrapped by
 * QueryExpandersCollector when it builds its list.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.spi.IQueryExpander;

public class QueryExpanderContribution {

	private IQueryExpander queryExpander;

	public IQueryExpander getQueryExpander() {
		return queryExpander;
	}

	public void setQueryExpander(IQueryExpander queryExpander) {
		this.queryExpander = queryExpander;
	}
}
