/*
 * Extends the base content key with the element's value, so two value facts with equal id and
 * properties still differ when their values differ.
 */
package com.cydevia.qcentre.factbase.delta.compare;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

public class ValueFactElementComparator extends BaseElementComparator
{
	protected Object getContent(IBaseElement element)
	{
		if(element instanceof IValueFactElement)
		{
			IValueFactElement valueFactElement = (IValueFactElement) element;
			// For example, "a1:[p]" with value 5 becomes "a1:[p]:5".
			return super.getContent(element) + ":" + valueFactElement.getValue();
		}
		return super.getContent(element);
	}

}
