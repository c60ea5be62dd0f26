/*
 * Compares fact-base elements by id and by a string built from id and properties. compareInstance
 * and hashCode both use only the id, so elements judged the same instance always hash alike.
 */
package com.cydevia.qcentre.factbase.delta.compare;

import com.cydevia.qcentre.factbase.IBaseElement;

import java.util.Arrays;

public class BaseElementComparator implements IElementComparator
{
	public boolean compareContent(IBaseElement leftElement, IBaseElement rightElement)
	{
		Object leftValue = getContent(leftElement);
		Object rightValue = getContent(rightElement);
		return leftValue.equals(rightValue);
	}

	/**
	 * Builds the content key as the id, a colon, then the property list's string form, e.g.
	 * "a1:[p, q]". The exact text depends on each Property's toString.
	 */
	protected Object getContent(IBaseElement element)
	{
		return element.getId() + ":" + Arrays.asList(element.getProperties());
	}

	public boolean compareInstance(IBaseElement leftElement, IBaseElement rightElement)
	{
		return leftElement.getId().equals(rightElement.getId());
	}

	public int hashCode(IBaseElement element)
	{
		return element.getId().hashCode();
	}

}
