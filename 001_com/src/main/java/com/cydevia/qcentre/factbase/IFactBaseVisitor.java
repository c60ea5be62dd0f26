/*
 * Visitor with one boolean visit overload each for a fact base, a structure element and a fact
 * element.
 */
package com.cydevia.qcentre.factbase;

public interface IFactBaseVisitor {

	public boolean visit(IFactBase factBase);
	
	public boolean visit(IStructureElement structureElement);
	
	public boolean visit(IFactElement factElement);
	
}
