package com.cydevia.qcentre.factbase.delta;

/**
 * Visitor for a delta without knowledge on delta type. Visiting follows instanceof rules.
 * 
 * 
 */
public interface IDeltaVisitor {

	/**
	 * Visits an apprpriate delta. Visiting is perfomed according to instanceof rule.
	 * 
	 * @return - whether the visitor's associated delta element's children should be visited.
	 */
	public boolean visit(IElementDelta delta);
}
