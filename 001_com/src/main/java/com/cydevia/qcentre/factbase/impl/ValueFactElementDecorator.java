/*
 * Adds value access to the fact decorator, forwarding getValue and setValue to the wrapped value
 * fact, so a value set here is stored in the wrapped element.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IValueFactElement;

public class ValueFactElementDecorator extends FactElementDecorator implements IValueFactElement
{

	public ValueFactElementDecorator(IValueFactElement valueFactElement)
	{
		super(valueFactElement);
	}
	
	public IValueFactElement getValueFactElement()
	{
		// The cast holds because the only constructor accepts an IValueFactElement.
		return (IValueFactElement) getBaseElement();
	}

	public int getValueAsInteger()
	{
		return 0;
	}
	
	public void setValue(Object value)
	{
		getValueFactElement().setValue(value);
	}
	
	public Object getValue()
	{
		return getValueFactElement().getValue();
	}

}
