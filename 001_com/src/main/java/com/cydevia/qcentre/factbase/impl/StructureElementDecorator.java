/*
 * Adds the structure-element calls to the base decorator, forwarding listing of facts and of
 * structure children to the wrapped element. The results come straight from the wrapped element,
 * so listed children are not decorated.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;

public class StructureElementDecorator extends BaseElementDecorator implements IStructureElement
{

	public StructureElementDecorator(IStructureElement structureElement)
	{
		super(structureElement);
	}

	public IStructureElement getStructureElement()
	{
		// The cast holds because the only constructor accepts an IStructureElement.
		return (IStructureElement) getBaseElement();
	}

	public IFactElement[] listFacts()
	{
		return getStructureElement().listFacts();
	}

	public IFactElement[] listFactsOfType(int level, String type, Class factType)
	{
		return getStructureElement().listFactsOfType(level, type, factType);
	}

	public IStructureElement[] listStrucureChildren()
	{
		return getStructureElement().listStrucureChildren();
	}

	public IStructureElement[] listStrucureChildrenOfType(String type)
	{
		return getStructureElement().listStrucureChildrenOfType(type);
	}

}
