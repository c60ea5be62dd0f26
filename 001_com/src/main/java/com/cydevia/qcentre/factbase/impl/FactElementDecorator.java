/*
 * Adds the fact-element calls to the base decorator, forwarding them to the wrapped fact element.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IFactElement;

public class FactElementDecorator extends BaseElementDecorator implements IFactElement
{
	public FactElementDecorator(IFactElement factElement)
	{
		super(factElement);
	}
	
	public IFactElement getFactElement()
	{
		// The cast holds because the only constructor accepts an IFactElement.
		return (IFactElement) getBaseElement();
	}

	public IFactElement[] listFacts()
	{
		return getFactElement().listFacts();
	}

	public IFactElement[] listFactsOfType(int level, String type, Class factClass)
	{
		return getFactElement().listFactsOfType(level, type, factClass);
	}

}
