/*
 * Provides a visitor that does nothing at each node but descend into its children, returning the
 * traversal result. Subclasses can override a single visit method and still get the full walk.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactBaseVisitor;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;

public class FactBaseVisitor implements IFactBaseVisitor
{
	public boolean visit(IFactBase factbase)
	{
		return factbase.traverseChildren(this);
	}

	public boolean visit(IStructureElement structureElement)
	{
		return structureElement.traverseChildren(this);
	}

	public boolean visit(IFactElement factElement)
	{
		return factElement.traverseChildren(this);
	}

}
