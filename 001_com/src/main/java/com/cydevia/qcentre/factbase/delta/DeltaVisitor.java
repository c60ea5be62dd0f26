/*
 * Visitor that only keeps traversal going: each visited delta walks its own children, with the
 * phantom setting fixed at construction.
 */
package com.cydevia.qcentre.factbase.delta;

public class DeltaVisitor implements IDeltaVisitor {

	private boolean includePhantoms;

	public DeltaVisitor(final boolean includePhantoms){
		this.includePhantoms = includePhantoms;
	}

	@Override
	public boolean visit(IElementDelta delta){
		return delta.traverseChildren(this, includePhantoms);
	}

}
