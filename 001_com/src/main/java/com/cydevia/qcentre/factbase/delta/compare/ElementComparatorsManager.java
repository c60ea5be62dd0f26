/*
 * Chooses an element comparator from the element's runtime class and routes identity, hash and
 * content checks through it. compareInstance first rejects nulls and mismatched class or type
 * before asking the comparator. compareContent builds on that, so content is only compared once
 * the two elements are known to be the same instance.
 */
package com.cydevia.qcentre.factbase.delta.compare;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.IViolationFactElement;

public class ElementComparatorsManager
{
	/**
	 * Violation is tested before value, so an element implementing both interfaces gets the
	 * violation comparator; anything else falls back to the base comparator. A new comparator is
	 * created on each call.
	 */
	public static IElementComparator getComparator(Class elementClass, String elementType)
	{
		if(IViolationFactElement.class.isAssignableFrom(elementClass))
		{
			return new ViolationFactElementComparator();
		}
		if(IValueFactElement.class.isAssignableFrom(elementClass))
		{
			return new ValueFactElementComparator();
		}
		return new BaseElementComparator();
	}

	public static int hashCode(IBaseElement element)
	{
		IElementComparator elementComparator = getComparator(element.getClass(), element.getType());
		return elementComparator.hashCode(element);
	}

	public static boolean compareInstance(IBaseElement leftElement, IBaseElement rightElement)
	{
		if(leftElement == null || rightElement == null)
		{
			return false;
		}

		// Runtime classes must match exactly; a subclass and its parent class count as different
		// here.
		if(!leftElement.getClass().equals(rightElement.getClass()))
		{
			return false;
		}

		if(!leftElement.getType().equals(rightElement.getType()))
		{
			return false;
		}

		IElementComparator elementComparator = getComparator(leftElement.getClass(), leftElement.getType());
		return elementComparator.compareInstance(leftElement, rightElement);
	}

	public static boolean compareContent(IBaseElement leftElement, IBaseElement rightElement)
	{
		// Content equality requires instance equality first, so a null argument or a differing
		// class, type or id yields false.
		if(!compareInstance(leftElement, rightElement))
		{
			return false;
		}

		IElementComparator elementComparator = getComparator(leftElement.getClass(), leftElement.getType());
		return elementComparator.compareContent(leftElement, rightElement);
	}
}
