/*
 * Adds the violation fields (description, rule, severity, category) to the fact decorator, with
 * getters and setters all forwarded to the wrapped violation. Setting a rule through the decorator
 * changes the wrapped element, and so changes the content key the violation comparator builds from
 * it.
 */
package com.cydevia.qcentre.factbase.impl;

import com.cydevia.qcentre.factbase.IViolationFactElement;

public class ViolationFactElementDecorator extends FactElementDecorator implements IViolationFactElement
{

	public ViolationFactElementDecorator(IViolationFactElement violation)
	{
		super(violation);
	}
	
	public IViolationFactElement getViolationFactElement()
	{
		// The cast holds because the only constructor accepts an IViolationFactElement.
		return (IViolationFactElement) getBaseElement();
	}

	public String getDescription()
	{
		return getViolationFactElement().getDescription();
	}

	public String getRule()
	{
		return getViolationFactElement().getRule();
	}

	public String getSeverity()
	{
		return getViolationFactElement().getSeverity();
	}
	
	public String getCategory()
	{
		return getViolationFactElement().getCategory();
	}
	
	public void setCategory(String category)
	{
		getViolationFactElement().setCategory(category);
	}
	
	public void setRule(String rule)
	{
		getViolationFactElement().setRule(rule);
	}

	public void setSeverity(String severity)
	{
		getViolationFactElement().setSeverity(severity);
	}

	public void setDescription(String des)
	{
		getViolationFactElement().setDescription(des);
	}
}
